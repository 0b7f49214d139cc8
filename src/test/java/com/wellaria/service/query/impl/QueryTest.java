/*
 * Checks RequestHandle.Query on the default settings. A DCCX request that is accepted becomes one
 * TASKES row and one DOCUMENT row linked by CID, plus a QUERYLOG entry with BackCode 000 and a
 * verbatim copy at target/uqs/request/<RequestID>.xml. Refused requests get only a FAIL reply and
 * a QUERYLOG code, and one with an empty application ID also gets an ERRORTASKES row.
 */
package com.wellaria.service.query.impl;

import static com.wellaria.Service.DCCX_CONDITIONS;
import static com.wellaria.Service.END_USER;
import static com.wellaria.Service.jdbc;
import static com.wellaria.Service.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellaria.Service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class QueryTest {

    private static final String ID = "DCCX_201612150001";

    @Before
    public void setUp() throws Exception {
        Service.context();
        Service.clear();
    }

    @Test
    public void queryStoresTheRequestAndWritesItsFile() throws Exception {
        String reply = new RequestHandle().Query("S01", "SV01", END_USER, request(ID, DCCX_CONDITIONS));

        assertTrue(reply, reply.contains("<Status>SUCCESS</Status>"));
        assertTrue(reply, reply.contains("请求已受理，请耐心等待..."));
        Map<String, Object> task = jdbc().queryForMap("SELECT * FROM TASKES WHERE REQUEST_ID = ?", ID);
        // Right after acceptance the task is expected in state 2 with type 1001. TARGET_TYPE "1,2"
        // pairs with the two numbers in TASK_OBJECT.
        assertEquals(2, ((Number) task.get("TASK_STATE")).intValue());
        assertEquals(1001, ((Number) task.get("TASK_TYPE")).intValue());
        assertEquals("1,2", task.get("TARGET_TYPE"));
        assertEquals("13800000001,13900000002", task.get("TASK_OBJECT"));
        assertEquals("电诈案", task.get("TASK_NAME"));
        assertEquals("2016-12-02 12:30:00.0", task.get("END_TIME").toString());
        Map<String, Object> document = jdbc().queryForMap("SELECT * FROM DOCUMENT WHERE CID = ?", task.get("CID"));
        assertEquals("u001", document.get("OPERATE_MAN"));
        // Requests through Query store REQ_SOURCE "1"; KXServiceImplTest expects "2" for rows
        // saved by saveKHRequestInfo.
        assertEquals("1", document.get("REQ_SOURCE"));
        assertEquals("000", jdbc().queryForObject("SELECT BackCode FROM QUERYLOG WHERE RequestID = ?", String.class, ID));
        String file = new String(Files.readAllBytes(new File("target/uqs/request", ID + ".xml").toPath()), StandardCharsets.UTF_8);
        assertEquals(request(ID, DCCX_CONDITIONS), file);
    }

    @Test
    public void queryRefusesWhatItCannotTake() throws Exception {
        RequestHandle handle = new RequestHandle();

        String reply = handle.Query("", "SV01", END_USER, request(ID, DCCX_CONDITIONS));
        assertTrue(reply, reply.contains("接入应用ID不能为空!"));
        assertEquals("301", jdbc().queryForObject("SELECT ERRORCODE FROM ERRORTASKES", String.class));

        // Too short to pass the RequestID rule, which DCCX_ plus twelve digits satisfies.
        reply = handle.Query("S01", "SV01", END_USER, request("DCCX_12", DCCX_CONDITIONS));
        assertTrue(reply, reply.contains("RequestID不符合规则！"));

        handle.Query("S01", "SV01", END_USER, request(ID, DCCX_CONDITIONS));
        // A second Query with an ID that is already running is refused and adds no task.
        reply = handle.Query("S01", "SV01", END_USER, request(ID, DCCX_CONDITIONS));
        assertTrue(reply, reply.contains("请求的查询已经存在并执行中"));

        // Renaming CHARGE_NUM to PHONE_NUM leaves a DCCX request without its required charge
        // number.
        reply = handle.Query("S01", "SV01", END_USER, request("DCCX_201612150002", DCCX_CONDITIONS.replace("CHARGE_NUM", "PHONE_NUM")));
        assertTrue(reply, reply.contains("请求缺少CHARGE_NUM!"));

        // A KHCX START_TIME given as a bare date is refused as badly formatted.
        reply = handle.Query("S01", "SV01", END_USER, request("KHCX_201612150001", "<FieldCondition><LeftValue>PHONE_NUM</LeftValue>"
                + "<RightValue>13700002222</RightValue></FieldCondition><FieldCondition><LeftValue>START_TIME</LeftValue><RightValue>2026-12-01</RightValue></FieldCondition>"));
        assertTrue(reply, reply.contains("<Status>FAIL</Status>") && reply.contains("START_TIME格式不正确!"));

        // One code per call in order: empty application ID 301, short ID 399, the accepted query
        // 000, duplicate 100, then 399 for each missing or malformed field. Only the one accepted
        // query leaves a TASKES row.
        assertEquals("[301, 399, 000, 100, 399, 399]", jdbc().queryForList(
                "SELECT BackCode FROM QUERYLOG ORDER BY ID", String.class).toString());
        assertEquals(1, jdbc().queryForObject("SELECT COUNT(*) FROM TASKES", Integer.class).intValue());
    }
}
