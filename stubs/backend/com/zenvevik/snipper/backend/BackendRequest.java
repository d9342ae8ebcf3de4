/*
 * Stand-in for the app's REST backend, which cannot be had here: one received request, with its
 * path segments, query parameters and body read as JSON, as a form or as multipart/form-data parts.
 */
package com.zenvevik.snipper.backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendRequest {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");
    private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"?([^\";]*)\"?");

    /** One part of a multipart/form-data body. */
    public static class Part {
        public String mContentType;
        public String mFileName;
        public byte[] mBytes;

        public String getText() {
            Matcher matcher = HEADER_PARAM.matcher(mContentType == null ? "" : mContentType);
            Charset charset = UTF_8;
            while (matcher.find()) {
                if (matcher.group(1).equalsIgnoreCase("charset")) {
                    charset = Charset.forName(matcher.group(2));
                }
            }
            return new String(mBytes, charset);
        }
    }

    public final String mMethod;
    /** The raw (still percent-encoded) path and query, as signed by the client. */
    public final String mRawPathWithQuery;
    /** The decoded, non-empty path segments. */
    public final List<String> mSegments = new ArrayList<String>();
    /** Each query parameter with its raw (still encoded) values, in order. */
    public final Map<String, List<String>> mRawQuery = new LinkedHashMap<String, List<String>>();
    public final Map<String, String> mHeaders;
    public final String mContentType;
    public final byte[] mBody;

    /** @param headers the request headers, their names in lower case */
    public BackendRequest(String method, String rawPath, String rawQuery, Map<String, String> headers, byte[] body) {
        mMethod = method;
        mRawPathWithQuery = rawPath + (rawQuery != null ? "?" + rawQuery : "");
        mHeaders = headers;
        mContentType = headers.get("content-type");
        mBody = body;
        for (String segment : rawPath.split("/")) {
            if (!segment.isEmpty()) {
                mSegments.add(decode(segment.replace("+", "%2B")));
            }
        }
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                if (!mRawQuery.containsKey(name)) {
                    mRawQuery.put(name, new ArrayList<String>());
                }
                mRawQuery.get(name).add(eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
    }

    public String getSegment(int index) {
        return index < mSegments.size() ? mSegments.get(index) : null;
    }

    /** All decoded values of a query parameter. */
    public List<String> getParams(String name) {
        List<String> result = new ArrayList<String>();
        if (mRawQuery.containsKey(name)) {
            for (String raw : mRawQuery.get(name)) {
                result.add(decode(raw));
            }
        }
        return result;
    }

    public String getParam(String name) {
        List<String> values = getParams(name);
        return values.isEmpty() ? null : values.get(0);
    }

    public long getLongParam(String name, long fallback) {
        String value = getParam(name);
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new BackendStore.Failure(400, "Not a number: " + name);
        }
    }

    public String getBodyText() {
        return new String(mBody, UTF_8);
    }

    public JSONObject getJsonBody() {
        try {
            return new JSONObject(getBodyText());
        } catch (JSONException e) {
            throw new BackendStore.Failure(400, "Body is no JSON object: " + e.getMessage());
        }
    }

    public boolean isMultipart() {
        return mContentType != null && mContentType.toLowerCase().startsWith("multipart/form-data");
    }

    /** The fields of an application/x-www-form-urlencoded body. */
    public Map<String, String> getForm() {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : getBodyText().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return form;
    }

    /** The parts of a multipart/form-data body by their names. */
    public Map<String, Part> getParts() {
        Map<String, Part> parts = new LinkedHashMap<String, Part>();
        String boundary = headerParam(mContentType, "boundary");
        if (boundary == null) {
            throw new BackendStore.Failure(400, "Multipart body without boundary");
        }
        byte[] delimiter = ("--" + boundary).getBytes(LATIN_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(LATIN_1);
        int pos = indexOf(mBody, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2; // the CRLF after the delimiter
            int next = indexOf(mBody, delimiter, start);
            int headersEnd = indexOf(mBody, headerEnd, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break; // the closing delimiter
            }
            String headers = new String(mBody, start, headersEnd - start, LATIN_1);
            Part part = new Part();
            String name = null;
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                String header = line.substring(0, colon).trim().toLowerCase();
                String value = line.substring(colon + 1).trim();
                if (header.equals("content-disposition")) {
                    name = headerParam(value, "name");
                    part.mFileName = headerParam(value, "filename");
                } else if (header.equals("content-type")) {
                    part.mContentType = value;
                }
            }
            part.mBytes = Arrays.copyOfRange(mBody, headersEnd + headerEnd.length, next - 2);
            parts.put(name, part);
            pos = next;
        }
        return parts;
    }

    private static String headerParam(String header, String name) {
        if (header != null) {
            Matcher matcher = HEADER_PARAM.matcher(header);
            while (matcher.find()) {
                if (matcher.group(1).equalsIgnoreCase(name)) {
                    return matcher.group(2);
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Form-decodes a value: %XX escapes and "+" as a space. */
    static String decode(String raw) {
        try {
            return URLDecoder.decode(raw, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            throw new BackendStore.Failure(400, "Bad encoding: " + raw);
        }
    }
}
