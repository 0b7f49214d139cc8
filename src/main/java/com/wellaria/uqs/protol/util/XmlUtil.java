/*
 * Turns XML text into nested HashMaps with JDOM. OpenDocumentFromString parses the text, Dom2Map
 * converts the document, and getMapValueByKey searches the result depth-first for a key.
 */
package com.wellaria.uqs.protol.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class XmlUtil {

    /**
     * The parsed document, or null when the text is not XML.
     */
    public static Document OpenDocumentFromString(String xml) {
        try {
            // Any parse failure yields null instead of an exception.
            return new SAXBuilder().build(new StringReader(xml));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The root's children as a map: an element with children becomes a HashMap, repeated siblings
     * an ArrayList of them, a leaf its trimmed text.
     */
    public static HashMap<String, Object> Dom2Map(Document doc) {
        return element2Map(doc.getRootElement());
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> element2Map(Element element) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (Element child : element.getChildren()) {
            // <r><a>1</a><a>2</a><b><c>x</c></b></r> gives {a=[1, 2], b={c=x}}; attributes and the
            // text of elements with children are dropped. A key's value type depends on how many
            // same-named siblings there were, so callers must handle a map or string as well as a
            // list.
            Object value = child.getChildren().isEmpty() ? child.getTextTrim() : element2Map(child);
            Object existing = map.get(child.getName());
            // Values are never null, as getTextTrim gives "" for an empty leaf, so null here means
            // the name is new.
            if (existing == null) {
                map.put(child.getName(), value);
            } else if (existing instanceof ArrayList) {
                ((ArrayList<Object>) existing).add(value);
            } else {
                ArrayList<Object> siblings = new ArrayList<Object>();
                siblings.add(existing);
                siblings.add(value);
                map.put(child.getName(), siblings);
            }
        }
        return map;
    }

    /**
     * The value under key at any depth of a Dom2Map map (its own keys first), or null.
     */
    public static Object getMapValueByKey(Object map, String key) {
        if (map instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) map;
            if (m.containsKey(key)) {
                return m.get(key);
            }
            // The map's values are searched only when the key is not one of its own keys, and in
            // HashMap order. When a key sits in two branches, which one is found is not fixed.
            return getMapValueByKey(new ArrayList<Object>(m.values()), key);
        }
        if (map instanceof List) {
            for (Object item : (List<?>) map) {
                Object value = getMapValueByKey(item, key);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }
}
