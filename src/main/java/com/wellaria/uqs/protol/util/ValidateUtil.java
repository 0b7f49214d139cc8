/*
 * Checks one field value and returns the first failure message.
 */
package com.wellaria.uqs.protol.util;

public class ValidateUtil {

    /**
     * "" when the value is valid, else the message. maxLength -1 and regex "" skip those checks.
     */
    public static String fieldValidate(String name, String value, int maxLength, String regex) {
        // Checks run in this order: empty, then length, then pattern. For example,
        // fieldValidate("号码","123456",5,"") returns "号码长度不能超过5!". matches needs the whole value to
        // fit the pattern.
        if (value == null || "".equals(value)) {
            return name + "不能为空!";
        }
        if (maxLength != -1 && value.length() > maxLength) {
            return name + "长度不能超过" + maxLength + "!";
        }
        if (!"".equals(regex) && !value.matches(regex)) {
            return name + "不正确!";
        }
        return "";
    }
}
