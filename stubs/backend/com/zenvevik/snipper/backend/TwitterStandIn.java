/*
 * Stand-in for Twitter's OAuth 1.0a endpoints and its status update endpoint, which cannot be had
 * here: an HTTP server on 127.0.0.1 and a free port. start() returns its base URL, to be set as the
 * app's Twitter "api_base" (SharedPreferences file "TwitterController"). It knows one registered app,
 * by the consumer key and secret the app is built with, and one Twitter user; every API call must
 * carry a valid HMAC-SHA1 OAuth signature, else it answers 401.
 *   POST oauth/request_token        a request token for the oauth_callback sent
 *   GET  oauth/authorize            the page where the user authorises a request token
 *   POST oauth/authorize            that page's buttons: a redirect to the callback URL with
 *                                   oauth_token and oauth_verifier, or with denied
 *   POST oauth/access_token         an access token for an authorised request token and its verifier
 *   POST 1.1/statuses/update.json   posts the status sent with an access token and keeps it
 */
package com.zenvevik.snipper.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenvevik.snipper.backend.BackendStore.Failure;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves the request-token, authorise, access-token and status-update calls from in-memory maps
 * under one lock, and checks each signed call against the single consumer secret and the token
 * secrets it handed out. Unlike Twitter, it never looks at oauth_timestamp or oauth_nonce, so a
 * stale or repeated signed request is still accepted.
 */
public class TwitterStandIn {

    /** The registered app: the consumer key and secret the app is built with. */
    private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    /** The one Twitter user who signs in. */
    public static final String USER_ID = "1000001";
    public static final String SCREEN_NAME = "snipper_tester";

    private static final Pattern AUTH_PARAM = Pattern.compile("([\\w%.~-]+)=\"([^\"]*)\"");

    private static class RequestToken {
        String mSecret;
        String mCallback;
        /** Set once the user authorised the token. */
        String mVerifier;
    }

    private final Map<String, RequestToken> mRequestTokens = new HashMap<String, RequestToken>();
    /** Access tokens to their secrets. */
    private final Map<String, String> mAccessTokens = new HashMap<String, String>();
    private final List<String> mTweets = new ArrayList<String>();
    private HttpServer mServer;
    private String mBaseUrl;

