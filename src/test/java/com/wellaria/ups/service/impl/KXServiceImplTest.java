/*
 * Tests the context's kxService bean. regularlyDeleteData removes old result rows, and
 * regularPartition reads the PARTITION_CONFIG_ settings and reports through log4j, which one test
 * captures with an appender. The static saveKHRequestInfo writes a DOCUMENT row and a TASKES row
 * for an owner request. clear() runs before and after each test, so the partition overrides never
 * reach other classes.
 */
package com.wellaria.ups.service.impl;

import static com.wellaria.Service.jdbc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellaria.Service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class KXServiceImplTest {

    private KXServiceImpl service;

    @Before
    public void setUp() throws Exception {
        Service.context();
        Service.clear();
        service = Service.context().getBean("kxService", KXServiceImpl.class);
    }

    @After
    public void tearDown() throws Exception {
        Service.clear();
    }

    @Test
    public void oldResultRowsAreDeleted() {
        // Rows 31 and 29 days old by UPDATE_DATE put the deletion cutoff between the two; only the
        // 29-day row may survive.
        jdbc().update("INSERT INTO DCCX (MD_ID, REQUEST_ID, UPDATE_DATE) VALUES ('old', 'DCCX_201611010001', SYSDATE - 31)");
        jdbc().update("INSERT INTO DCCX (MD_ID, REQUEST_ID, UPDATE_DATE) VALUES ('new', 'DCCX_201612010001', SYSDATE - 29)");

        service.regularlyDeleteData("DCCX");

        assertEquals("[new]", jdbc().queryForList("SELECT MD_ID FROM DCCX", String.class).toString());
    }

    @Test
    public void partitioningGoesOnPastABadEntry() throws Exception {
        Map<String, String> settings = new HashMap<String, String>();
        // One entry names a table that does not exist, and the other lacks the numbers after the
        // table name. Both must fail without stopping the DCCX, KHCX and JDCX entries, which each
        // log the values 30 and 7.
        settings.put("PARTITION_CONFIG_NOTABLE", "NOTABLE,30,7");
        settings.put("PARTITION_CONFIG_NODAYS", "KHCX");
        Service.settings(settings);
        final StringBuilder log = new StringBuilder();
        // Collects each rendered message on its own line; no layout is needed because only the
        // message text is checked.
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                log.append(event.getRenderedMessage()).append('\n');
            }
            public void close() {
            }
            public boolean requiresLayout() {
                return false;
            }
        };
        Logger.getLogger(KXServiceImpl.class).addAppender(appender);
        try {
            service.regularPartition();
        } finally {
            // Removed in finally so the appender does not outlive this test, even when
            // partitioning throws.
            Logger.getLogger(KXServiceImpl.class).removeAppender(appender);
        }

        for (String table : new String[]{"DCCX", "KHCX", "JDCX"}) {
            assertTrue(log.toString(), log.toString().contains("执行sql的参数有：" + table + "  30    7"));
            assertTrue(log.toString(), log.toString().contains("PARTITION_CONFIG_" + table + "执行结束"));
        }
        assertTrue(log.toString(), log.toString().contains("PARTITION_CONFIG_NOTABLE=NOTABLE,30,7开始分区失败"));
        assertTrue(log.toString(), log.toString().contains("PARTITION_CONFIG_NODAYS=KHCX开始分区失败"));
    }

    @Test
    public void aKxRequestIsSavedWhole() {
        HashMap<String, Object> doc = new HashMap<String, Object>();
        doc.put("requestId", "KHCX_201612150001");
        doc.put("operateMan", "u001");
        doc.put("caseResume", "机主查询");
        // taskParams starts as a copy of doc and adds the task type and object, so both maps share
        // requestId and the case text.
        HashMap<String, Object> taskParams = new HashMap<String, Object>(doc);
        taskParams.put("taskType", "1003");
        taskParams.put("taskObject", "13800000001");

        KXServiceImpl.saveKHRequestInfo(doc, taskParams);

        // Exactly one DOCUMENT row, marked REQ_SOURCE "2", unlike the "1" stored by Query.
        assertEquals(Collections.singletonList("2"), jdbc().queryForList("SELECT REQ_SOURCE FROM DOCUMENT WHERE REQUEST_ID = 'KHCX_201612150001'", String.class));
        Map<String, Object> task = jdbc().queryForMap("SELECT * FROM TASKES WHERE REQUEST_ID = 'KHCX_201612150001'");
        assertEquals("2", task.get("REQ_SOURCE"));
        assertEquals("机主查询", task.get("TASK_NAME"));
        assertEquals("13800000001", task.get("TASK_OBJECT"));

        doc.put("requestId", "KHCX_201612150002");
        taskParams.put("requestId", "KHCX_201612150002");
        // A task type that is not a number makes the save throw a RuntimeException. The check that
        // follows expects no DOCUMENT row for 0002, so the document is not kept when the task
        // fails.
        taskParams.put("taskType", "not a number");
        try {
            KXServiceImpl.saveKHRequestInfo(doc, taskParams);
            fail();
        } catch (RuntimeException expected) {
            assertEquals(0, jdbc().queryForObject("SELECT COUNT(*) FROM DOCUMENT WHERE REQUEST_ID = 'KHCX_201612150002'", Integer.class).intValue());
        }
    }
}
