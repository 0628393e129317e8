/*
 * Static helpers that stream an HTTP response to a file with progress, cancellation and failure
 * tracking, extract zip streams with per-entry retries and a check that keeps entries inside the
 * target directory, copy and read Android assets, probe a remote size or fetch a URL as UTF-8
 * text, and delete files recursively. No state is kept between calls; the methods share only the
 * timeout and buffer-size constants. downloadFile and copy call delete on failure so a partial
 * output file is removed before the exception is rethrown. Streams opened here are closed in
 * finally blocks, and errors while closing are ignored.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.service.MapManageService;
import com.elbedor.android.lib.ui.listeners.FileDownloadProgressListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileHelper {

    /**
     * Milliseconds given to setConnectTimeout; running over it while connecting raises
     * SocketTimeoutException, which downloadFile reports as a connection timeout.
     */
    private static final int CONNECTION_TIMEOUT = 60_000; // 60 sec
    /**
     * Milliseconds allowed while waiting on a single read, per setReadTimeout, not a limit on the
     * whole transfer.
     */
    private static final int READ_TIMEOUT = 180_000; // 3 min

    private static final int STREAM_BUFFER_SIZE =  1024 * 1024; // 1MB
    /**
     * Chunk size for each network read; in downloadFile it also bounds how many bytes arrive
     * between two progress callbacks.
     */
    private static final int DOWNLOAD_BUFFER_SIZE = 64256;
    private static final int UNZIP_BUFFER_SIZE = 1024 * 16; // 16KB
    private static final int COPY_BUFFER_SIZE = 1024 * 16; // 16KB

    /**
     * Overwrites to with the response body and reports the running byte count after every read.
     * HTTP error statuses surface as the IOException that getInputStream throws. On any
     * IOException a tracking event is tagged, the partial file is deleted and the exception is
     * rethrown.
     */
    public static void downloadFile(@NonNull URL from, @NonNull File to, @Nullable FileDownloadProgressListener progressListener) throws IOException {
        Logger.v("FileHelper.downloadFile", "from:" + from + ", to:" + to);

        HttpURLConnection urlConnection = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        // connected tells the timeout handler which phase failed; time marks the start of the
        // current wait, so the tracked duration covers only that wait.
        boolean connected = false;
        long time = 0L;

        try {
            urlConnection = (HttpURLConnection) from.openConnection();

            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);

            time = System.currentTimeMillis();
            urlConnection.connect();
            connected = true;

            // Is -1 when the server sends no length, and is passed to the listener unchanged as
            // the total.
            int contentLength = urlConnection.getContentLength();

            bis = new BufferedInputStream(urlConnection.getInputStream());
            bos = new BufferedOutputStream(new FileOutputStream(to), STREAM_BUFFER_SIZE);

            int bytesRead;
            int totalBytesRead = 0;
            byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];

            // Restarted once the body is about to be read, then again after each chunk below, so a
            // read timeout measures only the stall since the last data.
            time = System.currentTimeMillis();
            while ((bytesRead = bis.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, bytesRead);

                totalBytesRead += bytesRead;

                if (progressListener != null) {
                    progressListener.publishProgress(totalBytesRead, contentLength);
                    // Only this listener type can cancel; the flag is checked after each chunk,
                    // and the IOException thrown falls into the generic handler, which deletes the
                    // partial file.
                    if (progressListener instanceof MapManageService.MapDownloadAsyncTask.Listener) {
                        if (((MapManageService.MapDownloadAsyncTask.Listener) progressListener).isCanceled) {
                            throw new IOException("Download cancelled!");
                        }
                    }
                }

                time = System.currentTimeMillis();
            }
            bos.flush();
        } catch (FileNotFoundException e) {
            TrackingManager.getInstance().tagEvent("Storage_exception", "file_url", from, "exception_message", e.getMessage());
            delete(to);
            throw e;
        } catch (SocketTimeoutException e) {
            long tdiff = System.currentTimeMillis() - time;
            if (!connected) {
                TrackingManager.getInstance().tagEvent("Connection_timeout", "file_url", from, "duration", tdiff, "exception_message", e.getMessage());
            } else {
                TrackingManager.getInstance().tagEvent("Socket_timeout", "file_url", from, "duration", tdiff, "exception_message", e.getMessage());
            }
            delete(to);
            throw e;
        } catch (IOException e) {
            TrackingManager.getInstance().tagEvent("Generic_exception", "file_url", from, "exception_message", e.getMessage());
            delete(to);
            throw e;
        } finally {
            // The output is closed before the input and the connection; a close failure must not
            // hide the exception already being thrown.
            if (bos != null) {
                try {
                    bos.close();
                } catch (Throwable ignored) {
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (Throwable ignored) {
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Closes the given stream in all cases. Entries are written in archive order; existing files
     * are overwritten. Any entry that still fails after five attempts, or fails once its data has
     * started to be read, aborts the whole extraction and leaves already written files in place.
     */
    public static void unzip(InputStream fis, File toDir) throws IOException {
        Logger.v("FileHelper.unzip", "to:" + toDir);

        ZipInputStream zis = null;
        BufferedOutputStream bos = null;

        try {
            // Closing zis in finally also closes fis, so the caller's stream is consumed and
            // closed here.
            zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;

            int count;
            byte[] buffer = new byte[UNZIP_BUFFER_SIZE];
            while ((ze = zis.getNextEntry()) != null) {
                // up to 5 attempts per entry, with a short pause between them
                boolean started = false;
                for (int i = 0; i < 5; i++) {
                    try {
                        String filename = ze.getName();
                        File file = new File(toDir, filename);

                        // reject entries that would end up outside of the target directory
                        if (toDir != null) {
                            String dirPath = toDir.getCanonicalPath();
                            String filePath = file.getCanonicalPath();
                            // Example: with toDir /data/maps, entry ../x resolves to /data/x and
                            // is rejected; the appended separator also rejects /data/maps2/y,
                            // which shares the plain prefix.
                            if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator)) {
                                throw new IOException("Entry outside of target directory: " + filename);
                            }
                        }

                        // Directory entries only make sure the directory exists and end the
                        // attempts for that entry.
                        if (ze.isDirectory()) {
                            if (!(file.exists() && file.isDirectory())) {
                                boolean ok2 = file.mkdirs();
                                if (!ok2) {
                                    throw new IOException("Could not create directory " + file);
                                }
                            }
                            break;
                        }

                        // Parents are created here because an archive need not list directory
                        // entries before the files inside them.
                        File parentDirectory = file.getParentFile();
                        if (!(parentDirectory.exists() && parentDirectory.isDirectory())) {
                            boolean ok2 = parentDirectory.mkdirs();
                            if (!ok2) {
                                throw new IOException("Could not create directory " + parentDirectory);
                            }
                        }

                        // Truncates any existing file. The same bos variable serves every entry,
                        // so each stream is closed right after its copy and finally only closes
                        // the last one again.
                        bos = new BufferedOutputStream(new FileOutputStream(file), STREAM_BUFFER_SIZE);
                        started = true;
                        // Returns -1 at the end of the current entry, not of the whole archive.
                        while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
                            bos.write(buffer, 0, count);
                        }
                        bos.flush();
                        bos.close();
                        break;
                    } catch (IOException e) {
                        // Example: a mkdirs failure on attempts 0 to 3 is retried after a 10 ms
                        // pause; a fifth failure (i == 4) propagates and stops the extraction.
                        if (i == 4 || started) {
                            throw e;
                        }
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Throwable ignored) {
                }
            }
            if (zis != null) {
                try {
                    zis.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * The FileInputStream opened here is closed by unzip through its ZipInputStream wrapper.
     */
    public static void unzip(File zipFile, File toDir) throws IOException {
        unzip(new FileInputStream(zipFile), toDir);
    }

    /**
     * from is a path inside the app's assets; only its last name segment is kept, so maps/a.db is
     * written to toDir/a.db.
     */
    public static void copyAssetsFile(Context ctx, File from, File toDir) throws IOException {
        InputStream i = null;
        try{
            i = new BufferedInputStream(ctx.getAssets().open(from.getPath()));
            File to = new File(toDir, from.getName());
            // copy closes only its output stream, so the asset stream is closed in the finally
            // below.
            copy(i, to);
        } finally {
            if (i != null) {
                try {
                    i.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public static String getAssetsFileAsString(Context ctx, File from) throws IOException {
        InputStream i = null;
        try {
            i = new BufferedInputStream(ctx.getAssets().open(from.getPath()));
            // collect all bytes first so multi-byte characters are not split between reads
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte buffer[] = new byte[COPY_BUFFER_SIZE];
            int count;
            while( (count = i.read(buffer)) != -1 ){
                result.write(buffer, 0, count);
            }
            // Decoding happens once over the full byte array, so a character split across two
            // reads is still decoded correctly.
            return result.toString("UTF-8");
        } finally {
            if (i != null) {
                try {
                    i.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Returns the Content-Length of a 200 response, or -1 for any other status, for an
     * IOException, or when getContentLength cannot report a length (unknown or above
     * Integer.MAX_VALUE).
     */
    public static long getSize(String url) {
        Logger.v("FileHelper.getSize", url);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return conn.getContentLength();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return -1L;
    }

    /**
     * Holds the whole body in memory and decodes it as UTF-8 only after the stream and connection
     * are released; error statuses fail through the IOException from getInputStream.
     */
    public static String getUrlContentAsString(URL url) throws IOException {
        HttpURLConnection urlConnection = null;
        BufferedInputStream bis = null;
        // collect all bytes first so multi-byte characters are not split between reads
        ByteArrayOutputStream s = new ByteArrayOutputStream();

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);
            urlConnection.connect();

            bis = new BufferedInputStream(urlConnection.getInputStream());

            int count;
            byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
            while ((count = bis.read(buffer, 0, buffer.length)) != -1) {
                s.write(buffer, 0, count);
            }
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Throwable ignored) {
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }
        return s.toString("UTF-8");
    }

    /**
     * Any IOException from opening, including a missing asset, gives false; the stream is opened
     * only to test existence and is closed right away.
     */
    public static boolean assetFileExists(String src, Context context) {
        InputStream i = null;
        try {
            i = context.getAssets().open(src);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (i != null) {
                try {
                    i.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Only the entry count is checked, so an empty directory and a missing path both yield false.
     */
    public static boolean assetDirExists(Context context, String path) {
        try {
            return context.getAssets().list(path).length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Creates missing parent directories and overwrites to; from is read to its end but left open
     * for the caller. On failure the partial file is deleted and the exception rethrown.
     */
    public static void copy(@NonNull InputStream from, @NonNull File to) throws IOException {
        BufferedOutputStream bos = null;
        try {
            File parentDir = to.getParentFile();
            if (!parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    throw new IOException("failed to mkdir file:" + parentDir);
                }
            }
            bos = new BufferedOutputStream(new FileOutputStream(to), STREAM_BUFFER_SIZE);
            byte buffer[] = new byte[COPY_BUFFER_SIZE];
            int count;
            while ((count = from.read(buffer)) != -1) {
                bos.write(buffer, 0, count);
            }
            bos.flush();
        } catch (IOException e) {
            delete(to);
            throw e;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Deletes depth first because File.delete fails on a non-empty directory. Null and missing
     * files are ignored, and failures are only logged, never thrown, so callers cannot tell
     * whether the file is gone.
     */
    public static void delete(File file) {
        if (file != null) {
            if (file.exists()) {
                if (file.isDirectory()) {
                    // listFiles returns null on an I/O error; the children are then skipped, but
                    // deleting the directory itself is still attempted.
                    File[] files = file.listFiles();
                    if (files != null && files.length > 0) {
                        for (File f : files) {
                            delete(f);
                        }
                    }
                }
                if (file.delete()) {
                    Logger.v("FileHelper.deleted", "deleted file: " + file);
                } else {
                    Logger.w("FileHelper.failed", "failed to delete file: " + file);
                }
            }
        }
    }

}
