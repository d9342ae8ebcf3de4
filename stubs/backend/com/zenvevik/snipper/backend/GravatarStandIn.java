/*
 * Stand-in for Gravatar's avatar server (www.gravatar.com), which cannot be had here: an HTTP server on
 * 127.0.0.1 and a free port. It keeps the pictures given to it by e-mail address, under the lower-case hex
 * MD5 of the trimmed, lower-cased address, and answers GET /avatar/{hash} with the picture kept for that
 * hash (PNG or JPEG, as given) or 404 for a hash it has none for (what d=404 asks).
 * While it runs, the JVM's HTTP proxy setting (http.proxyHost, http.proxyPort) points at it, through which the
 * app's java.net.URL reaches it: a request through a proxy names the whole URL, and its path is what is answered.
 */
package com.zenvevik.snipper.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GravatarStandIn {

    private static final String AVATAR = "/avatar/";

    private final Map<String, byte[]> mPictures = new ConcurrentHashMap<String, byte[]>();
    private HttpServer mServer;

    /** Starts the server on a free port of 127.0.0.1 and points the JVM's HTTP proxy setting at it. */
    public void start() throws IOException {
        handImagesAsStreams();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(AVATAR, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    byte[] picture = mPictures.get(exchange.getRequestURI().getPath().substring(AVATAR.length()));
                    if (picture == null || !exchange.getRequestMethod().equals("GET")) {
                        BackendServer.send(exchange, 404, "text/plain", "No picture".getBytes(StandardCharsets.UTF_8));
                    } else {
                        BackendServer.send(exchange, 200,
                                URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(picture)), picture);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
    }

    /** Clears the JVM's HTTP proxy setting and stops the server. */
    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mServer.stop(0);
    }

    /** Keeps the picture (PNG or JPEG bytes) for the e-mail address. */
    public void putPicture(String email, byte[] picture) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(
                email.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
        mPictures.put(String.format("%032x", new BigInteger(1, digest)), picture);
    }

    /**
     * Makes URLConnection.getContent() hand image content over as its stream, as it does on Android, for
     * the JVM that hosts the app (where the desktop's handlers would make an AWT image of it). Once per JVM:
     * a system property marks it, as each Robolectric sandbox loads this class anew.
     */
    private static synchronized void handImagesAsStreams() {
        if (System.getProperty("snipper.imageContentAsStream") == null) {
            URLConnection.setContentHandlerFactory(new ContentHandlerFactory() {
                @Override
                public ContentHandler createContentHandler(String mimetype) {
                    return !mimetype.startsWith("image/") ? null : new ContentHandler() {
                        @Override
                        public Object getContent(URLConnection connection) throws IOException {
                            return connection.getInputStream();
                        }
                    };
                }
            });
            System.setProperty("snipper.imageContentAsStream", "set");
        }
    }
}
