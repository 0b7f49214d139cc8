/*
 * Checks RequestHandle.ServiceTest. TestCode 1 reports call counts that the tests feed through
 * QUERYLOG entries from Query calls, and TestCode 0 reports the current time. Bad arguments return
 * a bare message string instead of XML.
 */
package com.wellaria.service.query.impl;

import static com.wellaria.Service.DCCX_CONDITIONS;
import static com.wellaria.Service.END_USER;
import static com.wellaria.Service.jdbc;
import static com.wellaria.Service.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellaria.Service;

import org.junit.Before;
import org.junit.Test;

public class ServiceTestTest {

    @Before
    public void setUp() throws Exception {
        Service.context();
        Service.clear();
    }

    @Test
    public void serviceTestCountsTheCalls() throws Exception {
        RequestHandle handle = new RequestHandle();
        for (int i = 1; i <= 3; i++) {
            handle.Query("S01", "SV01", END_USER, request("DCCX_20161215000" + i, DCCX_CONDITIONS));
        }
        // Moving one of the three calls 0.1 day (2.4 hours) earlier leaves two calls together,
        // which the reply reports as ConMaxCallsNum 2 while the total stays 3.
        jdbc().update("UPDATE QUERYLOG SET QueryTime = SYSDATE - 0.1 WHERE RequestID = 'DCCX_201612150001'");

        String reply = handle.ServiceTest("S01", "SV01", "1", "");

        assertTrue(reply, reply.contains("<ServiceState>01</ServiceState>"));
        assertTrue(reply, reply.contains("<TotalCallsNum>3</TotalCallsNum>"));
        assertTrue(reply, reply.contains("<ConMaxCallsNum>2</ConMaxCallsNum>"));
        assertTrue(reply, reply.contains("<ConAvgCallsNum>0</ConAvgCallsNum>"));
        assertTrue(reply, reply.contains("<StartTime>20261215000000</StartTime>"));
    }

    @Test
    public void serviceTestAnswersTheTimeOrTheFault() {
        RequestHandle handle = new RequestHandle();
        // (?s) lets .* cross line breaks; CurrentTime must be exactly fourteen digits.
        assertTrue(handle.ServiceTest("S01", "SV01", "0", "").matches("(?s).*<CurrentTime>\\d{14}</CurrentTime>\\s*<ServiceState>01</ServiceState>.*"));
        assertEquals("TestCode只能为0或者1", handle.ServiceTest("S01", "SV01", "2", ""));
        assertEquals("接入应用ID不能为空！", handle.ServiceTest("", "SV01", "0", ""));
        // A null resource ID is refused the same way as an empty application ID.
        assertEquals("共享服务资源ID不能为空！", handle.ServiceTest("S01", null, "0", ""));
    }
}
