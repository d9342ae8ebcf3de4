/*
 * Talks to the Twitter API through OAuth 1.0a signed POSTs built by post(), which adds the oauth
 * parameters, signs them with sign() and sends them in an Authorization header. Sign-in takes two
 * tasks run in order on the same controller. OauthRequestTokenTask stores a request token in the
 * shared fields and gives the authorisation URL. RedeemAccessTokenTask, given the verifier code,
 * then trades that token for an access token kept in preferences. SendTweetTask signs with the
 * stored token, and logout clears both stored and pending tokens.
 */
package com.zenvevik.snipper.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.zenvevik.snipper.asynctasks.HttpAsyncTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.consts.Encodings;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.StreamHelper;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the user in to Twitter with OAuth 1.0a and sends tweets on their behalf. The access token
 * and its secret are kept in SharedPreferences; the API base URL is read from there too.
 */
public class TwitterController {
    private static final String TAG = TwitterController.class.getSimpleName();

    private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    /**
     * Preference key for the API base URL; without a stored value the public API host is used.
     */
    private static final String PREF_API_BASE = "api_base";
    private static final String DEFAULT_API_BASE = "https://api.twitter.com";
    private static final String PREF_OAUTH_TOKEN = "oauth_token";
    private static final String PREF_OAUTH_TOKEN_SECRET = "oauth_token_secret";

    private static final String REQUEST_TOKEN_PATH = "oauth/request_token";
    private static final String AUTHORIZE_PATH = "oauth/authorize";
    private static final String ACCESS_TOKEN_PATH = "oauth/access_token";
    private static final String STATUS_UPDATE_PATH = "1.1/statuses/update.json";

    private static final String HMAC_SHA1 = "HmacSHA1";

    private final SharedPreferences mPrefs;

    /** The request token of the sign-in in progress, traded for an access token once authorised. */
    private String mRequestToken;
    /**
     * Shared by the two sign-in tasks, so both must come from the same controller.
     */
    private String mRequestTokenSecret;

