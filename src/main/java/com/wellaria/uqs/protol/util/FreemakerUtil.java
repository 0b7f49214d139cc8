/*
 * Renders a FreeMarker template from a classpath folder into a string. One Configuration is kept
 * per folder, so later calls reuse it and its template cache.
 */
package com.wellaria.uqs.protol.util;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import freemarker.core.XMLOutputFormat;
import freemarker.template.Configuration;
import freemarker.template.TemplateException;

/**
 * Renders the FreeMarker templates of a classpath folder (such as /ftl/). Values are escaped
 * for XML; numbers are written plain, dates as yyyy-MM-dd HH:mm:ss.
 */
public class FreemakerUtil {

    private static final Map<String, Configuration> CONFIGURATIONS = new ConcurrentHashMap<String, Configuration>();

    public static String printString(String template, Object model, String folder) {
        Configuration configuration = CONFIGURATIONS.get(folder);
        if (configuration == null) {
            // Template loading is bound to one folder, hence one Configuration per folder;
            // templates are read as UTF-8.
            configuration = new Configuration(Configuration.VERSION_2_3_32);
            configuration.setClassForTemplateLoading(FreemakerUtil.class, folder);
            configuration.setDefaultEncoding("UTF-8");
            configuration.setOutputFormat(XMLOutputFormat.INSTANCE);
            // The "computer" format writes 12345 rather than 12,345.
            configuration.setNumberFormat("computer");
            configuration.setDateTimeFormat("yyyy-MM-dd HH:mm:ss");
            CONFIGURATIONS.put(folder, configuration);
        }
        try {
            StringWriter out = new StringWriter();
            configuration.getTemplate(template).process(model, out);
            return out.toString();
        } catch (IOException | TemplateException e) {
            // Template and I/O errors are rethrown unchecked, with the template name in the
            // message.
            throw new IllegalStateException("模板" + template + "生成失败: " + e.getMessage(), e);
        }
    }
}
