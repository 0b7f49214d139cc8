<?xml version="1.0" encoding="UTF-8"?>
<REQRESULT>
    <RequestID>${RequestID!}</RequestID>
    <Status>${Status!}</Status>
    <StatusDes>${StatusDes!}</StatusDes>
</REQRESULT>
