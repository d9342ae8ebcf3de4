package com.zenvevik.snipper.helpers;

import com.zenvevik.snipper.consts.Encodings;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

public class StreamHelper {

    private StreamHelper() {
        // not used
    }

    /**
     * Reads the whole entity body as UTF-8 text. A failed read is thrown as an IllegalStateException.
     */
    public static String streamToString(HttpEntity entity) {
        try {
            return EntityUtils.toString(entity, Encodings.UTF8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
