/*
 * Wraps one session of the JDK FtpClient. connectFTP must run first and closeFTP last, because
 * every other method uses the client that connectFTP creates. Files are addressed as dir + "/" +
 * name, relative to the working folder unless dir starts with "/". makeDirectories creates target
 * folders on demand. getFileList also records what it found, for later isFile calls.
 */
package com.wellaria.uqs.protol.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

import sun.net.ftp.FtpClient;
import sun.net.ftp.FtpDirEntry;
import sun.net.ftp.FtpProtocolException;

/**
 * File steps on the FTP server, over the JDK's FTP client. Folders are relative to remotePath,
 * the working folder after login.
 */
public class FtpUtilNew {

    private final Logger logger = Logger.getLogger(getClass());

    private String ip;
    private int port;
    private String user;
    private String password;
    private String remotePath;
    /**
     * Null until connectFTP runs; each connect replaces it.
     */
    private FtpClient ftpClient;
    /** The files that the last getFileList found, for isFile. */
    private Set<String> listedFiles = new HashSet<String>();

    public FtpUtilNew(String ip, int port, String user, String password, String remotePath) {
        this.ip = ip;
        this.port = port;
        this.user = user;
        this.password = password;
        this.remotePath = remotePath;
    }

    /**
     * Logs in and changes to remotePath: "SUCCESS", or "ERROR" on failure.
     */
    public String connectFTP() {
        try {
            ftpClient = FtpClient.create();
            ftpClient.connect(new InetSocketAddress(ip, port));
            ftpClient.login(user, password.toCharArray());
            // Binary mode keeps zip bytes unchanged in transfer.
            ftpClient.setBinaryType();
            // A null or blank remotePath leaves the session in the login folder.
            if (remotePath != null && !"".equals(remotePath.trim())) {
                ftpClient.changeDirectory(remotePath);
            }
            return "SUCCESS";
        } catch (Exception e) {
            logger.error("FTP " + ip + ":" + port + " 连接失败: " + e.getMessage());
            return "ERROR";
        }
    }

    public void closeFTP() {
        try {
            // Can be called even when connectFTP never ran or failed before creating the client.
            if (ftpClient != null) {
                ftpClient.close();
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
    }

    public FtpClient getFtpClient() {
        return ftpClient;
    }

    /**
     * The names of the files (not folders) in dir.
     */
    public ArrayList<String> getFileList(String dir) throws FtpProtocolException, IOException {
        ArrayList<String> names = new ArrayList<String>();
        Iterator<FtpDirEntry> entries = ftpClient.listFiles(dir);
        while (entries != null && entries.hasNext()) {
            FtpDirEntry entry = entries.next();
            if (entry.getType() == FtpDirEntry.Type.FILE) {
                names.add(entry.getName());
            }
        }
        // Waits for the listing command to complete before the session takes its next command.
        ftpClient.completePending();
        // Each listing replaces the set, including listings made through isFileExist. isFile
        // therefore answers only for the latest listed folder.
        listedFiles = new HashSet<String>(names);
        return names;
    }

    /**
     * Whether name is a file of the folder that getFileList listed last.
     */
    public boolean isFile(String name) {
        return listedFiles.contains(name);
    }

    public boolean isFileExist(String dir, String name) {
        try {
            // Listing failures, such as a missing folder, are logged and give false.
            return getFileList(dir).contains(name);
        } catch (Exception e) {
            logger.error("FTP查询文件" + dir + "/" + name + "失败: " + e.getMessage());
            return false;
        }
    }

    public long getFileSize(String dir, String name) throws FtpProtocolException, IOException {
        return ftpClient.getSize(dir + "/" + name);
    }

    /**
     * The entry names of the zip dir/zipName.
     */
    public ArrayList<String> getFileListFromFtpZip(String dir, String zipName) throws FtpProtocolException, IOException {
        ArrayList<String> names = new ArrayList<String>();
        // The whole zip is downloaded into memory, and its entries are read from there.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(read(dir + "/" + zipName)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    names.add(entry.getName());
                }
            }
        }
        return names;
    }

    /**
     * Copies fromDir/name to toDir/name, creating toDir; a failure is logged.
     */
    public void copyFile(String fromDir, String toDir, String name) {
        try {
            // The file passes through memory between download and upload. A failure at any step is
            // logged, and the caller gets no exception.
            byte[] content = read(fromDir + "/" + name);
            makeDirectories(toDir);
            ftpClient.putFile(toDir + "/" + name, new ByteArrayInputStream(content));
        } catch (Exception e) {
            logger.error("FTP拷贝文件" + fromDir + "/" + name + "失败: " + e.getMessage());
        }
    }

    /**
     * Moves fromDir/name to toDir/name, creating toDir.
     */
    public void moveFile(String fromDir, String toDir, String name) throws FtpProtocolException, IOException {
        makeDirectories(toDir);
        // rename moves the file on the server without downloading it.
        ftpClient.rename(fromDir + "/" + name, toDir + "/" + name);
    }

    /**
     * Writes text (UTF-8) as dir/fileName, creating dir.
     */
    public void mapToFile(String text, String fileName, String dir) throws FtpProtocolException, IOException {
        makeDirectories(dir);
        ftpClient.putFile(dir + "/" + fileName, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    private byte[] read(String path) throws FtpProtocolException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ftpClient.getFile(path, out);
        return out.toByteArray();
    }

    /**
     * Makes each folder of the path that is not there yet.
     */
    private void makeDirectories(String dir) throws IOException {
        // Walks the path one part at a time: "/a/b" tries "/a" and then "/a/b", and an empty part,
        // as in "a//b", is skipped.
        String path = dir.startsWith("/") ? "/" : "";
        for (String part : dir.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            path += part;
            try {
                // An existing folder makes makeDirectory throw FtpProtocolException. Any such
                // exception is ignored, so the walk goes on to deeper parts.
                ftpClient.makeDirectory(path);
            } catch (FtpProtocolException e) {
                // already there
            }
            path += "/";
        }
    }
}
