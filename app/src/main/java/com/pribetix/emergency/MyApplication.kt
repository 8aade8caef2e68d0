/*
 * Runs once per process start and sets up the app-wide libraries before any screen opens: resource
 * helpers, the Baidu map SDK, the audio recorder, the ObjectBox store and the emoji manager. The
 * emoji manager loads its images through the Glide loader nested here, and AutoSize is told to
 * ignore the system font scale.
 */
package com.pribetix.emergency

import android.content.Context
import android.widget.ImageView
import androidx.multidex.MultiDexApplication
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.widget.emoji.EmojiManager
import com.pribetix.emergency.widget.emoji.ImageLoader
import me.jessyan.autosize.AutoSizeConfig
import tech.oom.idealrecorder.IdealRecorder

class MyApplication : MultiDexApplication() {

    override fun onCreate() {

        super.onCreate()

        ResourceUtils.init(this)

        ResourceUtils.init(applicationContext)

        initBaiduMap()

        IdealRecorder.getInstance().init(this)

        ObjectBox.build(this)

        EmojiManager.init(this, GlideImageLoader)

        AutoSizeConfig.getInstance().isExcludeFontScale = true
    }

    private fun initBaiduMap() {
        // 在使用 SDK 各组间之前初始化 context 信息传入 ApplicationContext
        SDKInitializer.initialize(this)
        // Map coordinates are read and returned in BD09LL, the SDK's latitude/longitude system.
        SDKInitializer.setCoordType(CoordType.BD09LL)
    }

    object GlideImageLoader : ImageLoader {
        /**
         * Crops the image to fill the view and keeps only the original fetched data in the disk
         * cache, not resized copies.
         */
        override fun loadImage(context: Context, imageUrl: String, imageView: ImageView) {
            Glide.with(context)
                    .load(imageUrl)
                    .centerCrop().diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(imageView)
        }
    }

}