    public TwitterController(Context context) {
        mPrefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    /**
     * The API base URL of the setting, without a trailing slash; read at each call, so a changed
     * setting applies at once.
     */
    private String getBaseUrl() {
        String baseUrl = mPrefs.getString(PREF_API_BASE, DEFAULT_API_BASE);
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    public boolean isSignedInToTwitter() {
        // Both token and secret must be stored; a missing secret alone counts as signed out.
        return getOauthToken() != null && getOauthTokenSecret() != null;
    }

    public String getOauthToken() {
        return mPrefs.getString(PREF_OAUTH_TOKEN, null);
    }

    public String getOauthTokenSecret() {
        return mPrefs.getString(PREF_OAUTH_TOKEN_SECRET, null);
    }

    public void logout() {
        // commit writes at once, so isSignedInToTwitter is false right after; the pending request
        // token is dropped too.
        mPrefs.edit().remove(PREF_OAUTH_TOKEN).remove(PREF_OAUTH_TOKEN_SECRET).commit();
        mRequestToken = null;
        mRequestTokenSecret = null;
    }

    public OauthRequestTokenTask getOauthRequestTokenTask(String callbackUrl) {
        return new OauthRequestTokenTask(callbackUrl);
    }

    public RedeemAccessTokenTask createRedeemAccessTokenTask() {
        return new RedeemAccessTokenTask();
    }

    public SendTweetTask createSendTweetTask(String text, HttpOutcomeListener listener) {
        return new SendTweetTask(text, listener);
    }

    /**
     * Obtains a request token; afterwards getAuthUrl gives the page where the user authorises it.
     */
    public class OauthRequestTokenTask extends HttpAsyncTask {
        private final String mCallbackUrl;

        OauthRequestTokenTask(String callbackUrl) {
            super(null);
            mCallbackUrl = callbackUrl;
        }

        public String getAuthUrl() {
            // Only valid after the task has run and got a token; with no request token,
            // percentEncode receives null.
            return getBaseUrl() + "/" + AUTHORIZE_PATH + "?oauth_token=" + percentEncode(mRequestToken);
        }

        @Override
        protected HttpResponse performHttpCall() throws ApiException {
            Map<String, String> oauthParams = new HashMap<String, String>();
            // The callback URL is signed along with the other oauth parameters and sent in the
            // header, not the body.
            oauthParams.put("oauth_callback", mCallbackUrl);
            Map<String, String> reply = new HashMap<String, String>();
            // There is no token or secret yet, so the signing key ends in a bare "&"; passing a
            // reply map makes a 200 without an oauth_token throw.
            HttpResponse response = post(REQUEST_TOKEN_PATH, oauthParams, null, null, null, reply);
            mRequestToken = reply.get("oauth_token");
            // On a 200 both are set; on any other status reply stays empty and both become null.
            mRequestTokenSecret = reply.get("oauth_token_secret");
            return response;
        }
    }

    /**
     * Trades the authorised request token and its verifier code for an access token, and keeps it.
     */
    public class RedeemAccessTokenTask extends HttpAsyncTask {
        private String mCode;

        RedeemAccessTokenTask() {
            super(null);
        }

        public void setCode(String code) {
            mCode = code;
        }

        @Override
        protected HttpResponse performHttpCall() throws ApiException {
            Map<String, String> oauthParams = new HashMap<String, String>();
            // mCode must be set through setCode before the task runs; otherwise null reaches
            // percentEncode.
            oauthParams.put("oauth_verifier", mCode);
            Map<String, String> reply = new HashMap<String, String>();
            HttpResponse response = post(ACCESS_TOKEN_PATH, oauthParams, null, mRequestToken, mRequestTokenSecret, reply);
            // Tokens are stored and the request token dropped only when the reply carried a token;
            // a non-200 reply leaves the request token in place.
            if (reply.containsKey("oauth_token")) {
                mPrefs.edit()
                        .putString(PREF_OAUTH_TOKEN, reply.get("oauth_token"))
                        .putString(PREF_OAUTH_TOKEN_SECRET, reply.get("oauth_token_secret"))
                        .commit();
                mRequestToken = null;
                mRequestTokenSecret = null;
            }
            return response;
        }
    }

    /**
     * Posts a tweet with the signed-in user's access token.
     */
    public class SendTweetTask extends HttpAsyncTask {
        private final String mText;

        SendTweetTask(String text, HttpOutcomeListener listener) {
            super(listener);
            mText = text;
        }

        @Override
        protected HttpResponse performHttpCall() throws ApiException {
            Map<String, String> bodyParams = new HashMap<String, String>();
            bodyParams.put("status", mText);
            // The empty map adds nothing beyond the standard oauth fields; the text goes into the
            // signed body, and the null reply skips the token check.
            return post(STATUS_UPDATE_PATH, new HashMap<String, String>(), bodyParams,
                    getOauthToken(), getOauthTokenSecret(), null);
        }
    }

    /**
     * Sends an OAuth 1.0a signed POST to the API. The extra oauth parameters go into the
     * Authorization header, the body parameters into a form-encoded body; both are signed. When
     * reply is given, a 200 reply's form-encoded body is read into it, and a 200 reply without an
     * oauth_token is an ApiException.
     */
    private HttpResponse post(String path, Map<String, String> extraOauthParams, Map<String, String> bodyParams,
            String token, String tokenSecret, Map<String, String> reply) throws ApiException {
        final String url = getBaseUrl() + "/" + path;

        // Copied so the caller's map is not changed.
        Map<String, String> oauthParams = new HashMap<String, String>(extraOauthParams);
        oauthParams.put("oauth_consumer_key", CONSUMER_KEY);
        // A random 32-character hex nonce, and a Unix timestamp in seconds; 1700000000000 ms gives
        // 1700000000.
        oauthParams.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
        oauthParams.put("oauth_signature_method", "HMAC-SHA1");
        oauthParams.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        oauthParams.put("oauth_version", "1.0");
        if (token != null) {
            oauthParams.put("oauth_token", token);
        }

        // The signature covers the oauth and body parameters together, while only the oauth ones
        // go into the header.
        Map<String, String> signedParams = new HashMap<String, String>(oauthParams);
        if (bodyParams != null) {
            signedParams.putAll(bodyParams);
        }
        // Added after signing, since the signature cannot cover itself; it appears only in the
        // header.
        oauthParams.put("oauth_signature", sign("POST", url, signedParams, tokenSecret));

        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Authorization", authorizationHeader(oauthParams));
        try {
            if (bodyParams != null) {
                StringEntity body = new StringEntity(formEncode(bodyParams), Encodings.UTF8);
                body.setContentType("application/x-www-form-urlencoded");
                httpPost.setEntity(body);
            }
            // A new client for each call; every status code is returned, and only an IOException
            // is wrapped into an ApiException here.
            HttpResponse response = new DefaultHttpClient().execute(httpPost);
            if (DBGConfig.allowLogs) Log.d(TAG, path + ": " + response.getStatusLine().getStatusCode());
            // The reply is read only on a 200; any other status returns with reply left as the
            // caller passed it.
            if (reply != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                if (response.getEntity() != null) {
                    // The reply body is form-encoded, as in oauth_token=a&oauth_token_secret=b.
                    reply.putAll(parseForm(StreamHelper.streamToString(response.getEntity())));
                }
                if (!reply.containsKey("oauth_token")) {
                    throw new ApiException(path + ": no oauth_token in the reply");
                }
            }
            return response;
        } catch (IOException e) {
            if (DBGConfig.allowLogs) Log.e(TAG, path + ": " + e.getMessage());
            throw new ApiException(e);
        }
    }

    /**
     * The HMAC-SHA1 signature, in Base64, of the request's signature base string.
     */
    private static String sign(String method, String url, Map<String, String> params, String tokenSecret) {
        // Parameters sorted by encoded name, then encoded value.
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        // Encoding before sorting matters, because encoded forms can sort differently from raw
        // ones.
        for (Map.Entry<String, String> param : params.entrySet()) {
            sorted.put(percentEncode(param.getKey()), percentEncode(param.getValue()));
        }
        StringBuilder paramString = new StringBuilder();
        for (Map.Entry<String, String> param : sorted.entrySet()) {
            if (paramString.length() > 0) {
                paramString.append('&');
            }
            paramString.append(param.getKey()).append('=').append(param.getValue());
        }
        // The parameter string is encoded a second time as a whole; a=b%20c becomes a%3Db%2520c
        // inside the base string.
        final String baseString = method + "&" + percentEncode(url) + "&" + percentEncode(paramString.toString());
        // Without a token secret, the key is the encoded consumer secret followed by a bare "&".
        final String key = percentEncode(CONSUMER_SECRET) + "&" + (tokenSecret != null ? percentEncode(tokenSecret) : "");
        try {
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(new SecretKeySpec(key.getBytes(Encodings.UTF8), HMAC_SHA1));
            // NO_WRAP keeps the Base64 on one line, since a line break would corrupt the header.
            return Base64.encodeToString(mac.doFinal(baseString.getBytes(Encodings.UTF8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // HmacSHA1 and UTF-8 are required on every Java platform, so these failures become
            // unchecked.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String authorizationHeader(Map<String, String> oauthParams) {
        List<String> names = new ArrayList<String>(oauthParams.keySet());
        // Sorted for a stable header; each name and value is percent-encoded and quoted, as in
        // OAuth oauth_consumer_key="k", oauth_nonce="n".
        Collections.sort(names);
        StringBuilder header = new StringBuilder("OAuth ");
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                header.append(", ");
            }
            header.append(percentEncode(names.get(i))).append("=\"")
                    .append(percentEncode(oauthParams.get(names.get(i)))).append('"');
        }
        return header.toString();
    }

    /**
     * Entry order is the HashMap's own, which does not matter since sign sorts its own copy.
     */
    private static String formEncode(Map<String, String> params) {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(percentEncode(param.getKey())).append('=').append(percentEncode(param.getValue()));
        }
        return form.toString();
    }

    private static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<String, String>();
        // Pairs without "=" or with an empty name are skipped; URLDecoder also turns "+" into a
        // space.
        for (String pair : form.trim().split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), Encodings.UTF8),
                        URLDecoder.decode(pair.substring(equals + 1), Encodings.UTF8));
            }
        }
        return values;
    }

    /**
     * Percent-encoding as OAuth 1.0a asks (RFC 3986): only letters, digits and "-._~" stay as they are.
     */
    private static String percentEncode(String value) {
        try {
            // URLEncoder follows form encoding, so its output is adjusted: "a b*~" becomes
            // "a+b*%7E" and then "a%20b%2A~".
            return URLEncoder.encode(value, Encodings.UTF8)
                    .replace("+", "%20")
                    .replace("*", "%2A")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