    /** Starts the server on a free port and returns its base URL, e.g. http://127.0.0.1:4321 */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    BackendRequest request = BackendServer.readRequest(exchange);
                    synchronized (TwitterStandIn.this) {
                        answer(exchange, request);
                    }
                } catch (Failure failure) {
                    send(exchange, failure.mStatus, "application/json; charset=utf-8", errorJson(failure));
                } catch (RuntimeException e) {
                    send(exchange, 500, "text/plain", String.valueOf(e));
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

    /** The statuses posted so far, oldest first. */
    public synchronized List<String> getTweets() {
        return new ArrayList<String>(mTweets);
    }

    private void answer(HttpExchange exchange, BackendRequest r) throws IOException {
        String path = r.mRawPathWithQuery.split("\\?")[0];
        if (path.equals("/oauth/request_token") && r.mMethod.equals("POST")) {
            Map<String, String> params = checkSignature(r, null);
            if (params.get("oauth_callback") == null) {
                throw new Failure(400, "oauth_callback missing");
            }
            RequestToken token = new RequestToken();
            token.mSecret = newSecret();
            token.mCallback = params.get("oauth_callback");
            String key = "rt" + newSecret();
            mRequestTokens.put(key, token);
            sendForm(exchange, "oauth_token=" + key + "&oauth_token_secret=" + token.mSecret
                    + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authorize") && r.mMethod.equals("GET")) {
            String key = r.getParam("oauth_token");
            if (key == null || !mRequestTokens.containsKey(key)) {
                send(exchange, 400, "text/html; charset=utf-8", "<html><body>This page is no longer valid.</body></html>");
                return;
            }
            // The page asks for no sign-in and always names the one user, whereas Twitter first
            // shows a login form to a user who is not signed in.
            send(exchange, 200, "text/html; charset=utf-8", "<html><body>"
                    + "<p>Authorize this app to use your account, @" + SCREEN_NAME + "?</p>"
                    + "<form method=\"post\" action=\"" + mBaseUrl + "/oauth/authorize\">"
                    + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + key + "\"/>"
                    + "<input type=\"submit\" value=\"Authorize app\"/>"
                    + "<input type=\"submit\" name=\"cancel\" value=\"Cancel\"/>"
                    + "</form></body></html>");
        } else if (path.equals("/oauth/authorize") && r.mMethod.equals("POST")) {
            Map<String, String> form = r.getForm();
            String key = form.get("oauth_token");
            RequestToken token = key == null ? null : mRequestTokens.get(key);
            if (token == null) {
                throw new Failure(400, "Invalid request token");
            }
            String query;
            if (form.containsKey("cancel")) {
                mRequestTokens.remove(key);
                query = "denied=" + key;
            } else {
                token.mVerifier = newSecret();
                query = "oauth_token=" + key + "&oauth_verifier=" + token.mVerifier;
            }
            exchange.getResponseHeaders().set("Location",
                    token.mCallback + (token.mCallback.contains("?") ? "&" : "?") + query);
            send(exchange, 302, "text/html; charset=utf-8", "");
        } else if (path.equals("/oauth/access_token") && r.mMethod.equals("POST")) {
            String key = oauthParams(r).get("oauth_token");
            RequestToken token = key == null ? null : mRequestTokens.get(key);
            if (token == null) {
                throw new Failure(401, "Invalid request token");
            }
            Map<String, String> params = checkSignature(r, token.mSecret);
            if (token.mVerifier == null || !token.mVerifier.equals(params.get("oauth_verifier"))) {
                throw new Failure(401, "Invalid oauth_verifier parameter");
            }
            mRequestTokens.remove(key);
            String accessToken = USER_ID + "-" + newSecret();
            String secret = newSecret();
            mAccessTokens.put(accessToken, secret);
            sendForm(exchange, "oauth_token=" + accessToken + "&oauth_token_secret=" + secret
                    + "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
        } else if (path.equals("/1.1/statuses/update.json") && r.mMethod.equals("POST")) {
            String key = oauthParams(r).get("oauth_token");
            if (key == null || !mAccessTokens.containsKey(key)) {
                throw new Failure(401, "Could not authenticate you.");
            }
            Map<String, String> params = checkSignature(r, mAccessTokens.get(key));
            String status = params.get("status");
            // Any non-empty status is kept, whereas Twitter refuses a status longer than 280
            // characters and one that duplicates a recent status of the same user.
            if (status == null || status.isEmpty()) {
                throw new Failure(400, "Missing required parameter: status.");
            }
            mTweets.add(status);
            try {
                // The reply has only id_str (the running count of kept statuses), text and a user
                // with id_str and screen_name, where Twitter's tweet carries many more fields,
                // such as id and created_at.
                JSONObject tweet = new JSONObject()
                        .put("id_str", String.valueOf(mTweets.size()))
                        .put("text", status)
                        .put("user", new JSONObject().put("id_str", USER_ID).put("screen_name", SCREEN_NAME));
                send(exchange, 200, "application/json; charset=utf-8", tweet.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        } else {
            throw new Failure(404, "Sorry, that page does not exist.");
        }
    }

    /** The oauth_* parameters of the Authorization header, decoded. */
    private static Map<String, String> oauthParams(BackendRequest r) {
        Map<String, String> params = new HashMap<String, String>();
        String header = r.mHeaders.get("authorization");
        if (header != null && header.startsWith("OAuth ")) {
            Matcher matcher = AUTH_PARAM.matcher(header.substring("OAuth ".length()));
            while (matcher.find()) {
                params.put(BackendRequest.decode(matcher.group(1)), BackendRequest.decode(matcher.group(2)));
            }
        }
        return params;
    }

    /**
     * Checks the request's HMAC-SHA1 signature over its oauth, query and form body parameters, made
     * with the registered consumer secret and the given token secret. Returns those parameters.
     */
    private Map<String, String> checkSignature(BackendRequest r, String tokenSecret) {
        Map<String, String> oauth = oauthParams(r);
        String signature = oauth.remove("oauth_signature");
        if (!CONSUMER_KEY.equals(oauth.get("oauth_consumer_key")) || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))
                || signature == null) {
            throw new Failure(401, "Could not authenticate you.");
        }
        List<String[]> pairs = new ArrayList<String[]>();
        Map<String, String> params = new HashMap<String, String>(oauth);
        for (Map.Entry<String, String> param : oauth.entrySet()) {
            pairs.add(new String[] {encode(param.getKey()), encode(param.getValue())});
        }
        for (String name : r.mRawQuery.keySet()) {
            for (String value : r.getParams(name)) {
                pairs.add(new String[] {encode(name), encode(value)});
                params.put(name, value);
            }
        }
        if (r.mContentType != null && r.mContentType.startsWith("application/x-www-form-urlencoded")) {
            for (Map.Entry<String, String> field : r.getForm().entrySet()) {
                pairs.add(new String[] {encode(field.getKey()), encode(field.getValue())});
                params.put(field.getKey(), field.getValue());
            }
        }
        // Sorted by encoded name, then encoded value.
        Collections.sort(pairs, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                int byName = a[0].compareTo(b[0]);
                return byName != 0 ? byName : a[1].compareTo(b[1]);
            }
        });
        StringBuilder normalized = new StringBuilder();
        for (String[] pair : pairs) {
            normalized.append(normalized.length() > 0 ? "&" : "").append(pair[0]).append('=').append(pair[1]);
        }
        String baseString = r.mMethod + "&" + encode(mBaseUrl + r.mRawPathWithQuery.split("\\?")[0]) + "&"
                + encode(normalized.toString());
        String key = encode(CONSUMER_SECRET) + "&" + (tokenSecret != null ? encode(tokenSecret) : "");
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes("UTF-8")));
            if (!expected.equals(signature)) {
                throw new Failure(401, "Could not authenticate you.");
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0a asks. */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String newSecret() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String errorJson(Failure failure) {
        try {
            // Apart from 32 for a 401, the code is just the HTTP status, where Twitter gives its
            // own error codes, such as 34 for a page that does not exist.
            return new JSONObject().put("errors", new JSONArray().put(new JSONObject()
                    .put("code", failure.mStatus == 401 ? 32 : failure.mStatus)
                    .put("message", failure.getMessage()))).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendForm(HttpExchange exchange, String form) throws IOException {
        send(exchange, 200, "application/x-www-form-urlencoded", form);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        BackendServer.send(exchange, status, contentType, body.getBytes("UTF-8"));
    }
}
