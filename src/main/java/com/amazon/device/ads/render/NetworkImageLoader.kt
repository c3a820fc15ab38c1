package com.amazon.device.ads.render

import android.content.Context
import android.graphics.Bitmap
import coil3.ImageLoader
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.request.ImageResult
import coil3.request.SuccessResult
import coil3.toBitmap
import com.amazon.device.ads.HouseAdsSdkConfig
import com.amazon.device.ads.internal.HouseAdsExecutors
import kotlinx.coroutines.runBlocking
import n4.StringDecryptor
import okio.Path.Companion.toOkioPath

/**
 * Image downloader for house-ad creatives. Fetches an image URL through a cached Coil
 * ImageLoader and delivers the result as a `Bitmap` (or failure) from the house-ads images
 * executor, off the main thread.
 *
 * --- Caching --------------------------------------------------------------------------------
 *  Memory, disk and network cache policies are all enabled. The disk cache is byte-capped by
 *  {@link HouseAdsSdkConfig#getImageDiskCacheMaxSizeBytes} and the memory cache by
 *  {@link HouseAdsSdkConfig#getImageMemoryCacheMaxSizePercent}. A positive max age rotates the
 *  cache key bucket every N seconds, so the same URL is re-fetched after each rollover.
 *
 * --- Implementation -------------------------------------------------------------------------
 *  One Coil ImageLoader per effective cache setting + a blocking execute() on the
 *  HouseAdsExecutors.images executor. SuccessResult → success, anything else → failure.
 */
internal object NetworkImageLoader {

    private const val MILLIS_PER_SECOND = 1_000L
    private const val MAX_MEMORY_CACHE_PERCENT = 0.25
    private const val MIN_DISK_CACHE_BYTES = 1_048_576L

    private val executor = HouseAdsExecutors.images

    /**
     * Keys a cached loader by its effective settings, so live config changes take effect.
     */
    private data class LoaderKey(
        val cacheDir: String,
        val diskMaxBytes: Long,
        val memoryPercent: Double
    )

    private val loaders = LinkedHashMap<LoaderKey, ImageLoader>()

    /**
     * Cache-key salt rotating on a positive seconds bucket. The same URL falls into a
     * different cache slot after each wall-clock bucket rollover.
     */
    private fun cacheKey(url: String, maxAgeSeconds: Long): String {
        if (maxAgeSeconds <= 0) return url
        val bucketMillis = maxAgeSeconds.coerceAtLeast(1) * MILLIS_PER_SECOND
        val bucket = System.currentTimeMillis() / bucketMillis
        return "$bucket:$url"
    }

    private fun imageLoader(context: Context, config: HouseAdsSdkConfig): ImageLoader {
        val cacheDir = context.cacheDir.resolve(StringDecryptor.decrypt(-17_492_804_505_142L)).absolutePath

        // Configured disk size limit, never below MIN_DISK_CACHE_BYTES
        val diskMaxBytes = config.imageDiskCacheMaxSizeBytes.coerceAtLeast(MIN_DISK_CACHE_BYTES)
        val memoryPercent = config.imageMemoryCacheMaxSizePercent
            .coerceIn(0.0, MAX_MEMORY_CACHE_PERCENT)
        val key = LoaderKey(cacheDir, diskMaxBytes, memoryPercent)

        return synchronized(loaders) {
            loaders.getOrPut(key) {
                ImageLoader.Builder(context)
                    // Memory cache sized as a percent of available memory.
                    .memoryCache {
                        MemoryCache.Builder()
                            .maxSizePercent(context, key.memoryPercent)
                            .build()
                    }
                    // Byte-capped disk cache under the app cache directory.
                    .diskCache {
                        val imageCacheDir = context.cacheDir
                        val diskCacheDir = imageCacheDir
                            .resolve(StringDecryptor.decrypt(-17_750_502_542_902L))
                            .toOkioPath()
                        DiskCache.Builder()
                            .directory(diskCacheDir)
                            .maxSizeBytes(key.diskMaxBytes)
                            .build()
                    }
                    .build()
            }
        }
    }

    /**
     * Download [url] off the main thread and deliver the outcome to [callback] as a `Bitmap`.
     */
    fun load(
        context: Context,
        config: HouseAdsSdkConfig,
        url: String,
        callback: (Result<Bitmap>) -> Unit
    ) {
        val applicationContext = context.applicationContext
        executor.execute {
            val result: Result<Bitmap> = try {
                val cacheKey = cacheKey(url, config.imageDiskCacheMaxAgeSeconds)
                val policy = CachePolicy.ENABLED
                val request = ImageRequest.Builder(applicationContext)
                    .data(url)
                    // Key each bucket separately so a rolled-over cache entry misses
                    // and re-fetches.
                    .memoryCacheKey(cacheKey)
                    .diskCacheKey(cacheKey)
                    .memoryCachePolicy(policy)
                    .diskCachePolicy(policy)
                    .networkCachePolicy(policy)
                    .build()
                val imageResult: ImageResult = runBlocking {
                    imageLoader(applicationContext, config).execute(request)
                }
                val success = imageResult as? SuccessResult
                    ?: throw IllegalStateException(imageResult.toString())
                Result.success(success.image.toBitmap())
            } catch (e: Throwable) {
                Result.failure(e)
            }
            callback(result)
        }
    }
}
