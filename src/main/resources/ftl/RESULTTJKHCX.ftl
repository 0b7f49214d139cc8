<?xml version="1.0" encoding="UTF-8"?>
<RESULT>
    <RequestID>${requestID}</RequestID>
    <Status>${Status}</Status>
    <StatusDes>${StatusDes!}</StatusDes>
    <OperateResult>${OperateResult}</OperateResult>
    <PackageNumber>${PackageNumber}</PackageNumber>
    <StartOrEndSign>${StartOrEndSign}</StartOrEndSign>
    <ResultCount>${ResultCount}</ResultCount>
    <RecordCount>${recordCount}</RecordCount>
    <TotalResults>${totalResults}</TotalResults>
    <OPERATOR_NET>${OPERATOR_NET}</OPERATOR_NET>
    <CAPTURETIME>${CAPTURETIME!}</CAPTURETIME>
    <Records>
    <#list fieldList as row>
        <Record>
            <CHARGE_NUM>${row.CHARGE_NUM!}</CHARGE_NUM>
            <OTHER_NUM>${row.OTHER_NUM!}</OTHER_NUM>
            <CALL_TYPE>${row.CALL_TYPE!}</CALL_TYPE>
            <CAPTURETIME>${row.CAPTURETIME!}</CAPTURETIME>
            <PRIVODER_CODE>${row.PRIVODER_CODE!}</PRIVODER_CODE>
        </Record>
    </#list>
    </Records>
</RESULT>
