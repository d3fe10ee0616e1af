package com.yy.mobile.backgroundprocess.services.downloadcenter.base;

import android.content.Context;
import android.os.PowerManager;

import com.yy.base.utils.StringUtils;
import com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request.error.UnzipError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** File, archive and network helpers of the download center. */
public class DownloadUtil {
    /** How many bytes readFileHead and readFileTail give. */
    private static final int FILE_PEEK_SIZE = 64;

    /** The file at the task's "path", or null when it has none. */
    public static File getTaskFile(DownloadTask task) {
        String path = task == null ? null : task.getString("path");
        return StringUtils.isEmpty(path) ? null : new File(path);
    }

    /** Extracts every entry of the archive at zipPath into the folder that holds dstPath. */
    public static void unzip(String zipPath, String dstPath) throws UnzipError {
        // Entries land in the folder holding dstPath, not in dstPath; getAbsoluteFile gives a bare
        // file name a parent folder too.
        File dir = new File(dstPath).getAbsoluteFile().getParentFile();
        try (ZipFile zip = new ZipFile(zipPath)) {
            // The trailing separator keeps a sibling such as "/data/dl2" from passing the prefix
            // test for "/data/dl".
            String dirPath = dir.getCanonicalPath() + File.separator;
            byte[] buffer = new byte[8192];
            for (ZipEntry entry : Collections.list(zip.entries())) {
                File out = new File(dir, entry.getName());
                // A name with ".." or an absolute path resolves outside the folder; this stops the
                // whole extraction with UnzipError, and entries already written stay.
                if (!out.getCanonicalPath().startsWith(dirPath)) {
                    throw new IOException("zip entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Archives may list a file without its folder entry, so parents are made for each
                // file.
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            throw new UnzipError(e);
        }
    }

    /** The start of the page at url as text, at most 250 characters; null when it can't be read. */
    public static String getHtmlContent(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(15 * 1000);
            try {
                // Error statuses send their body on the error stream, which is null when there is
                // no body.
                InputStream body = connection.getResponseCode() >= 400
                        ? connection.getErrorStream() : connection.getInputStream();
                if (body == null) {
                    return null;
                }
                Reader reader = new InputStreamReader(body, "UTF-8");
                char[] text = new char[250];
                int length = 0;
                int n;
                // read may return fewer chars than asked, so it loops until 250 chars or the end
                // of the stream.
                while (length < text.length && (n = reader.read(text, length, text.length - length)) != -1) {
                    length += n;
                }
                return new String(text, 0, length);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** The first 64 bytes of the file as hex, or null when it can't be read. */
    public static String readFileHead(File file) {
        return readFileBytes(file, false);
    }

    /** The last 64 bytes of the file as hex, or null when it can't be read. */
    public static String readFileTail(File file) {
        return readFileBytes(file, true);
    }

    private static String readFileBytes(File file, boolean tail) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // Files shorter than 64 bytes give all their bytes, and an empty file gives "".
            int size = (int) Math.min(FILE_PEEK_SIZE, raf.length());
            // For a 1000-byte file the tail starts at 936; for a 10-byte file it starts at 0.
            raf.seek(tail ? raf.length() - size : 0);
            byte[] bytes = new byte[size];
            raf.readFully(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // Each byte gives two hex digits, negative bytes included, so 64 bytes give 128
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Whether a GET of a well-known site gets any HTTP status back within 3 s. The system property
     * "downloadcenter.checkurl" names another address to ask.
     */
    public static boolean isNetWorkOkByConnectedGoogle() {
        try {
            URL url = new URL(System.getProperty("downloadcenter.checkurl", "http://www.google.com"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            try {
                // Any status, even 404 or 500, counts as reachable; only a failed connection or a
                // timeout gives false.
                connection.getResponseCode();
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as screen off.
        return powerManager != null && powerManager.isInteractive();
    }
}
