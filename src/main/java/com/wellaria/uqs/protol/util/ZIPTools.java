/*
 * Reads each XML file of a zip through one ZipInputStream into a map from bare file name to its
 * Dom2Map map. Errors are logged rather than thrown.
 */
package com.wellaria.uqs.protol.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Reads the files of a result zip: file name to its Dom2Map map. A file that is not well-formed
 * XML maps to an empty map, so that the caller's checks of names and contents reject it.
 */
public class ZIPTools {

    private static final Logger logger = Logger.getLogger(ZIPTools.class);

    public static HashMap<String, Object> ziptomap(File zipFile) {
        try {
            // A missing or unreadable file gives an empty map, and the overload's
            // try-with-resources closes the stream.
            return ziptomap(new FileInputStream(zipFile));
        } catch (IOException e) {
            logger.error("读取zip文件" + zipFile + "失败: " + e.getMessage());
            return new HashMap<String, Object>();
        }
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static HashMap<String, Object> ziptomap(InputStream inputStream) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        try (ZipInputStream zip = new ZipInputStream(inputStream)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // The folder part is cut off, so "a/Result_1.xml" becomes "Result_1.xml". Two
                // entries with the same name in different folders keep only the later one.
                String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
                if (entry.isDirectory()) {
                    continue;
                }
                // Each build reads only up to the end of the current entry, because ZipInputStream
                // reports end of data there.
                try {
                    // the parser closes its input: keep the zip stream open for the next entry
                    Document doc = new SAXBuilder().build(new FilterInputStream(zip) {
                        @Override
                        public void close() {
                        }
                    });
                    result.put(name, XmlUtil.Dom2Map(doc));
                } catch (JDOMException | IOException e) {
                    logger.error("zip中的" + name + "不是有效的xml: " + e.getMessage());
                    result.put(name, new HashMap<String, Object>());
                }
            }
        } catch (IOException e) {
            // A broken zip keeps the files that were read before the failure.
            logger.error("读取zip失败: " + e.getMessage());
        }
        return result;
    }
}
