<?xml version="1.0" encoding="UTF-8"?>
<RESULT>
    <StartTime>${StartTime!}</StartTime>
    <ConMaxCallsNum>${ConMaxCallsNum}</ConMaxCallsNum>
    <ConAvgCallsNum>${ConAvgCallsNum}</ConAvgCallsNum>
    <TotalCallsNum>${TotalCallsNum}</TotalCallsNum>
    <ServiceState>${ServiceState}</ServiceState>
</RESULT>
