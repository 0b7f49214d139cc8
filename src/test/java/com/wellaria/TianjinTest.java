/*
 * Runs the full path with UQSAreaCode 120000. Before each test, a ResultReceiver HTTP server
 * starts on a free port and serviceUrl is pointed at it through a settings override. Pushed
 * results therefore collect in ResultReceiver.RECEIVED, keyed by request ID. Each test files a
 * Query, drops a Result zip into target/uqs/response and runs handleResponseProcess, then checks
 * the result rows, QUERYLOG and the pushed XML. tearDown's clear() drops the override so later
 * classes see the default settings.
 */
package com.wellaria;

import static com.wellaria.Service.DCCX_CONDITIONS;
import static com.wellaria.Service.END_USER;
import static com.wellaria.Service.jdbc;
import static com.wellaria.Service.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.wellaria.service.query.impl.RequestHandle;
import com.wellaria.service.result.impl.ResponseHandle;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ResultReceiver;

/**
 * The service in a city whose CITY row is named 天津 (UQSAreaCode 120000).
 */
public class TianjinTest {

    private static final String ID = "DCCX_201612150001";

    private HttpServer receiver;

    @Before
    public void setUp() throws Exception {
        Service.context();
        Service.clear();
        // Port 0 lets the system pick a free port; the port actually bound is read back when
        // serviceUrl is built.
        receiver = ResultReceiver.start(0);
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("UQSAreaCode", "120000");
        settings.put("serviceUrl", "http://localhost:" + receiver.getAddress().getPort() + "/services/ResultReceiver");
        // Written after clear(), which would otherwise delete the override straight away.
        Service.settings(settings);
    }

    @After
    public void tearDown() throws Exception {
        // The receiver is stopped first so its port is released even if clear() throws.
        receiver.stop(0);
        Service.clear();
    }

    @Test
    public void tianjinChecksItsKeysAndPushesTheResults() throws Exception {
        RequestHandle handle = new RequestHandle();
        // In this area a DCCX query without CHARGE_BELONG_CITY_ID is refused, although the same
        // conditions are accepted in QueryTest under the default settings.
        assertTrue(handle.Query("S01", "SV01", END_USER, request(ID, DCCX_CONDITIONS)).contains("请求缺少CHARGE_BELONG_CITY_ID!"));
        String conditions = DCCX_CONDITIONS + "<FieldCondition><LeftValue>CHARGE_BELONG_CITY_ID</LeftValue><RightValue>22</RightValue></FieldCondition>";
        assertTrue(handle.Query("S01", "SV01", END_USER, request(ID, conditions)).contains("<Status>SUCCESS</Status>"));
        // This result uses UserNum, OppositeNum, CallDuration, Lac and CellId instead of the
        // element names from Service.record. The test expects them to land in OTHER_NUM and
        // CELL_ID, and Lac to be pushed as LAC.
        Service.zip(new File("target/uqs/response"), "Result_" + ID + ".zip", "Result_" + ID + ".xml", Service.result(ID, "SUCCESS",
                "<Record><UserNum>13800000001</UserNum><OppositeNum>13900000002</OppositeNum><CallType>1</CallType>"
                        + "<BeginTime>2016-12-01 12:30:00</BeginTime><CallDuration>60</CallDuration><Lac>4301</Lac><CellId>12345</CellId></Record>"));

        // Built with new here, while ResponseHandleTest takes the context's bean.
        new ResponseHandle().handleResponseProcess();

        Map<String, Object> row = jdbc().queryForMap("SELECT * FROM DCCX WHERE REQUEST_ID = ?", ID);
        assertEquals("13900000002", row.get("OTHER_NUM"));
        assertEquals("12345", row.get("CELL_ID"));
        assertNotNull(jdbc().queryForObject("SELECT TimeTasked FROM QUERYLOG WHERE RequestID = ? AND BackCode = '000'", Object.class, ID));
        // Expects exactly one push per request ID. A missing entry would be null and fail at
        // size().
        List<String> pushed = ResultReceiver.RECEIVED.get(ID);
        assertEquals(1, pushed.size());
        assertTrue(pushed.get(0), pushed.get(0).contains("<LAC>4301</LAC>"));
        String reply = handle.GetResult("S01", "SV01", END_USER, Service.getResult(ID));
        // A pushed result can still be fetched; a single package is marked StartOrEndSign 100.
        assertTrue(reply, reply.contains("<CELL_ID>12345</CELL_ID>") && reply.contains("<StartOrEndSign>100</StartOrEndSign>"));
    }

    @Test
    public void tianjinPushesOwnerResultsToo() throws Exception {
        String owner = "KHCX_201612150001";
        // An owner query uses PHONE_NUM plus the city ID instead of the charge-number conditions.
        assertTrue(new RequestHandle().Query("S01", "SV01", END_USER, request(owner, "<FieldCondition><LeftValue>PHONE_NUM</LeftValue><RightValue>13211112222</RightValue>"
                + "</FieldCondition><FieldCondition><LeftValue>CHARGE_BELONG_CITY_ID</LeftValue><RightValue>22</RightValue></FieldCondition>")).contains("SUCCESS"));
        Service.zip(new File("target/uqs/response"), "Result_" + owner + ".zip", "Result_" + owner + ".xml", Service.result(owner, "SUCCESS",
                Service.record("13900000001", "2016-12-01 12:30:00") + Service.record("13900000002", "2016-12-01 12:31:00")));

        new ResponseHandle().handleResponseProcess();

        List<String> pushed = ResultReceiver.RECEIVED.get(owner);
        assertEquals(1, pushed.size());
        assertTrue(pushed.get(0), pushed.get(0).contains("<OTHER_NUM>13900000001</OTHER_NUM>") && pushed.get(0).contains("<OTHER_NUM>13900000002</OTHER_NUM>"));
        // The result's sp element is yd, and the push is expected to carry OPERATOR_NET YD.
        assertTrue(pushed.get(0), pushed.get(0).contains("<OPERATOR_NET>YD</OPERATOR_NET>"));
    }

    @Test
    public void tianjinPushesAResultWithoutRecords() throws Exception {
        String conditions = DCCX_CONDITIONS + "<FieldCondition><LeftValue>CHARGE_BELONG_CITY_ID</LeftValue><RightValue>22</RightValue></FieldCondition>";
        assertTrue(new RequestHandle().Query("S01", "SV01", END_USER, request(ID, conditions)).contains("<Status>SUCCESS</Status>"));
        // Empty Records still produce exactly one push, with StatusDes 无结果集.
        Service.zip(new File("target/uqs/response"), "Result_" + ID + ".zip", "Result_" + ID + ".xml", Service.result(ID, "SUCCESS", ""));

        new ResponseHandle().handleResponseProcess();

        List<String> pushed = ResultReceiver.RECEIVED.get(ID);
        assertEquals(1, pushed.size());
        assertTrue(pushed.get(0), pushed.get(0).contains("<StatusDes>无结果集</StatusDes>"));
    }
}
