/*
 * Wraps HttpURLConnection for two uses: request reads a whole response body into a string, and
 * download streams a body into a file and can stop between chunks. Both use open for fixed
 * timeouts and copy for 8192-byte chunking, and copy always closes the input stream. Cancelling
 * works by generation: the caller passes a shared counter and the value it read earlier, and once
 * anyone increments the counter, copy returns false at its next chunk and download deletes the
 * partial file.
 */
package com.galtenor.assetsonly.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class NetworkUtil {

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 10 s to connect and 30 s between reads; a stalled server ends in an IOException, which
        // both callers turn into a failure result.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        return connection;
    }

    /**
     * GET请求.
     */
    public static HttpResponse request(String url, Context context) {
        try {
            HttpURLConnection connection = open(url);
            int code = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream, so an error reply's body is
            // still returned; getErrorStream can give null, hence the check below.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                copy(in, body, null, 0);
            }
            return new HttpResponse(code, body.toString("UTF-8"));
        } catch (IOException e) {
            // -1 marks a transport failure, apart from any HTTP code; the context argument plays
            // no part in the request.
            return new HttpResponse(-1, "");
        }
    }

    /**
     * 下载url到文件to; cancels不为null且其值不再等于generation时中止下载. 失败或中止时删除文件.
     */
    public static boolean download(String url, File to, AtomicInteger cancels, int generation) {
        try {
            HttpURLConnection connection = open(url);
            // Only an exact 200 is accepted; any other code returns false before the target file
            // is created.
            if (connection.getResponseCode() != 200) {
                connection.disconnect();
                return false;
            }
            // Creates the missing parent directories so FileOutputStream can open the path.
            to.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(to);
            try {
                // The finally closes the file even when copy throws, so the delete below runs on a
                // closed file.
                if (copy(connection.getInputStream(), out, cancels, generation)) {
                    return true;
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // 下载失败
        }
        // Reached after cancellation or an IOException; the partial file is removed so a
        // half-written download never stays behind under its name.
        to.delete();
        return false;
    }

    private static boolean copy(InputStream in, OutputStream out, AtomicInteger cancels, int generation)
            throws IOException {
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                // Checked before each write: with generation 3, a counter raised to 4 stops the
                // loop at the next chunk without writing it.
                if (cancels != null && cancels.get() != generation) {
                    return false;
                }
                out.write(buffer, 0, n);
            }
            return true;
        } finally {
            in.close();
        }
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may give null, and there may be no active network; both cases return
        // false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
