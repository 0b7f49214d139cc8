/*
 * Accepts XML query requests, checks the caller fields, turns the XML into a map with XmlUtil, and
 * then does one of two things. A first request is checked for an existing task, an optional zip
 * attachment (on FTP or local disk) and the field format, then stored as a document row and a task
 * row in one transaction and written out as an XML file. A follow-up request reads the task state
 * and pages result rows into FreeMarker-rendered XML. Internal steps pass JSON strings with
 * returnCode and returnStr keys, which each caller parses again to choose the next branch.
 * Settings read when the object is built (FTP login, RequestID pattern, REQ_SOURCE, needFTP, city
 * name) are shared by all methods.
 */
package com.wellaria.service.query.impl;

import com.alibaba.fastjson.JSON;
import com.wellaria.service.query.RequestHandleInterface;
import com.wellaria.spyware.framework.util.UtilBean;
import com.wellaria.ups.dao.impl.KXRequestInfoDaoImpl;
import com.wellaria.ups.dao.impl.ResponseInfoDaoImpl;
import com.wellaria.ups.enums.TaskStateEnum;
import com.wellaria.ups.enums.TaskType;
import com.wellaria.uqs.protol.util.CheckMapUtil;
import com.wellaria.uqs.protol.util.FileUtils;
import com.wellaria.uqs.protol.util.FreemakerUtil;
import com.wellaria.uqs.protol.util.FtpUtilNew;
import com.wellaria.uqs.protol.util.IPUtil;
import com.wellaria.uqs.protol.util.PropertiesUtils;
import com.wellaria.uqs.protol.util.ValidateUtil;
import com.wellaria.uqs.protol.util.XmlUtil;
import com.wellaria.util.DateUtil;
import com.wellaria.util.LoggerUtil;
import com.wellaria.util.Tools;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

import sun.net.ftp.FtpProtocolException;

/**
 * 请求命令文件的接收、校验、数据库存储及相应的xml文件生成
 *
 */
public class RequestHandle implements RequestHandleInterface{

    private final Logger logger = Logger.getLogger(getClass());
    /**
     * Business events (received, rejected, file written) go to the named logger "mylogger", kept
     * apart from the class logger that records technical errors.
     */
    private final Logger businessLogger = Logger.getLogger("mylogger");

    //配置文件内容
    private String ip = PropertiesUtils.getProperty("ip");
    /**
     * Parsed when the object is built, so a missing or non-numeric port property makes
     * construction throw NumberFormatException.
     */
    private int port = Integer.parseInt(PropertiesUtils.getProperty("port"));
    private String user = PropertiesUtils.getProperty("user");
    private String password = PropertiesUtils.getProperty("password");
    private String REMOTEFILEPATH = PropertiesUtils.getProperty("REMOTEFILEPATH");
    /**
     * Both first and follow-up requests must match this pattern. The text before the first
     * underscore of a matching RequestID is then used as the business type, the FreeMarker
     * template prefix and the result table name.
     */
    private String requestIDRegex = PropertiesUtils.getProperty("requestIDRegex");
    /**
     * "1" makes replies come back wrapped in REQRESULT XML and stores the incoming XML unchanged.
     * "0" skips the field-format check and renders the stored file from a template. Comparisons
     * elsewhere trim this value.
     */
    private String REQ_SOURCE = PropertiesUtils.getProperty("REQ_SOURCE");

    private KXRequestInfoDaoImpl requestInfoDao = new KXRequestInfoDaoImpl();
    /**
     * Looked up in the database once, when the object is built, from the UQSAreaCode property.
     * When it equals the city literal compared later, format checks use "TJ"-prefixed key sets and
     * the DCCX result uses the RESULTTJ template.
     */
    private String CITY_NAME = requestInfoDao.queryCityNameByCode(PropertiesUtils.getProperty("UQSAreaCode"));
    /**
     * Only the value "true", compared ignoring case, routes attachment checks, attachment moves
     * and XML file writing through FtpUtilNew. Any other value uses the local filesystem with the
     * same configured paths.
     */
    private String needFTP = PropertiesUtils.getProperty("needFTP");
    /**
     * Used for instance operations (moving files, listing zip entries, writing XML). Copying uses
     * the static FileUtils.copyFile instead.
     */
    private FileUtils fileUtils = new FileUtils();

    /**
     * Runs the full first or follow-up pipeline with no template model and returns only returnStr,
     * so the caller never sees the numeric returnCode.
     */
    public String handleRequestProcess(String docString) {

        String resultString = handleRequestProcessFunction(docString, null);
        return JSON.parseObject(resultString).get("returnStr").toString();
    }

    /**
     * First-phase entry point. It validates the caller, runs handleRequestProcessFunction and,
     * however the call ends, writes one query-log row with Type "0" and the returned code as
     * BackCode.
     */
    public String Query(String SenderID, String ServiceID, String[] EndUser, String QueryData) throws Exception {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Values that are too long are logged as "" rather than cut short. For example, a
        // 60-character SenderID is stored as an empty string, so the log never exceeds its column
        // limits.
        params.put("SenderID",SenderID!= null&&!"".equals(SenderID) && SenderID.length()<=50 ? SenderID : "");
        params.put("ServiceID", ServiceID!= null&&!"".equals(ServiceID) &&ServiceID.length()<=50?ServiceID : "");
        // EndUser is read by position: 0 name (max 20), 1 ID card (max 20), 2 unit (max 50), 3
        // certificate number (max 50). Missing slots log as "".
        params.put("UserName", EndUser!= null&& EndUser.length > 0&&EndUser[0]!=null? (EndUser[0].length()<=20 ? EndUser[0]:"") : "");
        params.put("IDCard", EndUser!= null&& EndUser.length > 1&&EndUser[1]!=null? (EndUser[1].length()<=20 ? EndUser[1]:"") : "");
        params.put("Organ", EndUser!= null&& EndUser.length > 2&&EndUser[2]!=null? (EndUser[2].length()<=50 ? EndUser[2]:"") : "");
        params.put("DigitalCard", EndUser!= null&& EndUser.length > 3&&EndUser[3] != null &&!"".equals(EndUser[3]) ? (EndUser[3].length()<=50 ? EndUser[3]:""):"");
        params.put("IP", IPUtil.getIp());
        params.put("QueryTime", new Date());
        params.put("TimeTasked", "");
        params.put("BackCode", "");
        params.put("Type", "0");

        // The RequestID is taken out before validation, so even rejected calls are logged under
        // their ID. getRequestID gives "" when the XML is empty or cannot be parsed.
        String resultJson = getRequestID(QueryData);
        String requestID = JSON.parseObject(resultJson).get("requestID").toString();
        params.put("RequestID",requestID);

        // An empty returnStr means every check passed. Any non-empty text is the first failing
        // check's message.
        resultJson = queryParamValidate(SenderID, ServiceID, EndUser, QueryData);
        String returnCode = "";
        String resultString = "";

        if(JSON.parseObject(resultJson).get("returnStr") != null){
            resultString = JSON.parseObject(resultJson).get("returnStr").toString();
        }

        if(resultString != null && resultString.length()>0){
            // Validation failures are always wrapped in REQRESULT XML with status FAIL, whatever
            // REQ_SOURCE is set to.
            resultString = getResultMsg(requestID, "FAIL", resultString);

            params.put("BackCode", JSON.parseObject(resultJson).get("returnCode").toString());
            // Both the query log and the error row take their code from the validation JSON. The
            // failing XML is kept in PARAM for later diagnosis.
            requestInfoDao.saveQueryLog(params);

            HashMap<String, Object> paramsError = new HashMap<>();
            paramsError.put("REQUEST_ID", requestID);
            paramsError.put("PARAM", QueryData);
            paramsError.put("ERRORCODE",JSON.parseObject(resultJson).get("returnCode").toString());
            paramsError.put("ERRORINFO",JSON.parseObject(resultJson).get("returnStr").toString());

            requestInfoDao.saveErrorInfo(paramsError);

            return  resultString;
        }

        // When REQ_SOURCE is "1", returnStr in this JSON already holds the REQRESULT XML, so it is
        // returned unchanged below.
        resultJson = handleRequestProcessFunction(QueryData,null);

        params.put("BackCode", JSON.parseObject(resultJson).get("returnCode").toString());
        requestInfoDao.saveQueryLog(params);

        // Only "000" counts as accepted. A duplicate request (code "100") or a stored-but-failed
        // move (code "299") also gets an error row.
        if(!"000".equals(JSON.parseObject(resultJson).get("returnCode").toString())){
            HashMap<String, Object> paramsError = new HashMap<>();
            paramsError.put("REQUEST_ID", requestID);
            paramsError.put("PARAM", QueryData);
            paramsError.put("ERRORCODE",JSON.parseObject(resultJson).get("returnCode").toString());
            paramsError.put("ERRORINFO",JSON.parseObject(resultJson).get("returnStr").toString());

            requestInfoDao.saveErrorInfo(paramsError);
        }
        return JSON.parseObject(resultJson).get("returnStr").toString();
    }


    /**
     * Returns JSON with returnCode, returnStr and requestID. An empty returnCode means the XML
     * parsed. This holds even when the RequestID element is missing: requestID is then "" without
     * any error.
     */
    public String getRequestID(String docString) {
        String requestID ="";
        Map<Object, Object> returnMsg = new HashMap<Object,Object>();

        if (docString == null || "".equals(docString)) {
            returnMsg.put("returnCode", "399");
            returnMsg.put("returnStr", "对外共享请求格式的xml串不能为空!");
            returnMsg.put("requestID", "");
        } else {
            // A null Document is treated as an XML parse failure and reported with code 399.
            Document doc = XmlUtil.OpenDocumentFromString(docString);
            if (doc != null) {
                Map<String, Object> requestFileMap = getRequestFileMap(doc);
                requestID = (String) XmlUtil.getMapValueByKey(requestFileMap, "RequestID");

                returnMsg.put("returnCode", "");
                returnMsg.put("returnStr", "");
                returnMsg.put("requestID", (requestID == null ?"":requestID));
            }
            else {
                returnMsg.put("returnCode", "399");
                returnMsg.put("returnStr", "解析xml串失败");
                returnMsg.put("requestID", "");
            }
        }
        return JSON.toJSONString(returnMsg);
    }


