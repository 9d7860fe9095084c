/*
 * A stand-in for the ad network, for the tests and the example only; it is not the real service.
 * An HTTPS server on 127.0.0.1:443 (the build points the SDK's hosts here through stubs/hosts)
 * answers the SDK's requests from the frames in stubs/frames.json and records every request, so
 * that a caller can read the impressions.
 */
package net.belvevo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A frame in the data file may hold "config" (served on every config path, with a "noAdUrl" added),
 * "ads" (served in turn as ad info, each with an "impUrl" added; none gives 204), "native" (the
 * native ad, with an "impUrl" added; none gives 204) and "adStatus" (a status the ad info and native
 * requests answer with instead). An unknown frame gives 404.
 */
public final class AdNetworkStub {

    private static HttpsServer sServer;
    private static JSONObject sFrames;
    private static final List<String> sRequests = new ArrayList<>();
    private static final Map<String, Integer> sAdsServed = new HashMap<>();

    private AdNetworkStub() {
    }

    /** Starts the server once; later calls only forget what earlier callers saw. */
    public static synchronized void start() throws Exception {
        reset();
        if (sServer != null) {
            return;
        }
        sFrames = new JSONObject(new String(
                Files.readAllBytes(Paths.get(System.getProperty("stub.frames"))), StandardCharsets.UTF_8));
        char[] password = System.getProperty("stub.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", AdNetworkStub::answer);
        server.start();
        sServer = server;
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    /** Forgets the recorded requests and starts each frame's ads from the first again. */
    public static synchronized void reset() {
        sRequests.clear();
        sAdsServed.clear();
    }

    /** Every request so far, as https://host/path?query. */
    public static synchronized List<String> requests() {
        return new ArrayList<>(sRequests);
    }

    /** The impression and no-ad URLs requested so far. */
    public static synchronized List<String> impressions() {
        List<String> impressions = new ArrayList<>();
        for (String request : sRequests) {
            if (request.contains("/ga/imp?") || request.contains("/ga/noad?")) {
                impressions.add(request);
            }
        }
        return impressions;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host");
        Map<String, String> query = parseQuery(uri.getRawQuery());
        String frameId = query.getOrDefault("frameid", "");
        int status = 200;
        String body = "";
        synchronized (AdNetworkStub.class) {
            sRequests.add(base + uri);
            JSONObject frame = sFrames.optJSONObject(frameId);
            String frameQuery = "?frameid=" + URLEncoder.encode(frameId, "UTF-8");
            try {
                if (frame == null) {
                    status = 404;
                } else if (uri.getPath().matches("/ga/(b|i|fpb|fpi)")) {
                    body = new JSONObject(frame.getJSONObject("config").toString())
                            .put("noAdUrl", base + "/ga/noad" + frameQuery).toString();
                } else if (frame.has("adStatus") && uri.getPath().matches("/ga(/native/v1)?")) {
                    status = frame.getInt("adStatus");
                } else if (uri.getPath().equals("/ga")) {
                    JSONArray ads = frame.optJSONArray("ads");
                    if (ads == null || ads.length() == 0) {
                        status = 204;
                    } else {
                        int served = sAdsServed.getOrDefault(frameId, 0);
                        sAdsServed.put(frameId, served + 1);
                        body = new JSONObject().put("ad", new JSONObject()
                                .put("data", ads.get(served % ads.length()))
                                .put("impUrl", base + "/ga/imp" + frameQuery + "&ad=" + served)).toString();
                    }
                } else if (uri.getPath().equals("/ga/native/v1")) {
                    JSONObject nativeAd = frame.optJSONObject("native");
                    if (nativeAd == null) {
                        status = 204;
                    } else {
                        body = new JSONObject(nativeAd.toString())
                                .put("impUrl", base + "/ga/imp" + frameQuery + "&native=1").toString();
                    }
                } else if (!uri.getPath().matches("/ga/(imp|noad)")) {
                    status = 404;
                }
            } catch (JSONException e) {
                status = 500;
                body = "";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }
}
