package net.belvevo.internal.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.belvevo.exception.HttpStatusException;
import net.belvevo.internal.common.Constants;

/**
 * Blocking HTTP GETs; call them off the main thread. Any status other than 200 throws
 * HttpStatusException with that status.
 */
public class HttpClient {

    /**
     * Returns the body, read as UTF-8.
     */
    public static String get(URL url) throws IOException, HttpStatusException {
        HttpURLConnection connection = open(url);
        try {
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Requests the URL and drops the body, as for an impression.
     */
    public static void touch(URL url) throws IOException, HttpStatusException {
        open(url).disconnect();
    }

    private static HttpURLConnection open(URL url) throws IOException, HttpStatusException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(Constants.HTTP_CONNECTION_TIME_OUT);
        connection.setReadTimeout(Constants.HTTP_DATA_TIME_OUT);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new HttpStatusException(code);
        }
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(Constants.DEFAULT_CHARACTER_CODE);
    }
}