    /**
     * Checks run in a fixed order and stop at the first failure, so only one message is reported.
     * Codes: 301 for SenderID, 303 for ServiceID, 302 for any EndUser problem, 399 for the XML.
     */
    public String queryParamValidate(String SenderID, String ServiceID, String[] EndUser, String QueryData) {
        String resultString = "";
        String returnCode = "";

        resultString = ValidateUtil.fieldValidate("接入应用ID",SenderID,50,"");
        if(!"".equals(resultString)){
            returnCode = "301";
            return Tools.getReturnJsonString(returnCode, resultString);
        }

        resultString = ValidateUtil.fieldValidate("共享服务资源ID",ServiceID,50,"");
        if(!"".equals(resultString)){
            returnCode = "303";
            return Tools.getReturnJsonString(returnCode, resultString);
        }
        // An array of any length other than four is refused before any element is read, so the
        // index accesses below cannot go out of range.
        if(EndUser == null || EndUser.length == 0){
            resultString = "请求用户信息不能为空!";
            returnCode = "302";
            return Tools.getReturnJsonString(returnCode, resultString);
        }
        if(EndUser.length != 4){
            resultString = "请求用户信息不合法!";
            returnCode = "302";
            return Tools.getReturnJsonString(returnCode, resultString);
        }

        resultString = ValidateUtil.fieldValidate("用户姓名",EndUser[0],20,"");
        if(!"".equals(resultString)){
            returnCode = "302";
            return Tools.getReturnJsonString(returnCode, resultString);
        }

        // A length of -1 is passed together with a pattern: 17 digits followed by one character
        // from the class [\d|X|x], which fixes the value at 18 characters.
        resultString = ValidateUtil.fieldValidate("用户身份证号码",EndUser[1],-1,"^\\d{17}[\\d|X|x]$");
        if(!"".equals(resultString)){
            returnCode = "302";
            return Tools.getReturnJsonString(returnCode, resultString);
        }

        resultString = ValidateUtil.fieldValidate("用户所在单位",EndUser[2],50,"");
        if(!"".equals(resultString)){
            returnCode = "302";
            return Tools.getReturnJsonString(returnCode, resultString);
        }

        // The certificate number is optional. It is checked only when it is present and not empty.
        if(EndUser[3] !=null && !"".equals(EndUser[3])){
            resultString = ValidateUtil.fieldValidate("用户数字证书编号",EndUser[3],50,"");
            if(!"".equals(resultString)){
                returnCode = "302";
                return Tools.getReturnJsonString(returnCode, resultString);
            }
        }

        resultString = ValidateUtil.fieldValidate("对外共享请求格式的xml字符串",QueryData,-1,"");
        if(!"".equals(resultString)){
            returnCode = "399";
            return Tools.getReturnJsonString(returnCode, resultString);
        }

        // Success is reported as returnCode "" and returnStr "". Callers test for an empty
        // returnStr, not for a code.
        return Tools.getReturnJsonString(returnCode, resultString);
    }

    /**
     * Follow-up entry point. It validates with paramValidate, then calls handleSecondRequestMsg
     * directly, so the XML does not need a GetResult key. Every exit writes a query-log row with
     * Type "1".
     */
    public String GetResult(String SenderID, String ServiceID, String[] EndUser, String QueryData) throws Exception {

        // The validation result is computed first but only acted on after the RequestID has been
        // extracted, so even rejected calls are logged under their ID.
        String resultJson = paramValidate(SenderID, ServiceID, EndUser, QueryData);
        String returnCode = "";
        String resultString = "";

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("SenderID",SenderID!= null&&!"".equals(SenderID) && SenderID.length()<=50 ? SenderID : "");
        params.put("ServiceID", ServiceID!= null&&!"".equals(ServiceID) &&ServiceID.length()<=50?ServiceID : "");
        params.put("UserName", EndUser!= null&& EndUser.length > 0&&EndUser[0]!=null? (EndUser[0].length()<=20 ? EndUser[0]:"") : "");
        params.put("IDCard", EndUser!= null&& EndUser.length > 1&&EndUser[1]!=null? (EndUser[1].length()<=20 ? EndUser[1]:"") : "");
        params.put("Organ", EndUser!= null&& EndUser.length > 2&&EndUser[2]!=null? (EndUser[2].length()<=50 ? EndUser[2]:"") : "");
        params.put("DigitalCard", EndUser!= null&& EndUser.length > 3&&EndUser[3] !=null && !"".equals(EndUser[3]) ? (EndUser[3].length()<=50 ? EndUser[3]:""):"");
        params.put("IP", IPUtil.getIp());
        params.put("QueryTime", new Date());
        params.put("TimeTasked", "");
        params.put("Type", "1");

        String resultDataJson = getRequestID(QueryData);
        String requestID = JSON.parseObject(resultDataJson).get("requestID").toString();
        params.put("RequestID",requestID);

        if(JSON.parseObject(resultJson).get("returnStr") != null){
            resultString = JSON.parseObject(resultJson).get("returnStr").toString();
        }

        if(resultString != null && resultString.length()>0){
            Map<String, Object> root = new HashMap<String,Object>();
            root.put("RequestID", requestID);
            root.put("Status", "FAIL");
            root.put("StatusDes", resultString);
            // Rejections here are rendered with SECONDFail.ftl from "/ftl/". Query uses
            // getResultMsg instead, which renders REQRESULT.ftl.
            resultString = FreemakerUtil.printString("SECONDFail.ftl", root, "/ftl/");

            params.put("BackCode", JSON.parseObject(resultJson).get("returnCode").toString());
            requestInfoDao.saveQueryLog(params);

            HashMap<String, Object> paramsError = new HashMap<>();
            paramsError.put("REQUEST_ID", requestID);
            paramsError.put("PARAM", QueryData);
            paramsError.put("ERRORCODE",JSON.parseObject(resultJson).get("returnCode").toString());
            paramsError.put("ERRORINFO",JSON.parseObject(resultJson).get("returnStr").toString());

            requestInfoDao.saveErrorInfo(paramsError);

            return  resultString;
        }

        // paramValidate has already refused empty QueryData, so this branch is mainly reached when
        // the XML does not parse and getRequestID reports 399.
        if(JSON.parseObject(resultDataJson).get("returnStr") != null){
            resultString = JSON.parseObject(resultDataJson).get("returnStr").toString();
        }

        if(resultString != null && resultString.length()>0){
            Map<String, Object> root = new HashMap<String,Object>();
            root.put("RequestID", requestID);
            root.put("Status", "FAIL");
            root.put("StatusDes", resultString);
            resultString = FreemakerUtil.printString("SECONDFail.ftl", root, "/ftl/");

            params.put("BackCode", JSON.parseObject(resultDataJson).get("returnCode").toString());
            requestInfoDao.saveQueryLog(params);

            HashMap<String, Object> paramsError = new HashMap<>();
            paramsError.put("REQUEST_ID", requestID);
            paramsError.put("PARAM", QueryData);
            paramsError.put("ERRORCODE",JSON.parseObject(resultDataJson).get("returnCode").toString());
            paramsError.put("ERRORINFO",JSON.parseObject(resultDataJson).get("returnStr").toString());

            requestInfoDao.saveErrorInfo(paramsError);

            return  resultString;
        }

        // Parsing is known to succeed at this point, because getRequestID parsed the same string
        // without error.
        Document doc = XmlUtil.OpenDocumentFromString(QueryData);
        Map<String, Object> requestFileMap = getRequestFileMap(doc);
        resultString = handleSecondRequestMsg(requestFileMap);

        // A null result is turned into a 299 JSON reply, so the returnCode read below always
        // exists.
        if(resultString == null){
            resultString = "请求处理失败";
            returnCode = "299";
            resultString = Tools.getReturnJsonString(returnCode, resultString);
        }

        params.put("BackCode", JSON.parseObject(resultString).get("returnCode").toString());
        requestInfoDao.saveQueryLog(params);

        return JSON.parseObject(resultString).get("returnStr").toString();
    }

    /**
     * Does the same job as queryParamValidate but with inline checks, in the order sender, user,
     * service, XML. An empty ServiceID gives code 303, while an over-long one gives 302.
     */
    public String paramValidate(String SenderID, String ServiceID, String[] EndUser, String QueryData) {
        String resultString = "";
        String returnCode = "";
        if (SenderID == null || "".equals(SenderID)) {
            resultString = "接入应用ID不能为空!";
            returnCode = "301";
            return Tools.getReturnJsonString(returnCode, resultString);
        } else if (SenderID.length() > 50) {
            resultString = "接入应用ID长度不能超过50!";
            returnCode = "301";
            return Tools.getReturnJsonString(returnCode, resultString);
        }
        if (EndUser == null || EndUser.length == 0) {
            resultString = "请求用户信息不能为空!";
            returnCode = "302";
            return Tools.getReturnJsonString(returnCode, resultString);
        } else if (EndUser.length != 4){
            resultString = "请求用户信息不合法!";
            returnCode = "302";
            return Tools.getReturnJsonString(returnCode, resultString);
        }else {
            String userName = EndUser[0];
            String idCard = EndUser[1];
            String deptName = EndUser[2];
            String userNum = EndUser[3];
            if(userName == null || "".equals(userName)){
                resultString = "用户姓名不能为空!";
                returnCode = "302";
                return Tools.getReturnJsonString(returnCode, resultString);
            }else if(userName.length()>20){
                resultString = "用户姓名长度不能超过20!";
                returnCode = "302";
                return Tools.getReturnJsonString(returnCode, resultString);
            }
            if( idCard == null || "".equals(idCard)){
                resultString = "用户身份证号码不能为空!";
                returnCode = "302";
                return Tools.getReturnJsonString(returnCode, resultString);
            }else if(!idCard.matches("^\\d{17}[\\d|X|x]$")){
                resultString = "用户身份证号码不正确!";
                returnCode = "302";
                return Tools.getReturnJsonString(returnCode, resultString);
            }
            if(deptName == null || "".equals(deptName)){
                resultString = "用户所在单位不能为空!";
                returnCode = "302";
                return Tools.getReturnJsonString(returnCode, resultString);
            }else if(deptName.length()>50){
                resultString = "用户所在单位长度不能超过50!";
                returnCode = "302";
                return Tools.getReturnJsonString(returnCode, resultString);
            }
            // The certificate number may be absent. Only its length of at most 50 is checked.
            if( userNum != null && !"".equals(userNum) &&  userNum.length()>50){
                resultString = "用户数字证书编号长度不能超过50!";
                returnCode = "302";
                return Tools.getReturnJsonString(returnCode, resultString);
            }
        }

        if(ServiceID == null || "".equals(ServiceID)){
            resultString = "目标共享服务资源ID不能为空!";
            returnCode = "303";
            return Tools.getReturnJsonString(returnCode, resultString);
        }else if(ServiceID.length()>50){
            resultString = "目标共享服务资源ID长度不能超过50!";
            returnCode = "302";
            return Tools.getReturnJsonString(returnCode, resultString);
        }

        if(QueryData == null || "".equals(QueryData)){
            resultString = "对外共享请求格式的xml串不能为空!";
            returnCode = "399";
            return Tools.getReturnJsonString(returnCode, resultString);
        }

        return Tools.getReturnJsonString(returnCode, resultString);
    }

