/*
 * Helpers for local folders: copy and move with the target folders created first, sorted listings
 * of a folder or a zip, and writing text to a file. All of them report failures as IOException.
 */
package com.wellaria.uqs.protol.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File steps in local folders; FtpUtilNew does the same on the FTP server.
 */
public class FileUtils {

    public static void copyFile(File source, File target) throws IOException {
        // getAbsoluteFile gives a bare name such as "a.xml" a parent folder for getParentFile. An
        // existing target is overwritten.
        Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Creates the target's folders first.
     */
    public static void moveFile(File source, File target) throws IOException {
        Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The names of the files in dir, sorted; none when dir does not exist.
     */
    public static ArrayList<String> getFileList(String dir) {
        ArrayList<String> names = new ArrayList<String>();
        // listFiles returns null when dir is missing, is not a folder or cannot be read, which
        // leaves the list empty. Subfolders are left out.
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    names.add(file.getName());
                }
            }
        }
        // Names sort in String order, so "b10" comes before "b9".
        Collections.sort(names);
        return names;
    }

    /**
     * The names of the file entries of the zip.
     */
    public static ArrayList<String> getFileListFromZip(String zipPath) throws IOException {
        ArrayList<String> names = new ArrayList<String>();
        try (ZipFile zip = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    // Entry names keep their path inside the zip, such as "a/b.xml".
                    names.add(entry.getName());
                }
            }
        }
        return names;
    }

    /**
     * Writes text (UTF-8) as dir/fileName, creating dir.
     */
    public static void mapToFile(String text, String fileName, String dir) throws IOException {
        // An existing file of that name is replaced.
        Files.createDirectories(new File(dir).toPath());
        Files.write(new File(dir, fileName).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
