/*
 * Drives the response import through the context's responseHandle bean. setUp files
 * DCCX_201612150001 so a task exists for ID. Each test writes zips into target/uqs/response, or
 * into a hand folder for the two-argument import, and runs the scan. It then checks TASKES, the
 * result tables and where the zip went: response-back/yyyy/MM/dd after success,
 * response-error/yyyy/MM/dd after a refusal.
 */
package com.wellaria.service.result.impl;

import static com.wellaria.Service.DCCX_CONDITIONS;
import static com.wellaria.Service.END_USER;
import static com.wellaria.Service.jdbc;
import static com.wellaria.Service.record;
import static com.wellaria.Service.request;
import static com.wellaria.Service.result;
import static com.wellaria.Service.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellaria.Service;
import com.wellaria.service.query.impl.RequestHandle;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class ResponseHandleTest {

    static final String ID = "DCCX_201612150001";
    static final File RESPONSE = new File("target/uqs/response");
    /**
     * Formatted once at class load from the current date, giving a /yyyy/MM/dd/ path that matches
     * the dated back and error subfolders.
     */
    static final String DAY = new SimpleDateFormat("/yyyy/MM/dd/").format(new Date());

    private ResponseHandle handle;

    @Before
    public void setUp() throws Exception {
        Service.context();
        Service.clear();
        handle = Service.context().getBean("responseHandle", ResponseHandle.class);
        new RequestHandle().Query("S01", "SV01", END_USER, request(ID, DCCX_CONDITIONS));
    }

    private Map<String, Object> task(String requestID) {
        return jdbc().queryForMap("SELECT * FROM TASKES WHERE REQUEST_ID = ?", requestID);
    }

    @Test
    public void theScanImportsAResultZip() throws Exception {
        // Two XML entries in one zip are imported together, so the task's RESULT_ROW is 2.
        zip(RESPONSE, "Result_" + ID + ".zip",
                "Result_" + ID + "_1.xml", result(ID, "SUCCESS", record("13900000002", "2016-12-01 12:30:00")),
                "Result_" + ID + "_2.xml", result(ID, "SUCCESS", record("13900000003", "2016-12-01 13:00:00")));

        assertEquals("SUCCESS", handle.handleResponseProcess());

        Map<String, Object> row = jdbc().queryForMap("SELECT * FROM DCCX WHERE OTHER_NUM = '13900000002'");
        assertEquals(ID, row.get("REQUEST_ID"));
        assertEquals(3, ((Number) row.get("OPERATOR_NET")).intValue());
        assertEquals("10086", row.get("PRIVODER_CODE"));
        // CAPTURE_TIME holds BeginTime as epoch milliseconds parsed in the default zone, and
        // GetResult formats it back to the same text.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2016-12-01 12:30:00").getTime(),
                ((Number) row.get("CAPTURE_TIME")).longValue());
        Map<String, Object> task = task(ID);
        assertEquals(1, ((Number) task.get("TASK_STATE")).intValue());
        assertEquals(2, ((Number) task.get("RESULT_ROW")).intValue());
        assertEquals("DCCX", task.get("MIDTABLE_NAME"));
        assertEquals("查询成功", task.get("TASK_DETAIL"));
        assertTrue(new File("target/uqs/response-back" + DAY + "Result_" + ID + ".zip").isFile());
        // A successful import moves the zip out of the response folder instead of copying it.
        assertFalse(new File(RESPONSE, "Result_" + ID + ".zip").exists());
        String reply = new RequestHandle().GetResult("S01", "SV01", END_USER, Service.getResult(ID));
        assertTrue(reply, reply.contains("<CAPTURETIME>2016-12-01 12:30:00</CAPTURETIME>"));
    }

    @Test
    public void theScanRefusesZipsItCannotTake() throws Exception {
        new RequestHandle().Query("S01", "SV01", END_USER, request("DCCX_201612150002", DCCX_CONDITIONS));
        new RequestHandle().Query("S01", "SV01", END_USER, request("DCCX_201612150003", DCCX_CONDITIONS));
        new RequestHandle().Query("S01", "SV01", END_USER, request("DCCX_201612150004", DCCX_CONDITIONS));
        String record = record("13900000002", "2016-12-01 12:30:00");
        // A zip name without the Result_ prefix is refused as a format error against the task
        // named inside.
        zip(RESPONSE, ID + ".zip", "Result_" + ID + ".xml", result(ID, "SUCCESS", record));
        // Request 9999 has no task, so this zip only goes to the error folder.
        zip(RESPONSE, "Result_DCCX_201612159999.zip", "Result_DCCX_201612159999.xml", result("DCCX_201612159999", "SUCCESS", record));
        // A FAIL result sets state 7 and stores the result's StatusDes as TASK_DETAIL.
        zip(RESPONSE, "Result_DCCX_201612150002.zip", "Result_DCCX_201612150002.xml", result("DCCX_201612150002", "FAIL", record));
        // The zip name gives one request while the XML inside names another, so task 0003 is
        // refused.
        zip(RESPONSE, "Result_DCCX_201612150003.zip", "Result_DCCX_201612150003.xml", result(ID, "SUCCESS", record));
        // The second entry is cut off, and the empty DCCX table shows that the well-formed first
        // entry is not kept either.
        zip(RESPONSE, "Result_DCCX_201612150004.zip", "Result_DCCX_201612150004_1.xml", result("DCCX_201612150004", "SUCCESS", record),
                "Result_DCCX_201612150004_2.xml", "<Result><Status>SUCCESS");

        handle.handleResponseProcess();

        assertEquals("zip文件格式错误，结果解析失败！", task(ID).get("TASK_DETAIL"));
        assertEquals("运营商无此号码", task("DCCX_201612150002").get("TASK_DETAIL"));
        assertEquals("验证zip名字和xml名字及内容中requestID不符合要求！", task("DCCX_201612150003").get("TASK_DETAIL"));
        // Tasks ID, 0002, 0003 and 0004 end in state 7, all five zips land in the error folder,
        // and no result row is written.
        assertEquals(4, jdbc().queryForObject("SELECT COUNT(*) FROM TASKES WHERE TASK_STATE = 7", Integer.class).intValue());
        assertEquals(0, jdbc().queryForObject("SELECT COUNT(*) FROM DCCX", Integer.class).intValue());
        assertEquals(5, new File("target/uqs/response-error" + DAY).list().length);
    }

    @Test
    public void anImeiResultGoesToItsOwnTask() throws Exception {
        String imei = "IMEI_201612150001";
        // An IMEI request needs an IMEILOST row plus a TASKES row whose PARAM holds the request.
        // The import then records state and row count on IMEILOST, while the result rows still go
        // to DCCX.
        jdbc().update("INSERT INTO IMEILOST (REQUEST_ID, TASK_STATE) VALUES (?, 2)", imei);
        jdbc().update("INSERT INTO TASKES (TASK_ID, REQUEST_ID, TASK_STATE, PARAM) VALUES (TASKES_SEQ.nextval, ?, 2, ?)",
                imei, request(imei, ""));
        zip(RESPONSE, "Result_" + imei + ".zip", "Result_" + imei + ".xml", result(imei, "SUCCESS", record("13900000002", "2016-12-01 12:30:00")));

        handle.handleResponseProcess();

        Map<String, Object> lost = jdbc().queryForMap("SELECT * FROM IMEILOST WHERE REQUEST_ID = ?", imei);
        assertEquals(1, ((Number) lost.get("TASK_STATE")).intValue());
        assertEquals(1, ((Number) lost.get("RESULT_ROW")).intValue());
        assertEquals(imei, jdbc().queryForObject("SELECT REQUEST_ID FROM DCCX", String.class));
    }

    @Test
    public void aZipIsImportedByHand() throws Exception {
        File zip = zip(new File("target/uqs/hand"), "r.zip", "Result_" + ID + ".xml", result(ID, "SUCCESS", record("13900000002", "2016-12-01 12:30:00")));
        // The two-argument form takes the request ID and a zip from any folder and answers JSON
        // instead of the scan's plain status.
        assertEquals("{\"returnCode\":\"000\",\"returnStr\":\"成功！\"}", handle.handleResponseProcess(ID, zip));
        assertEquals(1, ((Number) task(ID).get("RESULT_ROW")).intValue());

        // A zip with no entries is answered with code 530 and its message as one string.
        assertEquals("530返回结果为空！", handle.handleResponseProcess(ID, zip(new File("target/uqs/hand"), "empty.zip")));
    }
}
