package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Album art by URL, kept in memory up to an eighth of the heap
 */
public class AlbumArtCache
{
    public interface FetchListener
    {
        void onFetched(Bitmap bitmap);
    }

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    /**
     * The limit and sizeOf are both in bytes. A 256 MiB heap allows 32 MiB, about eight 1000x1000
     * ARGB_8888 bitmaps of 4,000,000 bytes each.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8))
    {
        @Override
        protected int sizeOf(String artUrl, Bitmap bitmap)
        {
            return bitmap.getByteCount();
        }
    };

    public static AlbumArtCache getInstance()
    {
        return sInstance;
    }

    /**
     * Null until a fetch has cached this URL, or after eviction.
     */
    public Bitmap getBigImage(String artUrl)
    {
        return mCache.get(artUrl);
    }

    /**
     * Loads and caches the art off the main thread, then tells the listener on the main thread.
     * Art that fails to load is not cached and the listener is not called.
     */
    public void fetch(final String artUrl, final FetchListener listener)
    {
        // One thread per call and no deduplication: two fetches of one URL both download, and the
        // later put wins.
        new Thread(() ->
        {
            try(InputStream in = new URL(artUrl).openStream())
            {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if(bitmap != null)
                {
                    mCache.put(artUrl, bitmap);
                    new Handler(Looper.getMainLooper()).post(() -> listener.onFetched(bitmap));
                }
            }
            catch(IOException ignored)
            {
            }
        }).start();
    }
}
