/*
 * Stand-in for the app's REST backend, which cannot be had here: an HTTP server on 127.0.0.1 and a
 * free port. start() returns its base URL, to be set as the app's "api_base"
 * (ApiV3Retriever.setBaseUrl). It answers the API through BackendApi and serves, without
 * signature, the uploaded videos and profile pictures and a placeholder still/thumbnail image
 * under /files/.
 */
package com.zenvevik.snipper.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class BackendServer {

    static final String PLACEHOLDER_IMAGE = "placeholder.png";
    private static final String FILES = "files";

    private final BackendStore mStore = new BackendStore();
    private HttpServer mServer;
    private String mBaseUrl;

    /** Starts the server on a free port and returns its base URL, e.g. http://127.0.0.1:4321 */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        final BackendApi api = new BackendApi(mStore, mBaseUrl + "/" + FILES + "/");
        final byte[] placeholder = placeholderPng();
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    BackendRequest request = readRequest(exchange);
                    if (FILES.equals(request.getSegment(0)) && request.mMethod.equals("GET")) {
                        String key = request.getSegment(1);
                        BackendStore.StoredFile file = key == null ? null : mStore.getFile(key);
                        if (PLACEHOLDER_IMAGE.equals(key)) {
                            send(exchange, 200, "image/png", placeholder);
                        } else if (file != null) {
                            send(exchange, 200, file.mContentType, file.mBytes);
                        } else {
                            send(exchange, 404, "text/plain", "No such file".getBytes("UTF-8"));
                        }
                    } else {
                        BackendApi.Answer answer;
                        synchronized (mStore) {
                            answer = api.handle(request);
                        }
                        send(exchange, answer.mStatus, "application/json; charset=utf-8",
                                answer.mJson.toString().getBytes("UTF-8"));
                    }
                } catch (RuntimeException e) {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** What the stand-in keeps, e.g. to add users directly in tests. */
    public BackendStore getStore() {
        return mStore;
    }

    static BackendRequest readRequest(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue().get(0));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
            body.write(buffer, 0, read);
        }
        URI uri = exchange.getRequestURI();
        return new BackendRequest(exchange.getRequestMethod(), uri.getRawPath(), uri.getRawQuery(), headers,
                body.toByteArray());
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A plain grey 320x240 PNG for every clip's still and thumbnail. */
    private static byte[] placeholderPng() throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, 0x808080);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
