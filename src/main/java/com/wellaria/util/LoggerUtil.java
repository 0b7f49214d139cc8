/*
 * Builds pipe-separated log lines that describe received query requests. getMsgString loads a
 * stored request by its id, parses its PARAM text into a map and passes it to getLoggerMessage.
 * getLoggerMessage resolves operator and department names through the shared static DAO, picks
 * condition values according to the query type, and hands the collected map to getLogMsg for
 * formatting. getLoggerMsg formats any list in the same way, prefixed with the current time.
 */
package com.wellaria.util;

import com.wellaria.ups.dao.impl.KXRequestInfoDaoImpl;
import com.wellaria.ups.enums.TaskType;
import com.wellaria.uqs.protol.util.XmlUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoggerUtil {
    /**
     * One DAO instance is shared by all the static methods for lookups by operator id, department
     * id and request id.
     */
    private static KXRequestInfoDaoImpl requestInfoDao = new KXRequestInfoDaoImpl();

    /**
     * 获取接收到的请求日志信息
     */

    public static String getLoggerMessage(Map<String, Object> requestFileMap) {
        HashMap<String, Object> loggerMap = new HashMap<String, Object>();
        String timeStr = DateUtil.formatTime(Calendar.getInstance().getTime());
        loggerMap.put("timeStr", timeStr);
        // The query type is the part of RequestID before the first underscore, so "ABC_001" gives
        // "ABC". It decides which condition fields are logged below.
        String queryType = ((String) XmlUtil.getMapValueByKey(requestFileMap, "RequestID")).split("_")[0];
        String requestId =  (String) XmlUtil.getMapValueByKey(requestFileMap, "RequestID");
        String operateManId = (String) XmlUtil.getMapValueByKey(requestFileMap, "OperateMan");
        // Null lookup results are stored as empty strings so that getLogMsg leaves them out.
        String operateManName = requestInfoDao.getMsgByOperatorId(operateManId);          
        loggerMap.put("requestId", requestId == null ? "" : requestId);
        loggerMap.put("operateManName", operateManName == null ? "" : operateManName);
        
        String deptId = (String) XmlUtil.getMapValueByKey(requestFileMap, "DeptID");
        String deptName = requestInfoDao.getMsgByDeptId(deptId);
        loggerMap.put("dName", deptName == null ? "" : deptName);
        List<HashMap<String, Object>> list = null;
        Object obj = XmlUtil.getMapValueByKey(requestFileMap, "FieldCondition");
        if (obj != null) {
            // FieldCondition holds either one condition map or a list of them, and a single map is
            // wrapped so the loop handles both cases.
            if (obj instanceof java.util.HashMap) {
                list = new ArrayList<HashMap<String, Object>>();
                list.add((HashMap) obj);
            } else {
                list = obj == null ? new ArrayList<HashMap<String, Object>>() : (ArrayList<HashMap<String, Object>>) obj;
            }
            // If two conditions share a LeftValue, the later RightValue overwrites the earlier one
            // in loggerMap.
            for (HashMap<String, Object> hashMap : list) {
                // Every condition needs a LeftValue, which is trimmed before comparison.
                // RightValue is read only when the name matches.
                String leftValue = hashMap.get("LeftValue").toString();
                //呼叫详单
                if (queryType.equals(TaskType.DCCX.getEname())) {
                    if (leftValue != null && "OTHER_NUM".equals(leftValue.trim())) {
                        loggerMap.put("otherNum", hashMap.get("RightValue").toString());
                    } else if (leftValue != null && "CHARGE_NUM".equals(leftValue.trim())) {
                        loggerMap.put("CHARGE_NUM", hashMap.get("RightValue").toString());
                    }
                }
                //机定查询
                else if (queryType.equals(TaskType.JDCX.getEname())) {
                    if(leftValue != null && "PHONE_NUM".equals(leftValue.trim())){
                        loggerMap.put("phoneNum", hashMap.get("RightValue").toString());
                    }
                    else if(leftValue != null && "ORDERID".equals(leftValue.trim())){
                        loggerMap.put("orderId", hashMap.get("RightValue").toString());
                    }
                    
                }
                //实名、人身查询
                else {
                    // Any query type other than the two above logs the phone number and the idCard
                    // value.
                    if(leftValue != null && "PHONE_NUM".equals(leftValue.trim())){
                        loggerMap.put("phoneNum", hashMap.get("RightValue").toString());
                    }
                    else if(leftValue != null && "idCard".equals(leftValue.trim())){
                        loggerMap.put("idCard", hashMap.get("RightValue").toString());
                    }
                }
                
            }
        }
        return getLogMsg(loggerMap);
    }    
    
    /**
     * Appends the fields in a fixed order, each followed by "|". The keys timeStr, requestId,
     * operateManName and dName must be present and non-null because equals is called on them. The
     * other keys are skipped when absent.
     */
    public static String getLogMsg(Map<String, Object> loggerMap){
        StringBuffer loggerMessage = new StringBuffer("");
        if (!loggerMap.get("timeStr").equals("")) {
            loggerMessage.append(loggerMap.get("timeStr")).append("|");
        }
        if (!loggerMap.get("requestId").equals("")) {
            loggerMessage.append(loggerMap.get("requestId")).append("|");
        }
        if (!loggerMap.get("operateManName").equals("")) {
            loggerMessage.append(loggerMap.get("operateManName")).append("|");
        }
        
        if (loggerMap.get("loginName") != null && !loggerMap.get("loginName").equals("")) {
            loggerMessage.append(loggerMap.get("loginName")).append("|");
        }
        
        if (!loggerMap.get("dName").equals("")) {
            loggerMessage.append(loggerMap.get("dName")).append("|");
        }
        if (loggerMap.get("CHARGE_NUM") != null) {
            loggerMessage.append(loggerMap.get("CHARGE_NUM")).append("|");
        }
        if (loggerMap.get("otherNum") != null) {
            loggerMessage.append(loggerMap.get("otherNum")).append("|");
        }
        if (loggerMap.get("phoneNum") != null) {
            loggerMessage.append(loggerMap.get("phoneNum")).append("|");
        }
        if (loggerMap.get("orderId") != null) {
            loggerMessage.append(loggerMap.get("orderId")).append("|");
        }
        if(loggerMap.get("idCard")!= null){
            loggerMessage.append(loggerMap.get("idCard")).append("|");
        }
        // Drops the trailing separator, so "T|R|" becomes "T|R".
        loggerMessage.deleteCharAt(loggerMessage.length() - 1);
        return loggerMessage.toString();
    }

    /**
     * 根据RequestId获取数据库当前记录,并返回需要写入的字符串
     */
    public static String getMsgString(String requestId) {
        // The request record is fetched by its id. Its PARAM entry holds the request document that
        // is parsed into the map getLoggerMessage reads.
        HashMap<String, Object> taskMaps = (HashMap<String, Object>) requestInfoDao.getMsgByRequestID(requestId);
        String docString = (String) taskMaps.get("PARAM");
        Map<String, Object> requestFileMap = XmlUtil.Dom2Map(XmlUtil.OpenDocumentFromString(docString));
        return getLoggerMessage(requestFileMap);
    }
    public static String getLoggerMsg(List<Object> list){
        StringBuffer loggerMessage = new StringBuffer("");
        String timeStr = DateUtil.formatTime(Calendar.getInstance().getTime());
        // The timestamp is inserted at index 0 of the caller's own list, so the list must be
        // modifiable and the caller sees the change.
        list.add(0, timeStr);
        for(int i=0;i<list.size();i++){
            // Null and empty entries are skipped, so they leave no empty slot between separators.
            if (list.get(i) != null && !list.get(i).equals("")) {
                loggerMessage.append(list.get(i)).append("|");
            }
        }
        loggerMessage.deleteCharAt(loggerMessage.length() - 1);
        return loggerMessage.toString();
    }
}
