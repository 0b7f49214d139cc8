/*
 * Checks a parsed request map against checkmap.properties in two passes, and both passes reread
 * the file on each call. checkKeyFull requires every key listed for the business type to have at
 * least one value. checkMap matches every present value against its "rule." pattern. Both find
 * values through values(), which looks at same-named elements at any depth and at FieldCondition
 * LeftValue/RightValue pairs. Each pass returns "success" or a reply with code "399".
 */
package com.wellaria.uqs.protol.util;

import com.wellaria.util.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks a request map against checkmap.properties: "<type>" lists the keys a request of that
 * business type must hold (element names, or LeftValues of its FieldConditions), and
 * "rule.<key>" the pattern that each value of that key must match.
 */
public class CheckMapUtil {

    private static final String SETTINGS = "checkmap.properties";

    /**
     * "success", or the JSON reply naming the first missing key.
     */
    public static String checkKeyFull(Map<String, Object> map, String businessType) {
        String keys = settings().get(businessType);
        if (keys == null) {
            return Tools.getReturnJsonString("399", "不支持的业务类型" + businessType + "!");
        }
        // The list is comma-separated and each key is trimmed, so "A, B" checks "A" and "B".
        for (String key : keys.split(",")) {
            if (values(map, key.trim()).isEmpty()) {
                return Tools.getReturnJsonString("399", "请求缺少" + key.trim() + "!");
            }
        }
        return "success";
    }

    /**
     * "success", or the JSON reply naming the first value of the request that breaks its key's
     * rule, whether or not the type's key list names that key.
     */
    public static String checkMap(Map<String, Object> map, String businessType) {
        HashMap<String, String> settings = settings();
        if (settings.get(businessType) == null) {
            return Tools.getReturnJsonString("399", "不支持的业务类型" + businessType + "!");
        }
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            if (!setting.getKey().startsWith("rule.")) {
                continue;
            }
            String key = setting.getKey().substring("rule.".length());
            for (Object value : values(map, key)) {
                // matches needs the whole value to fit the pattern. A value that is not a String,
                // such as a nested element map or an absent RightValue, also fails.
                if (!(value instanceof String && ((String) value).matches(setting.getValue()))) {
                    return Tools.getReturnJsonString("399", key + "格式不正确!");
                }
            }
        }
        return "success";
    }

    /**
     * The element's value under key, or the RightValues of the FieldConditions whose LeftValue is
     * key.
     */
    private static List<Object> values(Map<String, Object> map, String key) {
        List<Object> values = new ArrayList<Object>();
        Object element = XmlUtil.getMapValueByKey(map, key);
        if (element != null) {
            values.add(element);
        }
        // Dom2Map gives one FieldCondition as a map and several as a list. Wrapping the single
        // one, or null when there is none, lets one loop serve all cases; the instanceof test
        // skips the null.
        Object conditions = XmlUtil.getMapValueByKey(map, "FieldCondition");
        List<?> list = conditions instanceof List ? (List<?>) conditions : Collections.singletonList(conditions);
        for (Object condition : list) {
            // A condition without LeftValue turns into "null" through String.valueOf, so it
            // matches no ordinary key.
            if (condition instanceof Map && key.equals(String.valueOf(((Map<?, ?>) condition).get("LeftValue")).trim())) {
                values.add(((Map<?, ?>) condition).get("RightValue"));
            }
        }
        return values;
    }

    private static HashMap<String, String> settings() {
        try {
            return PropertiesUtils.readProperties(SETTINGS);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
