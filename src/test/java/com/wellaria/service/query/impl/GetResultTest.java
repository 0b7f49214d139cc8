/*
 * Checks RequestHandle.GetResult against task and result rows written straight by SQL, without
 * importing any response zip. setUp files one DCCX query, which leaves the task in state 2.
 * finish() then sets the state to 1 and inserts result rows. Each test reads the reply XML, and
 * some read the Type '1' rows in QUERYLOG that GetResult logs.
 */
package com.wellaria.service.query.impl;

import static com.wellaria.Service.DCCX_CONDITIONS;
import static com.wellaria.Service.END_USER;
import static com.wellaria.Service.getResult;
import static com.wellaria.Service.jdbc;
import static com.wellaria.Service.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellaria.Service;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class GetResultTest {

    private static final String ID = "DCCX_201612150001";

    private RequestHandle handle;

    @Before
    public void setUp() throws Exception {
        Service.context();
        Service.clear();
        handle = new RequestHandle();
        handle.Query("S01", "SV01", END_USER, request(ID, DCCX_CONDITIONS));
    }

    /**
     * Row i gets MD_ID "MD"+i, CAPTURE_TIME 1481774700000 + i*1000 and OTHER_NUM
     * "1390000"+(1000+i). So i = 0 gives 13900001000, and i = 1 gives 1481774701000, which the
     * reply shows as 2016-12-15 12:05:01 in the UTC+8 zone these tests assume.
     */
    private void finish(int rows) {
        jdbc().update("UPDATE TASKES SET TASK_STATE = 1, TASK_DETAIL = '查询成功' WHERE REQUEST_ID = ?", ID);
        List<Object[]> args = new ArrayList<Object[]>();
        for (int i = 0; i < rows; i++) {
            args.add(new Object[]{"MD" + i, ID, 1481774700000L + i * 1000L, "1390000" + (1000 + i)});
        }
        // OPERATOR_NET is stored as the number 3, and the DCCX reply shows it unchanged.
        jdbc().batchUpdate("INSERT INTO DCCX (MD_ID, REQUEST_ID, UPDATE_DATE, CAPTURE_TIME, OPERATOR_NET, CHARGE_NUM, OTHER_NUM)"
                + " VALUES (?, ?, SYSDATE, ?, 3, '13800000001', ?)", args);
    }

    private String fetch() throws Exception {
        return handle.GetResult("S01", "SV01", END_USER, getResult(ID));
    }

    @Test
    public void getResultAnswersTheResultRows() throws Exception {
        finish(2);

        String reply = fetch();

        assertTrue(reply, reply.contains("<Status>SUCCESS</Status>"));
        assertTrue(reply, reply.contains("<StatusDes>查询成功</StatusDes>"));
        // A reply that fits one package is marked 100.
        assertTrue(reply, reply.contains("<StartOrEndSign>100</StartOrEndSign>"));
        assertTrue(reply, reply.contains("<OPERATOR_NET>3</OPERATOR_NET>"));
        assertTrue(reply, reply.contains("<OTHER_NUM>13900001000</OTHER_NUM>"));
        assertTrue(reply, reply.contains("<OTHER_NUM>13900001001</OTHER_NUM>"));
        assertTrue(reply, reply.contains("<CAPTURETIME>2016-12-15 12:05:01</CAPTURETIME>"));
        assertEquals("000", jdbc().queryForObject("SELECT BackCode FROM QUERYLOG WHERE Type = '1'", String.class));
    }

    @Test
    public void moreThan200RowsComeInTwoPackages() throws Exception {
        // 201 rows are one more than the 200 rows a package holds according to the test name. The
        // reply must therefore hold two RESULT packages, the first marked 1 and the last 99.
        finish(201);

        String reply = fetch();

        // Splitting on a tag and subtracting one counts how often the tag occurs.
        assertEquals(2, reply.split("<RESULT>").length - 1);
        assertTrue(reply, reply.indexOf("<StartOrEndSign>1</StartOrEndSign>") < reply.indexOf("<StartOrEndSign>99</StartOrEndSign>"));
        assertTrue(reply, reply.contains("<PackageNumber>1</PackageNumber>"));
        assertEquals(201, reply.split("<Record>").length - 1);
    }

    @Test
    public void ownerResultsNameTheirOperator() throws Exception {
        String owner = "KHCX_201612150001";
        handle.Query("S01", "SV01", END_USER, request(owner, "<FieldCondition><LeftValue>PHONE_NUM</LeftValue><RightValue>13800000001</RightValue></FieldCondition>"));
        jdbc().update("UPDATE TASKES SET TASK_STATE = 1 WHERE REQUEST_ID = ?", owner);
        // KHCX stores OPERATOR_NET 2, and the reply names it LT.
        jdbc().update("INSERT INTO KHCX (MD_ID, REQUEST_ID, CAPTURE_TIME, OPERATOR_NET, CHARGE_NUM) VALUES ('k1', ?, 0, 2, '13800000001')", owner);

        String reply = handle.GetResult("S01", "SV01", END_USER, getResult(owner));

        assertTrue(reply, reply.contains("<OPERATOR_NET>LT</OPERATOR_NET>") && reply.contains("<CHARGE_NUM>13800000001</CHARGE_NUM>"));
        // CAPTURE_TIME 0 is shown as 1970-01-01 08:00:00, which is epoch zero formatted at UTC+8.
        assertTrue(reply, reply.contains("<CAPTURETIME>1970-01-01 08:00:00</CAPTURETIME>"));
    }

    @Test
    public void getResultAnswersTheTaskState() throws Exception {
        // Before finish() the task is still in state 2, so the reply reports it as being
        // processed.
        assertTrue(fetch().contains("<StatusDes>任务正在处理中</StatusDes>"));

        // In state 7 the reply is FAIL, and StatusDes carries TASK_DETAIL as stored.
        jdbc().update("UPDATE TASKES SET TASK_STATE = 7, TASK_DETAIL = '运营商无数据' WHERE REQUEST_ID = ?", ID);
        String reply = fetch();
        assertTrue(reply, reply.contains("<Status>FAIL</Status>") && reply.contains("<StatusDes>运营商无数据</StatusDes>"));

        // An APPLYER_TIME 31 days back gives the too-old message although the task is still in
        // state 7.
        jdbc().update("UPDATE TASKES SET APPLYER_TIME = SYSDATE - 31 WHERE REQUEST_ID = ?", ID);
        assertTrue(fetch().contains("该任务距离初次查询时间过长"));

        reply = handle.GetResult("S01", "SV01", END_USER, getResult("DCCX_201612159999"));
        assertTrue(reply, reply.contains("RequestID不存在"));

        reply = handle.GetResult("S01", "SV01", new String[]{"张三"}, getResult(ID));
        assertTrue(reply, reply.contains("请求用户信息不合法!"));

        // One code is logged per call above, in call order: processing, state 7, too old, unknown
        // ID, bad user array.
        assertEquals("[292, 200, 300, 399, 302]", jdbc().queryForList(
                "SELECT BackCode FROM QUERYLOG WHERE Type = '1' ORDER BY ID", String.class).toString());
    }
}