    /**
     * 请求业务处理函数
     *
     * @param docString  请求字符串
     */
    public String handleRequestProcessFunction(String docString, Map<String, Object> requestMap) {

        // Branches on whether the parsed map holds a getresult key. First requests are checked for
        // duplicates, attachment and format, then stored and filed. Every outcome is returned as
        // JSON whose returnStr is, for REQ_SOURCE "1", already wrapped as REQRESULT XML.
        String loggerMessage;
        String resultString = "";
        String returnCode = "";

        // An unparseable document is stored as an error row with an empty REQUEST_ID, because no
        // ID can be read from it.
        Document doc = XmlUtil.OpenDocumentFromString(docString);
        if (doc == null) {
            resultString = "解析xml串失败";
            returnCode = "399";
            HashMap<String, Object> params = new HashMap<>();
            params.put("REQUEST_ID", "");
            params.put("PARAM", docString);
            params.put("ERRORCODE", returnCode);
            params.put("ERRORINFO", resultString);
            requestInfoDao.saveErrorInfo(params);

            String requestReceiveTimeStr = DateUtil.formatTime(Calendar.getInstance().getTime());
            loggerMessage = "查询请求命令接收失败|" + requestReceiveTimeStr;// 日志信息
            businessLogger.error(loggerMessage);

            if("1".equals(REQ_SOURCE.trim())){
                resultString = getResultMsg("","FAIL",resultString);
            }
            return Tools.getReturnJsonString(returnCode, resultString);
        }
        //将Document转换成Map，返回Map
        Map<String, Object> requestFileMap = getRequestFileMap(doc);

        //判断是否为初次请求
        boolean isFirstRequest = isFirstRequest(requestFileMap);

        // True unless some key of the parsed map equals "getresult" ignoring case. The
        // first-request branch validates and stores; the other branch only reads results.
        if (isFirstRequest) {
            //初次请求校验请求命令的真实性和合法性
            String requestID = (String) XmlUtil.getMapValueByKey(requestFileMap, "RequestID");

            Map<String, Object> resultMap = null;
            try {
                // A lookup exception stops processing with 299 before anything is written, so no
                // duplicate task can be created while the database is unreachable.
                resultMap = requestInfoDao.getMsgByRequestID(requestID);
            } catch (Exception e) {
                logger.error("数据库异常");
                resultString = "数据库异常";
                returnCode = "299";
                if("1".equals(REQ_SOURCE.trim())){
                    resultString = getResultMsg(requestID,"FAIL",resultString);
                }
                return Tools.getReturnJsonString(returnCode, resultString);
            }
            // A non-empty row means this RequestID was already submitted. The reply is code 100
            // and appends the text of the matching TaskStateEnum entry, for example "…已经存在并"
            // followed by that state's label.
            if (!resultMap.isEmpty()) {
                loggerMessage = LoggerUtil.getLoggerMessage(requestFileMap);
                businessLogger.info("请求查询命令接收成功|" + loggerMessage);// 日志信息
                int state = 0;
                Iterator<Map.Entry<String, Object>> rs = resultMap.entrySet().iterator();
                while (rs.hasNext()) {
                    Map.Entry<String, Object> rf = rs.next();
                    // The column is matched ignoring case, so TASK_STATE and task_state both work.
                    // The value is cast to BigDecimal because the state comes back as a numeric
                    // column.
                    if ("TASK_STATE".equalsIgnoreCase(rf.getKey())) {
                        state = ((BigDecimal) rf.getValue()).intValue();
                        break;
                    }
                }
                Map<BigDecimal, String> map = TaskStateEnum.getEnumsMap();
                Iterator<Map.Entry<BigDecimal, String>> iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<BigDecimal, String> rf = iterator.next();
                    if (state == rf.getKey().intValue()) {
                        resultString = new StringBuilder("请求的查询已经存在并").append(rf.getValue()).toString();
                        returnCode = "100";
                        resultString = Tools.getReturnJsonString(returnCode, resultString);
                        break;
                    }
                }
            } else {
                // When needAccessory is "true", a zip named <RequestID>.zip must exist in
                // zipFilePath and pass verifyAccessory before the request can be stored.
                String needAccessory = PropertiesUtils.getProperty("needAccessory");

                if (requestID != null && requestID.matches(requestIDRegex)) {
                    if ("true".equalsIgnoreCase(needAccessory)) {
                        String path = PropertiesUtils.getProperty("zipFilePath");
                        resultString = verifyAccessory(path, new StringBuilder(requestID).append(".zip").toString());
                    }
                    // The needAccessory test comes first, so when no attachment was checked the
                    // still-empty resultString is never parsed. Only REQ_SOURCE "1" requests go
                    // through verifyRequestFileFormat; "0" requests skip it.
                    if ("1".equals(REQ_SOURCE.trim()) && ("false".equalsIgnoreCase(needAccessory) ||
                            "SUCCESS".equalsIgnoreCase(JSON.parseObject(resultString).get("returnStr").toString()))) {
                        //请求命令文件的解析及基本字段的合法性检测
                        resultString = verifyRequestFileFormat(requestFileMap);
                    }else {
                        // In this branch resultString keeps the attachment JSON, whether success
                        // or failure. Only a null is replaced with a 399 reply.
                        if(resultString == null){
                            resultString = "附件校验失败!";
                            returnCode = "399";
                            resultString = Tools.getReturnJsonString(returnCode, resultString);

                            loggerMessage = LoggerUtil.getLoggerMessage(requestFileMap);
                            businessLogger.error("请求查询命令接收失败|" + loggerMessage);
                        }
                    }
                    // The case-insensitive match accepts both verifyAccessory's "SUCCESS" and
                    // verifyRequestFileFormat's lowercase "success". REQ_SOURCE "0" without an
                    // attachment goes straight to storage.
                    if (("0".equals(REQ_SOURCE.trim())&&"false".equalsIgnoreCase(needAccessory))||
                            "SUCCESS".equalsIgnoreCase(JSON.parseObject(resultString).get("returnStr").toString())) {

                        loggerMessage = LoggerUtil.getLoggerMessage(requestFileMap);
                        businessLogger.info("请求查询命令接收成功|" + loggerMessage);// 日志信息

                        // On success handleRequestFile returns code 000 and returnStr "SUCCESS",
                        // which later becomes the accepted message.
                        resultString = handleRequestFile(requestFileMap, docString, requestMap);

                        if(resultString == null){
                            resultString = "外部请求处理失败!";
                            returnCode = "299";
                            resultString = Tools.getReturnJsonString(returnCode, resultString);
                        }
                    } else {
                        if(resultString == null){
                            resultString = "请求命令文件格式校验失败!";
                            returnCode = "399";
                            resultString = Tools.getReturnJsonString(returnCode, resultString);

                            loggerMessage = LoggerUtil.getLoggerMessage(requestFileMap);
                            businessLogger.error("请求查询命令接收失败|" + loggerMessage);
                        }
                    }
                } else {
                    // A RequestID that fails the pattern is refused with 399 before any database
                    // write or attachment check.
                    resultString = "RequestID不符合规则！";
                    returnCode = "399";
                    resultString = Tools.getReturnJsonString(returnCode, resultString);

                    loggerMessage = LoggerUtil.getLoggerMessage(requestFileMap);
                    businessLogger.error("请求查询命令接收失败|" + loggerMessage);
                }
            }
            // Only used for the REQRESULT wrapper. It switches to SUCCESS when the final returnStr
            // says success.
            String status = "FAIL";

            // This housekeeping runs after every first-request outcome when attachments are
            // required, including duplicates and rejections. Accepted zips are copied to
            // requestZipFileFTPPath and then moved to requestBackFTPPath; all others are moved to
            // requestErrorFTPPath.
            String needAccessory = PropertiesUtils.getProperty("needAccessory");
            if("true".equalsIgnoreCase(needAccessory)){
                FtpUtilNew ftp = null;
                // A failed FTP connection is only logged here. The reply code is not changed at
                // this point.
                if("true".equalsIgnoreCase(needFTP)){
                    ftp = new FtpUtilNew(ip, port, user, password, REMOTEFILEPATH);
                    if ("ERROR".equals(ftp.connectFTP())) {
                        logger.error("移动附件FTP连接失败！");
                    }
                }

                String path = "";
                String zippath = PropertiesUtils.getProperty("zipFilePath");
                // Only an accepted request (returnStr SUCCESS) keeps a copy of its attachment in
                // requestZipFileFTPPath before the original is moved away.
                if("SUCCESS".equalsIgnoreCase(JSON.parseObject(resultString).get("returnStr").toString())){

                    path = PropertiesUtils.getProperty("requestBackFTPPath");

                    //从FTP服务器拷贝到备份文件夹(本地附件)
                    String Attach = PropertiesUtils.getProperty("requestZipFileFTPPath");
                    if("true".equalsIgnoreCase(needFTP)){
                        ftp.copyFile(zippath, Attach, new StringBuilder(requestID).append(".zip").toString());
                    }else {
                        File sourceFile = new File(zippath + File.separator + requestID +".zip");
                        File targetFile = new File(Attach+ File.separator + requestID +".zip");
                        try {
                            if (sourceFile.exists()) {
                                FileUtils.copyFile(sourceFile,targetFile);
                            } else
                                logger.error("拷贝文件失败！"+sourceFile+"文件不存在！");
                        } catch (IOException e) {
                            logger.error("拷贝文件失败！"+e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }else{
                    //请求命令校验失败，将文件备份到错误子目录
                    path = PropertiesUtils.getProperty("requestErrorFTPPath");
                }
                // In FTP mode the backup folder gets a date suffix of the form /yyyy/MM/dd. In
                // local mode the file is moved straight into the configured folder with no suffix.
                SimpleDateFormat df = new SimpleDateFormat("/yyyy/MM/dd");
                String filePathSuffix = df.format(new Date());
                try {
                    if("true".equalsIgnoreCase(needFTP)){
                        // A missing zip is skipped rather than treated as an error, so a request
                        // without an attachment still reaches the reply below.
                        if(ftp.isFileExist(zippath,new StringBuilder(requestID).append(".zip").toString())){
                            ftp.moveFile(zippath,
                                    path + filePathSuffix, new StringBuilder(requestID).append(".zip").toString());
                        }
                    }else{
                        File sourceFile = new File(zippath + File.separator +  requestID +".zip");
                        File targetFile = new File(path + File.separator +  requestID +".zip");
                        if (sourceFile.isFile() && sourceFile.exists()){
                            fileUtils.moveFile(sourceFile, targetFile);
                        }
                    }
                } catch (Exception e) {
                    logger.error("移动请求文件出错");
                    resultString = "ERROR";
                    returnCode = "299";
                    resultString = Tools.getReturnJsonString(returnCode, resultString);
                } finally {
                    // The FTP session is closed only if one was opened, which happens when needFTP
                    // is "true".
                    if (ftp != null) {
                        ftp.closeFTP();
                    }
                }
            }

            // A success returnStr is replaced by the user-facing accepted message with code 000.
            // Any other result gets an error row whose ERRORINFO is the whole JSON string.
            if("SUCCESS".equalsIgnoreCase(JSON.parseObject(resultString).get("returnStr").toString())){
                status = "SUCCESS";
                resultString = "请求已受理，请耐心等待...";
                returnCode = "000";
                resultString = Tools.getReturnJsonString(returnCode, resultString);
            }else{

                HashMap<String, Object> params = new HashMap<>();
                params.put("REQUEST_ID", requestID);
                params.put("PARAM", docString);
                params.put("ERRORCODE",JSON.parseObject(resultString).get("returnCode").toString());
                params.put("ERRORINFO",resultString);

                requestInfoDao.saveErrorInfo(params);

                loggerMessage = LoggerUtil.getLoggerMessage(requestFileMap);
                businessLogger.error("查询请求命令接收失败|" + loggerMessage);
            }

            // Keeps the returnCode but replaces returnStr with REQRESULT XML, so Query can return
            // returnStr as the reply body in every case.
            if("1".equals(REQ_SOURCE.trim())){
                returnCode = JSON.parseObject(resultString).get("returnCode").toString();
                resultString = getResultMsg(requestID,status,JSON.parseObject(resultString).get("returnStr").toString());
                resultString = Tools.getReturnJsonString(returnCode, resultString);
            }
        } else {
            // Follow-up requests go through the same paging logic used by GetResult.
            resultString = handleSecondRequestMsg(requestFileMap);
            if(resultString == null){
                resultString = "请求处理失败!";
                returnCode = "299";
                resultString = Tools.getReturnJsonString(returnCode, resultString);
            }
        }
        return resultString;
    }

    /**
     * Renders REQRESULT.ftl with RequestID, Status and StatusDes. If the template fails, the error
     * is logged and "" is returned, so callers may send an empty body.
     */
    public String getResultMsg(String requestID, String status, String statusDes){
        String xmlString = "";
        Map<String, Object> root = new HashMap<String, Object>();
        root.put("RequestID", requestID);
        root.put("Status", status);
        root.put("StatusDes", statusDes);
        try {
            xmlString = FreemakerUtil.printString("REQRESULT.ftl", root, File.separator+"ftl"+File.separator);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return xmlString;
    }

    /**
     * 验证附件合法性
     *
     * @return 校验结果的JSON串
     */
    @Override
    public String verifyAccessory(String remotePath, String remoteZipFile) {
        // Reports 000/"SUCCESS" only when verifyZipAccessory returns exactly "SUCCESS". An FTP
        // connection failure is 299. Every other outcome, including a missing zip, is 399 with its
        // message in returnStr.
        Map<Object, Object> returnMsg = new HashMap<>();
        logger.info("Enter into method verifyAccessory()...");
        String resultString = "";
        if("true".equalsIgnoreCase(needFTP)){
            FtpUtilNew ftp = new FtpUtilNew(ip, port, user, password, REMOTEFILEPATH);
            if ("ERROR".equals(ftp.connectFTP())) {
                logger.error("FTP连接失败！");
                returnMsg.clear();
                returnMsg.put("returnCode", "299");
                returnMsg.put("returnStr", "FTP连接失败！");
                return JSON.toJSONString(returnMsg);
            }

            // On this path the finally block closes the FTP session whether the check succeeds or
            // throws. The missing-file branch closes it explicitly.
            if(ftp.isFileExist(remotePath, remoteZipFile)){
                try {
                    resultString = verifyZipAccessory(ftp, remotePath, remoteZipFile);

                }catch (FtpProtocolException e){
                    logger.error(e.getMessage());
                    returnMsg.clear();
                    returnMsg.put("returnCode", "399");
                    returnMsg.put("returnStr", "附件校验失败！");
                    return JSON.toJSONString(returnMsg);
                }catch (IOException e){
                    logger.error(e.getMessage());
                    returnMsg.clear();
                    returnMsg.put("returnCode", "399");
                    returnMsg.put("returnStr", "附件校验失败！");
                    return JSON.toJSONString(returnMsg);
                }finally {
                    ftp.closeFTP();
                }
            }else {
                resultString = "查询请求没有关联的附件!";
                ftp.closeFTP();
            }
        }else{
            // In local mode remotePath is used as a local directory, and the zip is resolved as a
            // child of it.
            File file = new File(remotePath, remoteZipFile);
            if(file.exists() && file.isFile()){
                try {
                    resultString = verifyZipAccessory(null, remotePath, remoteZipFile);
                }catch (Exception e){
                    logger.error(e.getMessage());
                    returnMsg.clear();
                    returnMsg.put("returnCode", "399");
                    returnMsg.put("returnStr", "附件校验失败！");
                    return JSON.toJSONString(returnMsg);
                }
            }else{
                resultString = "查询请求没有关联的附件!";
            }
        }
        logger.info("Leave method verifyAccessory()...");

        if ("SUCCESS".equals(resultString)) {
            returnMsg.clear();
            returnMsg.put("returnCode", "000");
            returnMsg.put("returnStr", resultString);
        } else {
            returnMsg.clear();
            returnMsg.put("returnCode", "399");
            returnMsg.put("returnStr", resultString);
        }
        return JSON.toJSONString(returnMsg);
    }

    /**
     * 验证压缩文件格式合法性
     *
     * @return 字符串结果
     */
    public String verifyZipAccessory(FtpUtilNew ftp, String remotePath,
                                          String remoteZipFile) throws FtpProtocolException, IOException {

        //验证附件大小
        logger.info("Enter into method verifyZipAccessory()...");
        String resultString = "";
        // The limit is read on each call. Locally File.length gives the size in bytes, and a
        // missing file gives 0.
        long zipFileMaxSize = Long.parseLong(PropertiesUtils.getProperty("zipFileMaxSize"));
        long fileSize = 0;
        if("true".equalsIgnoreCase(needFTP)){
            fileSize = ftp.getFileSize(remotePath, remoteZipFile);
        }else{
            fileSize = new File(remotePath, remoteZipFile).length();
        }

        // The size must be above zero and no more than the limit. For example, with a limit of
        // 1000, sizes 1 to 1000 pass, while 0 and 1001 give the size error.
        if(0 < fileSize && fileSize <= zipFileMaxSize){
            //压缩文件合法性校验（压缩文件中是否包含指定格式图片）
            ArrayList<String> fileNameList = null;
            if("true".equalsIgnoreCase(needFTP)){
                fileNameList = ftp.getFileListFromFtpZip(remotePath,remoteZipFile);
            }else{
                fileNameList = fileUtils.getFileListFromZip(remotePath + File.separator + remoteZipFile);
            }
            if (fileNameList.isEmpty()) {
                resultString = "附件中未包含指定格式图片!";
            }

            // Passes as soon as one entry ends in jpg, jpeg or png, ignoring case. For example,
            // ["a.txt", "b.PNG"] gives SUCCESS and ["a.txt"] gives the image error. A name with no
            // dot is compared as a whole, because lastIndexOf returns -1.
            for (String fileName : fileNameList) {
                String fileSuffix = fileName.substring(fileName.lastIndexOf(".")+1);
                if ("jpg".equalsIgnoreCase(fileSuffix) || "jpeg".equalsIgnoreCase(fileSuffix) || "png"
                        .equalsIgnoreCase(fileSuffix)) {
                    resultString = "SUCCESS";
                    break;
                } else {
                    resultString = "附件中未包含指定格式图片!";
                }
            }
        }  else {
            resultString = "附件大小不合法！";
        }
        logger.info("Leave method verifyZipAccessory()...");
        return resultString;
    }

    /**
     * 将Document转换成Map
     *
     * @param doc Document
     * @return 返回的Map对象
     */

    @Override
    public Map<String, Object> getRequestFileMap(Document doc) {
        // Values from this map are later read through XmlUtil.getMapValueByKey, using element
        // names such as RequestID, FieldCondition and CaseResume.
        return XmlUtil.Dom2Map(doc);
    }


    /**
     * 验证请求命令文件的格式合法性
     *
     * @param requestFileMap 请求命令Map
     * @return 是否成功
     */

    @Override
    public String verifyRequestFileFormat(Map<String, Object> requestFileMap) {
        // The business type is the RequestID prefix, or "" when the ID does not match the pattern.
        // It selects which key set CheckMapUtil checks.
        String businessType = getBusinessType(requestFileMap);
        String result ="";

        // The city branch only changes the completeness check, by prefixing "TJ" to the key-set
        // name. The value check below always uses the plain type.
        if(CITY_NAME != null && !"".equals(CITY_NAME) && "天津".equals(CITY_NAME)){
            result = CheckMapUtil.checkKeyFull(requestFileMap, "TJ" + businessType);
        }else{
            result = CheckMapUtil.checkKeyFull(requestFileMap, businessType);
        }

        // A failing check's message is returned as it is, without a JSON wrapper. A pass is
        // wrapped as 000 with lowercase "success", which callers compare ignoring case.
        if (!"success".equals(result)) {
            return result;
        }
        String returnMessage = CheckMapUtil.checkMap(requestFileMap, businessType);
        if (!"success".equals(returnMessage)) {
            return returnMessage;
        }
        Map returnMsg = new HashMap<>();
        returnMsg.put("returnCode", "000");
        returnMsg.put("returnStr", "success");
        return JSON.toJSONString(returnMsg);
    }

    /**
     * 请求命令文件的接收并生成其它类型的xml文件
     *
     * @param requestFileMap 请求命令Map
     * @return 是否成功
     */

    @Override
    public String handleRequestFile(Map<String, Object> requestFileMap, String docString, Map<String, Object> requestMap) {
        // Builds two parameter maps from configured column mappings, stores them together in one
        // transaction, and then writes the request XML locally or by FTP. All outcomes are
        // returned as JSON with returnCode and returnStr.
        Map<Object, Object> returnMsg = new HashMap<>();
        HashMap<String, Object> paramsDOC = new HashMap<>();
        //根据配置文件，组装数据库的所有数据
        HashMap<String, String> cof = null;
        try {
            cof = PropertiesUtils.readProperties("commons.properties");
        } catch (IOException e1) {
            returnMsg.clear();
            returnMsg.put("returnCode", "299");
            returnMsg.put("returnStr", "在读取属性文件【commons.properties】的时候异常！");
            return JSON.toJSONString(returnMsg);
        }
        if (cof == null) {
            returnMsg.clear();
            returnMsg.put("returnCode", "299");
            returnMsg.put("returnStr", "获取属性文件【commons.properties】的配置文件失败！");
            return JSON.toJSONString(returnMsg);
        }

        // Each config entry names a column, a type and a target XML element. The element value is
        // converted by ResponseInfoDaoImpl.convertValue. The first failed conversion records an
        // error row and returns 299 before anything is inserted.
        ArrayList<HashMap<String, Object>> config = com.wellaria.uqs.protol.util.Tools.readConfig(cof.get("documentTableConfigName").toString());
        for (HashMap<String, Object> hashMap : config) {
            try{
                paramsDOC.put(hashMap.get("column").toString(), ResponseInfoDaoImpl.convertValue(hashMap.get("type"),XmlUtil.getMapValueByKey(requestFileMap, hashMap.get("target").toString())));
            }catch (Exception e){

                e.printStackTrace();

                logger.info("xml中的"+hashMap.get("target").toString()+"标签的值转换成制定的类型的时候出错："+e.getMessage());
                HashMap<String, Object> params = new HashMap<>();
                params.put("REQUEST_ID", XmlUtil.getMapValueByKey(requestFileMap, "RequestID"));
                params.put("PARAM", docString);
                params.put("ERRORCODE","errorcode");
                params.put("ERRORINFO",e.getLocalizedMessage());

                requestInfoDao.saveErrorInfo(params);

                returnMsg.clear();
                returnMsg.put("returnCode", "299");
                returnMsg.put("returnStr", "数据库异常");
                return JSON.toJSONString(returnMsg);
            }


        }
        // Both rows record the REQ_SOURCE setting that applied when the request was stored.
        paramsDOC.put("REQ_SOURCE",REQ_SOURCE);

        HashMap<String, Object> paramsTASK = new HashMap<>();


        ArrayList<HashMap<String, Object>> configTASKES = com.wellaria.uqs.protol.util.Tools.readConfig(cof.get("taskesTableConfigName").toString());

        for (HashMap<String, Object> hashMap : configTASKES) {
            try{
                paramsTASK.put(hashMap.get("column").toString(), ResponseInfoDaoImpl.convertValue(hashMap.get("type"),XmlUtil.getMapValueByKey(requestFileMap, hashMap.get("target").toString())));
            }catch (Exception e){

                e.printStackTrace();

                logger.info("xml中的"+hashMap.get("target").toString()+"标签的值转换成制定的类型的时候出错："+e.getMessage());
                HashMap<String, Object> params = new HashMap<>();
                params.put("REQUEST_ID", XmlUtil.getMapValueByKey(requestFileMap, "RequestID"));
                params.put("PARAM", docString);
                params.put("ERRORCODE","errorcode");
                params.put("ERRORINFO",e.getLocalizedMessage());

                requestInfoDao.saveErrorInfo(params);

                returnMsg.clear();
                returnMsg.put("returnCode", "299");
                returnMsg.put("returnStr", "数据库异常");
                return JSON.toJSONString(returnMsg);
            }

        }
        paramsTASK.put("REQ_SOURCE",REQ_SOURCE);
        // This receipt time is what the historytime age check in handleSecondRequestMsg and
        // handleResponseMsg compares against.
        paramsTASK.put("APPLYER_TIME", Calendar.getInstance().getTime());//收到时间

        paramsTASK.put("PARAM",docString);
        // queryType is the text before the first underscore. For example, "KHCX_x" gives "KHCX".
        // TASK_TYPE is set only for the three listed prefixes; for any other prefix it is left
        // out.
        String queryType = ((String) XmlUtil.getMapValueByKey(requestFileMap, "RequestID")).split("_")[0];
        if(TaskType.DCCX.getEname().equals(queryType)){
            paramsTASK.put("TASK_TYPE",TaskType.DCCX.getCode());
        }else if(TaskType.KHCX.getEname().equals(queryType)){
            paramsTASK.put("TASK_TYPE",TaskType.KHCX.getCode());
        }else if(TaskType.JDCX.getEname().equals(queryType)){
            paramsTASK.put("TASK_TYPE",TaskType.JDCX.getCode());
        }

        paramsTASK.put("TASK_NAME",XmlUtil.getMapValueByKey(requestFileMap, "CaseResume"));

        List<HashMap<String, Object>> list = null;
        // A single FieldCondition element arrives as one map and several arrive as a list, so both
        // are turned into a list. A missing element gives an empty list.
        Object fieldConditionObj = XmlUtil.getMapValueByKey(requestFileMap, "FieldCondition");
        if (fieldConditionObj instanceof HashMap) {
            list = new ArrayList<>();
            list.add((HashMap<String, Object>) fieldConditionObj);
        }else {
            list =  (fieldConditionObj == null?new ArrayList<HashMap<String, Object>>() :(ArrayList<HashMap<String, Object>>) fieldConditionObj);

        }

        StringBuffer targetType = new StringBuffer();//目标类型
        StringBuffer taskObject = new StringBuffer();//目标
        for (HashMap<String, Object> hashMap : list) {

        	// The LeftValue of each condition decides where its RightValue goes. Names not listed
        	// below are ignored.
        	String leftValue = hashMap.get("LeftValue").toString();
            if (leftValue != null && "START_TIME".equals(leftValue.trim())) {

                // The START_TIME RightValue must hold two yyyy-MM-dd HH:mm:ss values separated by
                // a comma. A parse failure refuses the request before anything is stored.
                String startTimeStr = hashMap.get("RightValue").toString().split(",")[0].trim();
                String endTimeStr = hashMap.get("RightValue").toString().split(",")[1].trim();

                // A fresh formatter is used because SimpleDateFormat keeps state between calls. It
                // is lenient by default, so out-of-range fields roll over instead of failing.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    paramsTASK.put("START_TIME", sdf.parse(startTimeStr));//起始时间
                    paramsTASK.put("END_TIME", sdf.parse(endTimeStr));//终止时间
                } catch (ParseException e) {
                    e.printStackTrace();
                    returnMsg.clear();
                    returnMsg.put("returnCode", "399");
                    returnMsg.put("returnStr", "START_TIME格式不正确!");
                    return JSON.toJSONString(returnMsg);
                }
            } else if (leftValue != null && "CHARGE_BELONG_CITY_ID".equals(leftValue.trim())){
                paramsTASK.put("DES_CITY",hashMap.get("RightValue").toString());// 地市ID
            }else if(leftValue != null && ("CHARGE_NUM".equals(leftValue.trim()) || "PHONE_NUM".equals(leftValue.trim()))){
                // Each target is appended with a trailing comma, and its type code is appended at
                // the same position: 1 for CHARGE_NUM or PHONE_NUM, 2 for OTHER_NUM, 3 for idCard,
                // 4 for ORDERID.
                taskObject.append(hashMap.get("RightValue").toString()).append(",");
                targetType.append("1").append(",");
            }else if(leftValue != null && "OTHER_NUM".equals(leftValue.trim())){
                taskObject.append(hashMap.get("RightValue").toString()).append(",");
                targetType.append("2").append(",");
            }else if(leftValue != null && "idCard".equals(leftValue.trim())){
                taskObject.append(hashMap.get("RightValue").toString()).append(",");
                targetType.append("3").append(",");
            }else if(leftValue != null && "ORDERID".equals(leftValue.trim())){
            	taskObject.append(hashMap.get("RightValue").toString()).append(",");
                targetType.append("4").append(",");
            }
        }
        String targetTypeStr = targetType.toString();
        String taskObjectStr = taskObject.toString();

        // Removes the trailing comma. For example, conditions PHONE_NUM=A and idCard=B give
        // TASK_OBJECT "A,B" and TARGET_TYPE "1,3". With no targets both stay "".
        if(targetTypeStr != null && targetTypeStr.trim().length() > 0){
            targetTypeStr =  targetTypeStr.trim().substring(0,targetTypeStr.trim().length()-1);
        }
        if(taskObjectStr != null && taskObjectStr.trim().length() > 0){
            taskObjectStr =  taskObjectStr.trim().substring(0,taskObjectStr.trim().length()-1);
        }
        paramsTASK.put("TARGET_TYPE",targetTypeStr);// 目标类型
        paramsTASK.put("TASK_OBJECT",taskObjectStr);// 目标

        //将数据保存到数据库两张表，保证事务
        TransactionTemplate tt = new TransactionTemplate((PlatformTransactionManager) UtilBean.getBean("TransactionManager"));

        try{
            tt.execute(new TransactionCallback<Object>(){
                @Override
                public Object doInTransaction(TransactionStatus status) {
                    Object resultDoc = requestInfoDao.saveDocumentInfo(paramsDOC);

                    paramsTASK.put("CID",((HashMap<String, Object>)resultDoc).get("CID"));

                    requestInfoDao.saveTaskesInfo(paramsTASK);

                    return null;
                }
            });
        }catch (Exception e){
            logger.error(e.getMessage());
            HashMap<String, Object> params = new HashMap<>();
            params.put("REQUEST_ID", XmlUtil.getMapValueByKey(requestFileMap, "RequestID"));
            params.put("PARAM", docString);
            params.put("ERRORCODE","errorcode");
            params.put("ERRORINFO",e.getLocalizedMessage());

            requestInfoDao.saveErrorInfo(params);

            returnMsg.clear();
            returnMsg.put("returnCode", "299");
            returnMsg.put("returnStr", "数据库异常");
            return JSON.toJSONString(returnMsg);
        }

        // The pattern is checked again here, after the rows are committed. It decides whether a
        // file is written and what is returned.
        String requestId = (String) XmlUtil.getMapValueByKey(requestFileMap, "RequestID");
        if(requestId !=null && requestId.matches(requestIDRegex)){
            String loggerMessage = "";
            int intREQ_SOURCE = Integer.parseInt(REQ_SOURCE);
            String requestFTPPath = PropertiesUtils.getProperty("requestFTPPath");

            if(!"true".equalsIgnoreCase(needFTP)){
                try{
                    // REQ_SOURCE 1 writes the incoming XML unchanged. REQ_SOURCE 0 renders
                    // <queryType>.ftl from the caller's requestMap. Any other value writes
                    // nothing, yet still reaches the SUCCESS reply.
                    if(intREQ_SOURCE==1){
                            fileUtils.mapToFile(docString, new StringBuilder(requestId).append(".xml").toString(),requestFTPPath);
                    }else if(intREQ_SOURCE==0){
                        String xmlString = FreemakerUtil.printString(new StringBuilder(queryType).append(".ftl").toString(), requestMap, "/ftl/");
                        fileUtils.mapToFile(xmlString, new StringBuilder(requestId).append(".xml").toString(),requestFTPPath);
                    }
                    loggerMessage = LoggerUtil.getLoggerMessage(requestFileMap);
                    businessLogger.info("文件生成成功|" + loggerMessage);
                } catch (Exception e) {
                    logger.error("生成xml异常"+e.getMessage());
                    businessLogger.error("文件生成失败|" + loggerMessage);
                    e.printStackTrace();
                }
            }else{
                FtpUtilNew ftp = new FtpUtilNew(ip, port, user, password, REMOTEFILEPATH);
                // In FTP mode a failed connection returns 299 even though the task rows were
                // already committed above.
                if ("ERROR".equals(ftp.connectFTP())) {
                    logger.error("FTP连接失败！");
                    returnMsg.clear();
                    returnMsg.put("returnCode", "299");
                    returnMsg.put("returnStr", "FTP连接失败！");
                    return JSON.toJSONString(returnMsg);
                }
                try {
                    if(intREQ_SOURCE==1){
                        ftp.mapToFile(docString, new StringBuilder(requestId).append(".xml").toString(),requestFTPPath);
                    }else if(intREQ_SOURCE==0){
                        String xmlString = FreemakerUtil.printString(new StringBuilder(queryType).append(".ftl").toString(), requestMap, "/ftl/");
                        ftp.mapToFile(xmlString, new StringBuilder(requestId).append(".xml").toString(),requestFTPPath);
                    }
                    loggerMessage = LoggerUtil.getLoggerMessage(requestFileMap);

                    businessLogger.info("文件生成成功|" + loggerMessage);
                } catch (Exception e) {
                    logger.error("生成xml异常");

                    businessLogger.error("文件生成失败|" + loggerMessage);
                }finally {
                    ftp.closeFTP();
                }
            }
            returnMsg.clear();
            returnMsg.put("returnCode", "000");
            returnMsg.put("returnStr", "SUCCESS");
            return JSON.toJSONString(returnMsg);
        }else {
            returnMsg.clear();
            returnMsg.put("returnCode", "399");
            returnMsg.put("returnStr", "RequestID不符合规则！");
            return JSON.toJSONString(returnMsg);
        }
    }

    @Override
    public Document createRequestFile(Map<String, Object> requestFileMap) {
        return null;
    }

    @Override
    public List<Document> queryByRequestID(String requestID) {
        return null;
    }

    /**
     * 获取请求命令类型
     *
     * @param requestFileMap 请求命令Map集合
     * @return 请求命令类型
     */

    @Override
    public String getBusinessType(Map<String, Object> requestFileMap) {
        // For example, a matching "DCCX_abc" gives "DCCX". A null or non-matching ID gives "",
        // which then selects no type-specific key set.
        String businessType = "";
        String requestID = (String) XmlUtil.getMapValueByKey(requestFileMap, "RequestID");
        if (requestID != null && requestID.matches(requestIDRegex)) {
            businessType = requestID.split("_")[0];
        }
        return businessType;
    }

    /**
     * 根据请求命令判断是否为初次请求
     *
     * @param requestFileMap 请求命令Map集合
     * @return 是否为初次请求
     */

    @Override
    public boolean isFirstRequest(Map<String, Object> requestFileMap) {
        // Scans the keys of the parsed map as returned. The element name matches ignoring case, so
        // GetResult or GETRESULT both mark a follow-up request.
        boolean isFirstRequest = true;
        for (String key : requestFileMap.keySet()) {
            if ("getresult".equalsIgnoreCase(key)) {
                isFirstRequest = false;
                break;
            }
        }
        return isFirstRequest;
    }

    /**
     * 处理二次请求逻辑
     *
     * @param requestFileMap 请求命令Map集合
     * @return 字符串转化结果
     */

    @Override
    public String handleSecondRequestMsg(Map<String, Object> requestFileMap) {
        //生成返回结果



        String loggerMessageStr = "";
        // Checks the ID, reads the task from TASKES, refuses tasks older than historytime, and
        // then answers by TASK_STATE. A finished task has its result rows appended to one XML
        // string, 200 rows per package.
        Map<String, Object> root = new HashMap<>();
        String xmlString = "";
        String returnCode = "";

        String RequestId = (String) XmlUtil.getMapValueByKey(requestFileMap, "RequestID");


        if (RequestId != null && RequestId.matches(requestIDRegex)) {

            loggerMessageStr = LoggerUtil.getLoggerMessage(requestFileMap);
            businessLogger.info("查询结果命令接收成功" + "|" + loggerMessageStr);
            String type = RequestId.split("_")[0];

            root.put("requestID", RequestId);
            // The JdbcTemplate comes from the bean container on each call rather than from a
            // field.
            JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");
            Map<String, Object> mapTask = new HashMap<String, Object>();

            try {
                // queryForMap throws EmptyResultDataAccessException when no task exists. That case
                // is answered below with 399.
                mapTask = jdbcTemplate.queryForMap("select TASK_STATE,TASK_DETAIL ,APPLYER_TIME FROM TASKES where REQUEST_ID=?", RequestId);

                HashMap<String, String> cof = null;
                try {
                    cof = PropertiesUtils.readProperties("commons.properties");
                } catch (IOException e1) {
                    System.out.println(e1.getMessage());
                }
                // historytime is in seconds. A blank value disables the age check; a non-numeric
                // value is logged and also disables it. For example, with 86400, a task received
                // two days ago gets code 300 and must be submitted again.
                String timeStr = cof.get("historytime");
                if (timeStr != null && !"".equals(timeStr.trim())) {
                    Integer time = null;
                    try {
                        time = Integer.valueOf(timeStr.trim());
                    } catch (NumberFormatException e2) {
                        logger.error(e2.getMessage());
                    }
                    if (time != null && time.intValue() < 0) {
                        // A negative setting falls back to thirty days: 30*24*60*60 = 2,592,000
                        // seconds.
                        time = 30 * 24 * 60 * 60;
                    }
                    if (time != null && time.intValue() >= 0) {
                        Calendar c = Calendar.getInstance();
                        c.add(Calendar.SECOND, -time.intValue());
                        Date cutoff = c.getTime();
                        Date applyTime = (Date) mapTask.get("APPLYER_TIME");
                        if (applyTime.before(cutoff)) {
                            root.put("Status", "FAIL");
                            root.put("StatusDes", "该任务距离初次查询时间过长，请重新发起查询任务！");
                            returnCode = "300";
                            xmlString += FreemakerUtil.printString("SECONDFail.ftl", root, "/ftl/");
                            return Tools.getReturnJsonString(returnCode, xmlString);
                        }
                    }
                }

            } catch (EmptyResultDataAccessException e) {
                logger.error("RequestID不存在");
                root.put("Status", "FAIL");
                root.put("StatusDes", "RequestID不存在!!!");
                returnCode = "399";
                loggerMessageStr = LoggerUtil.getLoggerMessage(requestFileMap);
                businessLogger.error("查询结果命令接收失败|" + loggerMessageStr);
                try {
                    xmlString += FreemakerUtil.printString("SECONDFail.ftl", root, "/ftl/");
                    return Tools.getReturnJsonString(returnCode, xmlString);
                } catch (Exception e1) {
                    logger.error(e1.getMessage());
                }
            }

            String resultloggerMessage = "";
            // TASK_STATE is compared as an int with the finished, executing and failed codes. Any
            // other state matches no branch and returns code "" with an empty body.
            if (TaskStateEnum.EXECUTEFINISH.getCode().intValue() == ((BigDecimal) mapTask.get("TASK_STATE")).intValue()) {
                root.put("Status", "SUCCESS");
                root.put("StatusDes", mapTask.get("TASK_DETAIL"));
                returnCode = "000";

                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();// 每次返回的集合
                // begin and last are 1-based ROWNUM bounds, 200 rows per package, capped at 60000
                // rows (300 packages). For example, a count of 450 gives packages 1–200, 201–400
                // and 401–450.
                int begin = 1;
                int last = 200;// 每次传200条数据


                try {

                    // The result table is named after the request type prefix, so each business
                    // type reads from its own table.
                    String countsql = "select count(*)  FROM "
                            + type + " WHERE REQUEST_ID=?";
                    int count = jdbcTemplate.queryForInt(countsql, RequestId);
                    // Zero rows still count as success, with the no-results message rendered
                    // through SECONDFail.ftl.
                    if (count == 0) {
                        root.put("Status", "SUCCESS");
                        root.put("StatusDes", "无结果集");
                        xmlString += FreemakerUtil.printString("SECONDFail.ftl", root, "/ftl/");
                        returnCode = "000";
                    } else {
                        while (count >= begin && begin < 60000) {// 最多分60000/200=300包返回
                            if (last > 60000) {
                                last = 60000;
                            }
                            // The inner query numbers this request's rows with ROWNUM up to last,
                            // and the outer query keeps those from begin on. CAPTURE_TIME is
                            // treated as milliseconds: dividing by the milliseconds in a day and
                            // adding the 1970-01-01 08:00:00 base gives a formatted CAPTURETIME.
                            String sql = "select  aa.*," +
                                    "to_char(CAPTURE_TIME / (60 * 60 * 24 * 1000) + "
                                    + "to_date('1970-01-01 08:00:00', 'YYYY-MM-DD HH24:mi:ss'),"
                                    + "'YYYY-MM-DD HH24:mi:ss') as CAPTURETIME from (" +
                                    "select a.*,Rownum m from (" +
                                    "select bb.* " +
                                    "FROM  " + type + " bb WHERE REQUEST_ID =? )a where Rownum <=" + last
                                    + ") aa where m>=" + begin;
                            list = jdbcTemplate.queryForList(sql, RequestId);
                            begin += 200;
                            last += 200;
                            root.put("fieldList", list);
                            // Computed after begin has advanced. With count 450, begin values 201,
                            // 401 and 601 give PackageNumber 0, 1 and 2.
                            root.put("PackageNumber", begin / 200 - 1);
                            root.put("OperateResult", 0);
                            if ("KHCX".equals(type.trim())) {
                                // Only the first row of the package decides OPERATOR_NET. For
                                // KHCX, 1 and 2 map to the codes shown and every other value maps
                                // to "YD". DCCX passes the number through.
                                int operatorNet = Integer.parseInt(list.get(0).get("OPERATOR_NET").toString());
                                if (operatorNet == 1) {
                                    root.put("OPERATOR_NET", "DX");
                                } else if (operatorNet == 2) {
                                    root.put("OPERATOR_NET", "LT");
                                } else {
                                    root.put("OPERATOR_NET", "YD");
                                }
                            } else if ("DCCX".equals(type.trim())) {
                                int operatorNet = Integer.parseInt(list.get(0).get("OPERATOR_NET").toString());
                                root.put("OPERATOR_NET", operatorNet);
                            }
                            // 100 means a single package. Otherwise 1 marks the first package, 0 a
                            // full middle package and 99 the last. With count 450 the signs are 1,
                            // 0, 99. With count 400, the second full package also gets 99, because
                            // begin-1 equals count.
                            if (count <= 200) {// 只有一包
                                root.put("StartOrEndSign", 100);
                            } else if (begin == 201) {
                                root.put("StartOrEndSign", 1);
                            } else if (list.size() == 200 && begin - 1 != count) {
                                root.put("StartOrEndSign", 0);
                            } else {
                                root.put("StartOrEndSign", 99);
                            }
                            // All three totals report the capped count. For example, 75000 rows
                            // are reported as 60000, matching what the packages actually carry.
                            root.put("ResultCount", count > 60000 ? 60000 : count);
                            root.put("recordCount", count > 60000 ? 60000 : count);
                            root.put("totalResults", count > 60000 ? 60000 : count);
                            root.put("CAPTURETIME", list.get(0).get("CAPTURETIME"));
                            try {
                                // Packages are joined with +=, so the reply body is all rendered
                                // packages concatenated into one string.
                                if (CITY_NAME != null && !"".equals(CITY_NAME) && "天津".equals(CITY_NAME) && "DCCX".equalsIgnoreCase(type)) {
                                    xmlString += FreemakerUtil.printString("RESULTTJ" + type + ".ftl", root, "/ftl/");
                                }else{
                                    xmlString += FreemakerUtil.printString("RESULT" + type + ".ftl", root, "/ftl/");
                                }
                                resultloggerMessage =  LoggerUtil.getLoggerMessage(requestFileMap);
                                businessLogger.info("返回结果成功|" + resultloggerMessage);

                            } catch (Exception e) {
                                logger.error(e.getMessage());
                                resultloggerMessage = LoggerUtil.getLoggerMessage(requestFileMap);
                                businessLogger.error("返回结果失败|" + resultloggerMessage);
                            }
                        }
                    }
                } catch (EmptyResultDataAccessException e) {
                    logger.error("二次请求无结果集");
                    root.put("Status", "SUCCESS");
                    root.put("StatusDes", mapTask.get("TASK_DETAIL"));
                    returnCode = "000";

                }
            } else if (TaskStateEnum.EXECUTEING.getCode().intValue() == ((BigDecimal) mapTask.get("TASK_STATE")).intValue()) {
                root.put("Status", "FAIL");
                Object detail=mapTask.get("TASK_DETAIL");
                returnCode = "292";
                resultloggerMessage =  LoggerUtil.getLoggerMessage(requestFileMap);
                businessLogger.error("返回结果失败|" + resultloggerMessage);
                root.put("StatusDes", detail != null && !"".equals(detail.toString().trim()) ?detail.toString().trim() : "任务正在处理中");
                try {
                    xmlString += FreemakerUtil.printString("SECONDFail.ftl", root, "/ftl/");
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            } else if (TaskStateEnum.FAILALL.getCode().intValue() == ((BigDecimal) mapTask.get("TASK_STATE")).intValue()) {
                root.put("Status", "FAIL");
                root.put("StatusDes", mapTask.get("TASK_DETAIL"));
                returnCode = "200";
                resultloggerMessage =  LoggerUtil.getLoggerMessage(requestFileMap);
                businessLogger.error("返回结果失败|" + resultloggerMessage);
                try {
                    xmlString += FreemakerUtil.printString("SECONDFail.ftl", root, "/ftl/");
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }
            return Tools.getReturnJsonString(returnCode, xmlString);

        } else {

            // A null or non-matching ID is answered with 399. The null is still placed in the
            // template model.
            root.put("requestID", RequestId);
            root.put("Status", "FAIL");
            root.put("StatusDes", "RequestID不合法!!!");
            returnCode = "399";
            loggerMessageStr = LoggerUtil.getLoggerMessage(requestFileMap);
            businessLogger.error("查询结果命令接收失败|" + loggerMessageStr);
            try {
                xmlString = FreemakerUtil.printString("SECONDFail.ftl", root, "/ftl/");
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
        return Tools.getReturnJsonString(returnCode, xmlString);
    }

    /**
     * Follows the same lookup, age check and paging as handleSecondRequestMsg, but returns each
     * rendered package as a separate list element with no JSON wrapper and no business log.
     * Results always use the RESULTTJ<type>.ftl template.
     */
    public List<String> handleResponseMsg(String RequestId){
        //生成返回结果



        Map<String, Object> root = new HashMap<>();
        String xmlString = "";
        String returnCode = "";

        List<String> listData = new ArrayList<>();


        if (RequestId != null && RequestId.matches(requestIDRegex)) {

            String type = RequestId.split("_")[0];

            root.put("requestID", RequestId);
            JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");
            Map<String, Object> mapTask = new HashMap<String, Object>();
            try {
                mapTask = jdbcTemplate.queryForMap("select TASK_STATE,TASK_DETAIL ,APPLYER_TIME FROM TASKES where REQUEST_ID=?", RequestId);

                HashMap<String, String> cof = null;
                try {
                    cof = PropertiesUtils.readProperties("commons.properties");
                } catch (IOException e1) {
                    logger.error(e1.getMessage());
                }
                // The same historytime rule applies: seconds, negative means thirty days, blank or
                // non-numeric disables the check.
                String timeStr = cof.get("historytime");
                if (timeStr != null && !"".equals(timeStr.trim())) {
                    Integer time = null;
                    try {
                        time = Integer.valueOf(timeStr.trim());
                    } catch (NumberFormatException e2) {
                        logger.error(e2.getMessage());
                    }
                    if (time != null && time.intValue() < 0) {
                        time = 30 * 24 * 60 * 60;
                    }
                    if (time != null && time.intValue() >= 0) {
                        Calendar c = Calendar.getInstance();
                        c.add(Calendar.SECOND, -time.intValue());
                        Date cutoff = c.getTime();
                        Date applyTime = (Date) mapTask.get("APPLYER_TIME");
                        if (applyTime.before(cutoff)) {
                            root.put("Status", "FAIL");
                            root.put("StatusDes", "该任务距离初次查询时间过长，请重新发起查询任务！");
                            returnCode = "300";
                            xmlString = FreemakerUtil.printString("SECONDFail.ftl", root, "/ftl/");
                            listData.add(xmlString);
                            return listData;
                        }
                    }
                }

            } catch (EmptyResultDataAccessException e) {
                logger.error("RequestID不存在");
                root.put("Status", "FAIL");
                root.put("StatusDes", "RequestID不存在!!!");
                returnCode = "399";
                try {
                    xmlString = FreemakerUtil.printString("SECONDFail.ftl", root, "/ftl/");
                    listData.add(xmlString);
                    return listData;
                } catch (Exception e1) {
                    logger.error(e1.getMessage());
                }
            }

            if (TaskStateEnum.EXECUTEFINISH.getCode().intValue() == ((BigDecimal) mapTask.get("TASK_STATE")).intValue()) {
                root.put("Status", "SUCCESS");
                root.put("StatusDes", mapTask.get("TASK_DETAIL"));
                returnCode = "000";

                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();// 每次返回的集合
                int begin = 1;
                int last = 200;// 每次传200条数据

                try {

                    String countsql = "select count(*)  FROM " + type + " where REQUEST_ID = ?";
                    int count = jdbcTemplate.queryForInt(countsql, RequestId);
                    // With zero rows the no-results XML is added, and the loop below does not run
                    // because begin (1) is greater than count (0).
                    if (count == 0) {
                        root.put("Status", "SUCCESS");
                        root.put("StatusDes", "无结果集");
                        xmlString = FreemakerUtil.printString("SECONDFail.ftl", root, "/ftl/");
                        listData.add(xmlString);
                        returnCode = "000";

                    }
                    while (count >= begin && begin < 60000) {// 最多分60000/200=300包返回
                        if (last > 60000) {
                            last = 60000;
                        }
                        String sql = "select  aa.*," +
                                "to_char(CAPTURE_TIME / (60 * 60 * 24 * 1000) + "
                                + "to_date('1970-01-01 08:00:00', 'YYYY-MM-DD HH24:mi:ss'),"
                                + "'YYYY-MM-DD HH24:mi:ss') as CAPTURETIME from (" +
                                "select a.*,Rownum m from (" +
                                "select bb.* " +
                                "FROM  " + type + " bb WHERE REQUEST_ID =? )a where Rownum <=" + last
                                + ") aa where m>=" + begin;
                        list = jdbcTemplate.queryForList(sql, RequestId);
                        begin += 200;
                        last += 200;
                        root.put("fieldList", list);
                        root.put("PackageNumber", begin / 200 - 1);
                        root.put("OperateResult", 0);
                        if ("KHCX".equals(type.trim())) {
                            int operatorNet = Integer.parseInt(list.get(0).get("OPERATOR_NET").toString());
                            if (operatorNet == 1) {
                                root.put("OPERATOR_NET", "DX");
                            } else if (operatorNet == 2) {
                                root.put("OPERATOR_NET", "LT");
                            } else {
                                root.put("OPERATOR_NET", "YD");
                            }
                        } else if ("DCCX".equals(type.trim())) {
                            int operatorNet = Integer.parseInt(list.get(0).get("OPERATOR_NET").toString());
                            root.put("OPERATOR_NET", operatorNet);
                        }
                        if (count <= 200) {// 只有一包
                            root.put("StartOrEndSign", 100);
                        } else if (begin == 201) {
                            root.put("StartOrEndSign", 1);
                        } else if (list.size() == 200 && begin - 1 != count) {
                            root.put("StartOrEndSign", 0);
                        } else {
                            root.put("StartOrEndSign", 99);
                        }
                        root.put("ResultCount", count > 60000 ? 60000 : count);
                        root.put("recordCount", count > 60000 ? 60000 : count);
                        root.put("totalResults", count > 60000 ? 60000 : count);
                        root.put("CAPTURETIME", list.get(0).get("CAPTURETIME"));
                        try {
                            // Unlike handleSecondRequestMsg, the city-specific template is used
                            // for every type, not only for DCCX in that city.
                            xmlString = FreemakerUtil.printString("RESULTTJ" + type + ".ftl", root, "/ftl/");
                            listData.add(xmlString);
                        } catch (Exception e) {
                            logger.error(e.getMessage());
                        }
                    }
                } catch (EmptyResultDataAccessException e) {
                    logger.error("二次请求无结果集");
                    root.put("Status", "SUCCESS");
                    root.put("StatusDes", mapTask.get("TASK_DETAIL"));
                    returnCode = "000";
                    // With no result from the count query, this method still adds a rendered
                    // SUCCESS message, so the list is not left empty.
                    try {
                        xmlString = FreemakerUtil.printString("SECONDFail.ftl", root, "/ftl/");
                        listData.add(xmlString);
                    } catch (Exception e1) {
                        logger.error(e1.getMessage());
                    }

                }
            } else if (TaskStateEnum.EXECUTEING.getCode().intValue() == ((BigDecimal) mapTask.get("TASK_STATE")).intValue()) {
                root.put("Status", "FAIL");
                Object detail=mapTask.get("TASK_DETAIL");
                returnCode = "292";

                root.put("StatusDes", detail != null && !"".equals(detail.toString().trim()) ?detail.toString().trim() : "任务正在处理中");
                try {
                    xmlString = FreemakerUtil.printString("SECONDFail.ftl", root, "/ftl/");
                    listData.add(xmlString);
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            } else if (TaskStateEnum.FAILALL.getCode().intValue() == ((BigDecimal) mapTask.get("TASK_STATE")).intValue()) {
                root.put("Status", "FAIL");
                root.put("StatusDes", mapTask.get("TASK_DETAIL"));
                returnCode = "200";
                try {
                    xmlString = FreemakerUtil.printString("SECONDFail.ftl", root, "/ftl/");
                    listData.add(xmlString);
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }
            return listData;

        } else {

            root.put("requestID", RequestId);
            root.put("Status", "FAIL");
            root.put("StatusDes", "RequestID不合法!!!");
            returnCode = "399";
            try {
                xmlString = FreemakerUtil.printString("SECONDFail.ftl", root, "/ftl/");
                listData.add(xmlString);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
        return listData;
    }

    /**
     * A health probe. Only empty sender or service IDs are refused, as plain text. TestCode "0"
     * returns the current time and state "01". TestCode "1" returns call statistics from querylog.
     * Any other code returns a plain error message.
     */
    public String ServiceTest(String senderID, String serviceID, String TestCode, String TestParameter) {
        String xmlString = "";
        if (senderID == null || "".equals(senderID)){
            logger.error("接入应用ID不能为空！") ;
            xmlString = "接入应用ID不能为空！";
            return xmlString;
        }
        if(serviceID == null || "".equals(serviceID)){
            logger.error("共享服务资源ID不能为空！");
            xmlString = "共享服务资源ID不能为空！";
            return xmlString;
        }
        Map<String, Object> root = new HashMap<>();
        if("0".equals(TestCode) ){
            // Gives a 14-digit timestamp, year through seconds, as CurrentTime.
            SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
            System.out.println(sf.format(new Date()));
            root.put("CurrentTime",sf.format(new Date()));
            root.put("ServiceState","01");

            xmlString += FreemakerUtil.printString("RESULTTEST0.ftl", root, "/ftl/");
            logger.info("操作成功！"+ xmlString);
        }else if("1".equals(TestCode)){
            JdbcTemplate jdbcTemplate = (JdbcTemplate) UtilBean.getBean("jdbcTemplate");
            String countSql = "select count(*) from querylog";

            // Counts calls per hour over the last day and takes the largest hourly count. With no
            // rows in that day, MAX yields null, and unboxing it into int throws inside the try.
            String maxSql = "select max(count(*))  from querylog where QUERYTIME >= sysdate-1 group by to_char (QUERYTIME,'yyyyMMDDhh24')";
            // The average is the last day's total divided by 24 and rounded. For example, 100
            // calls give round(100/24) = 4.
            String avgSql = "select round(count(*)/24) from querylog t where QUERYTIME >= sysdate-1 ";
            int TotalCallsNum = 0;
            int ConMaxCallsNum = 0;
            int ConAvgCallsNum = 0;
            try {
                TotalCallsNum = jdbcTemplate.queryForObject(countSql, Integer.class);
                ConMaxCallsNum = jdbcTemplate.queryForObject(maxSql, Integer.class);
                ConAvgCallsNum = jdbcTemplate.queryForObject(avgSql, Integer.class);
                // State "01" is set only when all three queries succeed. Any failure gives "03",
                // with the counts left at 0 or at the last value read.
                root.put("ServiceState","01");
            }catch (Exception e){
                logger.error("测试结果异常："+e.getMessage());
                root.put("ServiceState","03");
            }
            // The reported start time is taken from the serviceStartTime property, not measured by
            // the running service.
            String StartTime = PropertiesUtils.getProperty("serviceStartTime");
            root.put("StartTime",StartTime);
            root.put("ConMaxCallsNum",ConMaxCallsNum);
            root.put("ConAvgCallsNum",ConAvgCallsNum);
            root.put("TotalCallsNum",TotalCallsNum);
            xmlString += FreemakerUtil.printString("RESULTTEST1.ftl", root, "/ftl/");

            if("01".equals(root.get("ServiceState"))){
                logger.info("操作成功！"+ xmlString);
            }

        }else{
            xmlString = "TestCode只能为0或者1";
            logger.error("当前TestCode为：" + TestCode + " 错误原因为："+xmlString);
        }

        return xmlString;
    }

}
