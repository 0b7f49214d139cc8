/*
 * Starts one shared Spring context for every test class and gives static helpers around it.
 * clear() empties the job tables, deletes the settings override file and removes the target/uqs
 * tree. settings() writes an override file, request/getResult/result/record build XML strings, and
 * zip() packs them into result archives. Tests call context() before clear(), because clear()
 * reaches the database through the context's JdbcTemplate.
 */
package com.wellaria;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * The service as the web application builds it (applicationContext.xml on the stand-in
 * database), with helpers to empty the tables, change settings and build requests.
 */
public class Service {

    /**
     * Passed as the user array to every RequestHandle call; GetResultTest shows that a one-element
     * array is refused.
     */
    public static final String[] END_USER = {"张三", "11010119900101123X", "某市公安局", "C0001"};
    /**
     * START_TIME holds a start and an end joined by a comma. QueryTest expects TASK_OBJECT
     * "13800000001,13900000002" (CHARGE_NUM then OTHER_NUM) and END_TIME 2016-12-02 12:30:00,
     * which is the second half of the range.
     */
    public static final String DCCX_CONDITIONS = "<FieldCondition><LeftValue>START_TIME</LeftValue>"
            + "<RightValue>2016-12-01 00:00:00,2016-12-02 12:30:00</RightValue></FieldCondition>"
            + "<FieldCondition><LeftValue>CHARGE_NUM</LeftValue><RightValue>13800000001</RightValue></FieldCondition>"
            + "<FieldCondition><LeftValue>OTHER_NUM</LeftValue><RightValue>13900000002</RightValue></FieldCondition>";

    /**
     * Only deleting this file undoes settings(); clear() does that before every test.
     */
    private static final File SETTINGS = new File("target/test-classes/FileServiceConstant.properties");
    /**
     * Static, so every test class in the same JVM shares one context and one database; access goes
     * through the synchronized context().
     */
    private static ClassPathXmlApplicationContext context;

    /** Starts the context once; its scheduler is stopped so that only the tests run the jobs. */
    public static synchronized ClassPathXmlApplicationContext context() {
        if (context == null) {
            context = new ClassPathXmlApplicationContext("applicationContext.xml");
            context.getBean("scheduler", ThreadPoolTaskScheduler.class).shutdown();
        }
        return context;
    }

    public static JdbcTemplate jdbc() {
        // The bean is looked up on each call, and the first call starts the context.
        return context().getBean("jdbcTemplate", JdbcTemplate.class);
    }

    /** Empties the tables that the jobs write. */
    public static void clear() throws IOException {
        // Each table gets an unconditional DELETE. A table that the jobs start writing must be
        // added here, or its rows carry over between tests.
        for (String table : new String[]{"DOCUMENT", "TASKES", "ERRORTASKES", "QUERYLOG", "IMEILOST", "DCCX", "KHCX", "JDCX"}) {
            jdbc().update("DELETE FROM " + table);
        }
        // deleteIfExists lets clear() run when no override was ever written.
        Files.deleteIfExists(SETTINGS.toPath());
        // target/uqs holds the request, response, response-back, response-error and hand folders
        // that the tests read and write.
        deleteTree(new File("target/uqs"));
    }

    /** The service settings with these entries changed, until the next clear(). */
    public static void settings(Map<String, String> changed) throws IOException {
        // Starts from the full default properties text and appends the changed keys after it
        // rather than editing lines in place. A key given twice keeps the later value when it is
        // read by java.util.Properties.
        StringBuilder text = new StringBuilder(new String(
                Files.readAllBytes(Paths.get("src/main/resources/FileServiceConstant.properties")), StandardCharsets.UTF_8));
        for (Map.Entry<String, String> entry : changed.entrySet()) {
            text.append('\n').append(entry.getKey()).append('=').append(entry.getValue().replace("\\", "\\\\"));
        }
        // Overwrites the file, so each call replaces the previous overrides instead of adding to
        // them.
        Files.write(SETTINGS.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The ID and conditions are inserted without escaping; QueryTest compares the written request
     * file byte for byte with this string.
     */
    public static String request(String requestID, String conditions) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><QueryRequest><RequestID>" + requestID + "</RequestID>"
                + "<OperateMan>u001</OperateMan><DeptID>d01</DeptID><CaseResume>电诈案</CaseResume>"
                + "<Conditions>" + conditions + "</Conditions></QueryRequest>";
    }

    /**
     * Has no XML declaration and carries an empty GetResult element instead of Conditions.
     */
    public static String getResult(String requestID) {
        return "<QueryRequest><RequestID>" + requestID + "</RequestID><GetResult/></QueryRequest>";
    }

    /**
     * StatusDes is chosen from the status: SUCCESS gives 查询成功, and anything else gives 运营商无此号码,
     * which ResponseHandleTest expects to find as the task's TASK_DETAIL after a FAIL result.
     */
    public static String result(String requestID, String status, String records) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Result><Status>" + status + "</Status><StatusDes>"
                + (status.equals("SUCCESS") ? "查询成功" : "运营商无此号码") + "</StatusDes><requestID>" + requestID
                + "</requestID><sp>yd</sp><PrivoderCode>10086</PrivoderCode><Records>" + records + "</Records></Result>";
    }

    /**
     * Only the other number and the begin time vary; the charge number, call type and duration are
     * fixed.
     */
    public static String record(String otherNum, String beginTime) {
        return "<Record><ChargeNum>13800000001</ChargeNum><OtherNum>" + otherNum + "</OtherNum><CallType>1</CallType>"
                + "<BeginTime>" + beginTime + "</BeginTime><Duration>60</Duration></Record>";
    }

    /** A zip of the given entries (name, text, name, text, ...). */
    public static File zip(File dir, String zipName, String... entries) throws IOException {
        // Creates missing parent folders. With no entries the result is an empty zip, and an odd
        // count fails on the missing text of the last name.
        dir.mkdirs();
        File zip = new File(dir, zipName);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                // No closeEntry is needed, since putNextEntry and close end the current entry.
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    /**
     * listFiles returns null for plain files and missing paths, so the recursion stops at files
     * and a missing root is ignored; failed deletes are not reported.
     */
    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
