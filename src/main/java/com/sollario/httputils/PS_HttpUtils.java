/*
 * Static HTTP helpers: network checks through the ConnectivityManager's active network, a
 * cache-key form of a URL, and a blocking GET that wraps any exception in a DownloaderException.
 * get percent-encodes a few characters and opens the connection with 20-second connect and read
 * timeouts. It then maps the status to an ERROR kind and reads the body through read, which closes
 * its stream in any case.
 */
package com.sollario.httputils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

public class PS_HttpUtils {

    private static final int TIMEOUT = 20000;

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // False both when there is no active network and when one exists but is not connected.
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // The form of a URL that names its cached copy: trimmed, without fragment, scheme and host in lower case.
    public static String normalizeUrl(String url) {
        String u = url.trim();
        int hash = u.indexOf('#');
        if (hash >= 0) {
            u = u.substring(0, hash);
        }
        int start = u.indexOf("://");
        if (start > 0) {
            int end = start + 3;
            while (end < u.length() && "/?".indexOf(u.charAt(end)) < 0) {
                end++;
            }
            u = u.substring(0, end).toLowerCase(Locale.US) + u.substring(end);
        }
        return u;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service gives null, which both public checks treat as offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    // GET of the URL; the body as UTF-8 text.
    static String get(String url) throws DownloaderException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(quote(url)).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new DownloaderException(DownloaderException.ERROR.REQUEST_BAD_REQUEST, null, code);
            } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new DownloaderException(DownloaderException.ERROR.REQUEST_404, null, code);
            } else if (code == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                throw new DownloaderException(DownloaderException.ERROR.REQUEST_TIMEOUT, null, code);
            } else if (code / 100 != 2) {
                throw new DownloaderException(DownloaderException.ERROR.REQUEST_OTHERHTTPCODE, null, code);
            }
            return read(connection.getInputStream());
        } catch (DownloaderException e) {
            throw e;
        } catch (SocketTimeoutException e) {
            throw new DownloaderException(DownloaderException.ERROR.REQUEST_TIMEOUT, e, 0);
        } catch (IOException e) {
            throw new DownloaderException(DownloaderException.ERROR.IOEXCEPTION, e, 0);
        } catch (Exception e) {
            throw new DownloaderException(DownloaderException.ERROR.EXCEPTION, e, 0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Characters a URI may not hold raw (such as the braces of an unfilled {PLACEHOLDER}) are sent percent-encoded.
    private static String quote(String url) {
        StringBuilder sb = new StringBuilder();
        for (char c : url.toCharArray()) {
            // Each listed character becomes '%' and two uppercase hex digits, so a space gives %20
            // and '{' gives %7B. Every other character, '%' included, passes through unchanged.
            sb.append("{}|\\^`\"<> ".indexOf(c) >= 0 ? String.format("%%%02X", (int) c) : String.valueOf(c));
        }
        return sb.toString();
    }

    static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The whole body is held in memory and decoded as UTF-8, whatever charset the server
            // declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
