/*
 * Wraps a return code and a result string into a JSON object under the keys returnCode and
 * returnStr.
 */
package com.wellaria.util;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;

public class Tools {
    /**
     * 返回字符串结果
     */
    public static String getReturnJsonString(String returnCode,String resultString){
        HashMap<Object, Object> returnMap = new HashMap<Object, Object>();
        returnMap.put("returnCode", returnCode);
        returnMap.put("returnStr", resultString);
        return JSON.toJSONString(returnMap);
    }
}
