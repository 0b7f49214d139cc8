/*
 * Reads column-mapping XML into a list of field maps, one Dom2Map map per field.
 */
package com.wellaria.uqs.protol.util;

import com.wellaria.spyware.framework.util.UtilIO;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Column-mapping files: a root element holding one field element per column, each with the
 * children column (the table column), target (the key in the request or result) and type (a Java
 * class name).
 */
public class Tools {

    /**
     * The fields of the mapping file on the classpath, in file order.
     */
    public static ArrayList<HashMap<String, Object>> readConfig(String file) {
        return readConfigXml(UtilIO.in2Str(Tools.class.getResourceAsStream("/" + file)));
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<HashMap<String, Object>> readConfigXml(String xml) {
        Object fields = XmlUtil.Dom2Map(XmlUtil.OpenDocumentFromString(xml)).get("field");
        ArrayList<HashMap<String, Object>> config = new ArrayList<HashMap<String, Object>>();
        // Dom2Map gives one field element as a HashMap and several as an ArrayList, and both
        // become a list. A file without field elements gives an empty list.
        if (fields instanceof HashMap) {
            config.add((HashMap<String, Object>) fields);
        } else if (fields != null) {
            config.addAll((ArrayList<HashMap<String, Object>>) fields);
        }
        return config;
    }
}
