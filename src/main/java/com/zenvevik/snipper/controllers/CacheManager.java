/*
 * Holds an in-memory least-recently-used map from string to string, created fresh for each
 * instance. The context argument is not stored.
 */
package com.zenvevik.snipper.controllers;

import android.content.Context;
import android.support.v4.util.LruCache;

public class CacheManager {
    private static int ONE_KB = 1024;
    private static int ONE_MB = ONE_KB * 1024;

    private static final int BITMAP_DISK_CACHE_SIZE = 20 * ONE_MB; // 20MB
    /**
     * This value is passed to LruCache as its maximum size. Since sizeOf is not overridden, each
     * entry counts as 1, so the cache holds 1024 entries rather than 1024 bytes.
     */
    private static final int SHORT_URL_MEMORY_CACHE_SIZE = ONE_KB;
    private final String TAG = CacheManager.class.getSimpleName();
    final int mMaxMemory = (int)Runtime.getRuntime().maxMemory();
    /**
     * One sixty-fourth of the heap limit. For example, a 64 MB limit gives 67108864 / 64 = 1048576
     * bytes, which is 1 MB.
     */
    final int mCacheSize = mMaxMemory / 64;
    private final LruCache<String, String> mShortUrlCache;

    public CacheManager(Context context){
        // Once 1024 entries are stored, adding another evicts the least recently used one.
        mShortUrlCache = new LruCache<String,String>(SHORT_URL_MEMORY_CACHE_SIZE);
    }

    public LruCache<String, String> getShortUrlCache(){
        return mShortUrlCache;
    }
}
