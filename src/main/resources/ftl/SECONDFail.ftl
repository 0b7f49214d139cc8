<?xml version="1.0" encoding="UTF-8"?>
<RESULT>
    <RequestID>${requestID!(RequestID!)}</RequestID>
    <Status>${Status!}</Status>
    <StatusDes>${StatusDes!}</StatusDes>
</RESULT>
