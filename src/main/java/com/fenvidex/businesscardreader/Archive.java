/*
 * Writes the given paths into a single flat zip file, copying each regular file through one
 * reusable buffer.
 */
package com.fenvidex.businesscardreader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a list of files into one zip archive. Each file is stored under its own name (no folders).
 * It writes nothing to the log: Log archives its own folder with it while file logging is paused.
 */
public class Archive {
    private static final int BUFFER_SIZE = 8192;

    private final String[] files;
    private final String zipPath;

    public Archive(String[] files, String zipPath) {
        this.files = files;
        this.zipPath = zipPath;
    }

    /**
     * Writes the archive to zipPath, replacing any file of that name. Entries that are not regular
     * files (folders, vanished files) are left out; a read or write error ends with IOException.
     */
    public void zip() throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        // Closing the zip stream at the end of the try block writes the archive's central
        // directory. If an error ends the block, the stream is still closed, but the partial file
        // stays at zipPath.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (String path : files) {
                File file = new File(path);
                if (!file.isFile()) {
                    continue;
                }
                // Only the base name is used, so two paths with the same file name give a
                // duplicate entry, which ZipOutputStream rejects with a ZipException, itself an
                // IOException.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                out.closeEntry();
            }
        }
    }
}
