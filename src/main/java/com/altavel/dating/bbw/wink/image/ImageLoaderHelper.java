/*
 * Wraps the Universal Image Loader singleton. init2 configures it with thread, memory and disk
 * cache settings, and it must run before any display call, since every one goes through
 * ImageLoader.getInstance(). Each display method builds its own options through buildOptions,
 * which sets one placeholder for loading, an empty URL and failure. The methods differ only in the
 * displayer: none, rounded corners, circle or a fade. The memory cache size is computed once when
 * the class loads.
 */
package com.altavel.dating.bbw.wink.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.altavel.dating.bbw.wink.ui.display.FadeDisplayer;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;

import java.io.File;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
public class ImageLoaderHelper {
    /**
     * Heap limit in bytes and the derived memory cache size, which init2 uses for both its LRU
     * cache and its size setting; a 256 MiB heap (268435456 bytes) gives 67108864 bytes.
     */
    private static final int maxMemory;
    private static final int memoryCacheSize;

    static {
        maxMemory = (int) Runtime.getRuntime().maxMemory();
        // a quarter of the max heap size
        memoryCacheSize = maxMemory / 4;
    }

    public static void clearCache() {
        // Clears both the in-memory bitmaps and the files in the disk cache.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
    }

    /**
     * ignoreCache true turns off both memory and disk caching for that call; a null displayer
     * leaves the library's default one. EXIF orientation is applied to every image loaded with
     * these options.
     */
    public static DisplayImageOptions buildOptions(BitmapDisplayer displayer, int imageResId, boolean ignoreCache) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(imageResId)
                .showImageForEmptyUri(imageResId)
                .showImageOnFail(imageResId)
                .cacheInMemory(!ignoreCache)
                .cacheOnDisk(!ignoreCache)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .imageScaleType(ImageScaleType.EXACTLY);
        if (displayer != null) {
            builder.displayer(displayer);
        }
        return builder.build();
    }

    public static void init2(Context context) {
        // Defaults for calls that pass no options: disk cache only, no EXIF handling, RGB_565
        // bitmaps and a 300 ms fade-in only for images loaded from the network.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .displayer(new FadeInBitmapDisplayer(300, true, false, false))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        // Up to five loads run at once, on threads two steps below normal priority.
        builder.threadPriority(Thread.NORM_PRIORITY - 2);
        builder.threadPoolSize(5);
        // Keeps one decoded size of each image in memory; loading a new size evicts the older
        // copy.
        builder.denyCacheImageMultipleSizesInMemory();
        builder.memoryCache(new LruMemoryCache(memoryCacheSize));
        builder.memoryCacheSize(memoryCacheSize);
        // Disk cache files are named by the MD5 hash of the image URI.
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        builder.diskCacheSize(100 * 1024 * 1024);
        // Images are cached in an "image_cache" directory inside the app's cache dir, created here
        // if absent.
        File cacheDir = context.getApplicationContext().getCacheDir();
        File imgCacheDir = new File(cacheDir, "image_cache");
        if (!imgCacheDir.exists()) {
            imgCacheDir.mkdir();
        }
        builder.diskCache(new UnlimitedDiskCache(imgCacheDir));
        // Queued loads start in the order they were requested.
        builder.tasksProcessingOrder(QueueProcessingType.FIFO);
        builder.defaultDisplayImageOptions(options);
        ImageLoader.getInstance().init(builder.build());
        // Silences the library's own logging after init.
        L.disableLogging();
    }

    /**
     * cornerRadius is given in pixels to RoundedBitmapDisplayer.
     */
    public static void displayRounded(Context context, String url, ImageView imageView, int cornerRadius, int defaultRes, boolean ignoreCache) {
        DisplayImageOptions options = buildOptions(new RoundedBitmapDisplayer(cornerRadius), defaultRes, ignoreCache);
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    /**
     * Always caches, unlike displayCircleOptional, which lets the caller turn caching off.
     */
    public static void displayCircle(Context context, String url, ImageView imageView, int defaultRes) {
        DisplayImageOptions options = buildOptions(new CircleBitmapDisplayer(), defaultRes, false);
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    public static void displayCircleOptional(Context context, String url, ImageView imageView, int defaultRes, boolean ignoreCache) {
        DisplayImageOptions options = buildOptions(new CircleBitmapDisplayer(), defaultRes, ignoreCache);
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    public static void displayPlain(Context context, String url, ImageView imageView, int defaultRes, boolean ignoreCache) {
        DisplayImageOptions options = buildOptions(null, defaultRes, ignoreCache);
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    /**
     * Fades the image in through the app's FadeDisplayer over the given duration.
     */
    public static void displayFaded(Context context, String url, ImageView imageView, int duration, int defaultRes, boolean ignoreCache) {
        DisplayImageOptions options = buildOptions(new FadeDisplayer(duration), defaultRes, ignoreCache);
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    /**
     * Same as displayFaded, plus a listener that hears loading start, completion, failure and
     * cancellation.
     */
    public static void displayWithListener(String url, ImageView imageView, int duration, int defaultRes, boolean ignoreCache, ImageLoadingListener listener) {
        DisplayImageOptions options = buildOptions(new FadeDisplayer(duration), defaultRes, ignoreCache);
        ImageLoader.getInstance().displayImage(url, imageView, options, listener);
    }
}
