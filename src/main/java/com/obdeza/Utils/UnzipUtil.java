/*
 * unzip walks the entries once, resolving each against location and comparing canonical paths, so
 * an entry whose name climbs out through .. throws IOException and stops the whole extraction.
 * Files written before that entry remain on disk.
 */
package com.obdeza.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Writes every entry of a zip file under a target folder, creating the folders it needs.
 */
public class UnzipUtil {
    private final String zipFile;
    private final String location;

    public UnzipUtil(String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;
    }

    public void unzip() throws IOException {
        // The trailing separator stops a sibling folder such as /data/out2 from passing the prefix
        // test for /data/out.
        String base = new File(location).getCanonicalPath() + File.separator;
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                File target = new File(location, entry.getName());
                if (!target.getCanonicalPath().startsWith(base))
                    throw new IOException("Entry is outside of the target dir: " + entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are made here as well, because a zip may list a file without a
                // folder entry before it.
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1)
                        out.write(buffer, 0, count);
                }
            }
        }
    }
}
