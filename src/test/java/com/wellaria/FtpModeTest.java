/*
 * Runs the service's FTP mode against an Apache FtpServer started for each test on a free port,
 * with user uqs whose home is target/ftp-home. Each test calls Service.clear and passes the port
 * and needFTP in the settings. The tests then check the files that queries and the result scan
 * leave in that home, and the database rows. The last test also runs local mode and checks that
 * every FTP connection was closed.
 */
package com.wellaria;

import static com.wellaria.Service.DCCX_CONDITIONS;
import static com.wellaria.Service.END_USER;
import static com.wellaria.Service.jdbc;
import static com.wellaria.Service.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellaria.service.query.impl.RequestHandle;
import com.wellaria.service.result.impl.ResponseHandle;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The file steps against a real FTP server on this machine (Apache FtpServer).
 */
public class FtpModeTest {

    private static final String ID = "DCCX_201612150001";
    private static final File HOME = new File("target/ftp-home");
    /**
     * The day folder that FTP mode files are expected under, fixed when the class loads.
     */
    private static final String DAY = new SimpleDateFormat("/yyyy/MM/dd/").format(new Date());

    private FtpServer server;
    private Map<String, String> settings = new HashMap<String, String>();

    @Before
    public void setUp() throws Exception {
        Service.context();
        Service.clear();
        // The home is removed and remade, so files from an earlier test cannot satisfy the checks.
        Service.deleteTree(HOME);
        HOME.mkdirs();
        int port;
        // Binding port 0 lets the system pick a free port, which is released again for the FTP
        // listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("uqs");
        user.setPassword("uqs");
        user.setHomeDirectory(HOME.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
        settings.put("port", String.valueOf(port));
        settings.put("needFTP", "true");
        Service.settings(settings);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        Service.clear();
    }

    @Test
    public void queryWritesTheRequestFileOnTheServer() throws Exception {
        String reply = new RequestHandle().Query("S01", "SV01", END_USER, request(ID, DCCX_CONDITIONS));

        assertTrue(reply, reply.contains("<Status>SUCCESS</Status>"));
        // The request file must equal the request text byte for byte, at target/uqs/request under
        // the home.
        assertEquals(request(ID, DCCX_CONDITIONS), new String(Files.readAllBytes(
                new File(HOME, "target/uqs/request/" + ID + ".xml").toPath()), "UTF-8"));
    }

    @Test
    public void theScanImportsAZipFromTheServer() throws Exception {
        new RequestHandle().Query("S01", "SV01", END_USER, request(ID, DCCX_CONDITIONS));
        // Places a result zip holding one record in the server's response folder, as if the other
        // side had answered.
        Service.zip(new File(HOME, "target/uqs/response"), "Result_" + ID + ".zip", "Result_" + ID + ".xml",
                Service.result(ID, "SUCCESS", Service.record("13900000002", "2016-12-01 12:30:00")));

        assertEquals("SUCCESS", new ResponseHandle().handleResponseProcess());

        // The zip's one record is counted in RESULT_ROW, and the zip ends up in the dated
        // response-back folder.
        assertEquals(1, ((Number) jdbc().queryForMap("SELECT * FROM TASKES WHERE REQUEST_ID = ?", ID).get("RESULT_ROW")).intValue());
        assertTrue(new File(HOME, "target/uqs/response-back" + DAY + "Result_" + ID + ".zip").isFile());
    }

    @Test
    public void aFirstRequestNeedsAnImageZip() throws Exception {
        // Local mode runs first, then FTP mode. Local files sit under the working folder with no
        // day folder, and FTP files sit under the server home inside day folders.
        for (String needFTP : new String[]{"false", "true"}) {
            Service.clear();
            settings.put("needFTP", needFTP);
            settings.put("needAccessory", "true");
            Service.settings(settings);
            File root = "true".equals(needFTP) ? HOME : new File(".");
            File accessory = new File(root, "target/uqs/accessory");
            String suffix = "true".equals(needFTP) ? DAY : "/";

            // A zip with a png entry passes: it is copied for the request and moved to
            // accessory-back.
            Service.zip(accessory, ID + ".zip", "photo.png", "png");
            assertTrue(query(ID).contains("<Status>SUCCESS</Status>"));
            assertTrue(new File(root, "target/uqs/request-accessory/" + ID + ".zip").isFile());
            assertTrue(new File(root, "target/uqs/accessory-back" + suffix + ID + ".zip").isFile());

            // A zip without a png is refused and moved to accessory-error.
            Service.zip(accessory, "DCCX_201612150002.zip", "notes.txt", "text");
            assertTrue(query("DCCX_201612150002").contains("附件中未包含指定格式图片!"));
            assertTrue(new File(root, "target/uqs/accessory-error" + suffix + "DCCX_201612150002.zip").isFile());

            // An empty file has size zero and gets the size message.
            new File(accessory, "DCCX_201612150003.zip").createNewFile();
            assertTrue(query("DCCX_201612150003").contains("附件大小不合法！"));

            // With no zip the request is refused. The log must then hold this pass's four replies
            // in order: 000, then three times 399.
            assertTrue(query("DCCX_201612150004").contains("查询请求没有关联的附件!"));
            assertEquals("[000, 399, 399, 399]", jdbc().queryForList("SELECT BackCode FROM QUERYLOG ORDER BY ID", String.class).toString());
        }
        // Zero open connections shows that every FTP session the service opened was closed.
        assertEquals(0, openConnections());
    }

    /** The server's open connections, once those that the service has closed are gone. */
    private int openConnections() throws InterruptedException {
        FtpStatistics statistics = ((DefaultFtpServer) server).getServerContext().getFtpStatistics();
        // Polls at most 50 times, 100 ms apart (about 5 s), until the server's connection count
        // falls to zero.
        for (int i = 0; i < 50 && statistics.getCurrentConnectionNumber() > 0; i++) {
            Thread.sleep(100);
        }
        return statistics.getCurrentConnectionNumber();
    }

    private String query(String requestID) throws Exception {
        return new RequestHandle().Query("S01", "SV01", END_USER, request(requestID, DCCX_CONDITIONS));
    }
}
