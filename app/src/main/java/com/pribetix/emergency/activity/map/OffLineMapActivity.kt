/*
 * Manages Baidu offline map downloads on a screen with two pages, a download list and a city list.
 * initViews creates the MKOfflineMap with this activity as its listener, then builds both
 * fragments and the pager. Download-progress callbacks store update elements in cacheMap by city
 * id. A 200 ms Rx poll on the main thread pushes cached elements to both fragments through
 * showElementUpdate, which removes them, and the poll stops once the map is empty. onDestroy stops
 * the poll, destroys the offline map and cancels the coroutine scope, so initViews must have run
 * before it.
 */
package com.pribetix.emergency.activity.map

import android.graphics.Color
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.baidu.mapapi.map.offline.MKOLUpdateElement
import com.baidu.mapapi.map.offline.MKOfflineMap
import com.baidu.mapapi.map.offline.MKOfflineMapListener
import com.pribetix.emergency.R
import com.pribetix.emergency.adapter.MapManagerPageAdapter
import com.pribetix.emergency.base.JobCoroutineScope
import com.pribetix.emergency.base.NoToolbarActivity
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.extension.hideSoftInput
import com.pribetix.emergency.utils.extension.isOnline
import com.pribetix.emergency.utils.extension.setBackgroundResourceWithPadding
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_offline_map.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import luyao.util.ktx.ext.logd
import luyao.util.ktx.ext.toast
import java.util.concurrent.TimeUnit

class OffLineMapActivity : NoToolbarActivity(), View.OnClickListener,
        ViewPager.OnPageChangeListener, MKOfflineMapListener, DownloadManagerFragment.OnStopDownloadListener {

    private var progressDisposable: Disposable? = null

    override fun getLayoutId(): Int = R.layout.activity_offline_map

    /**
     * 离线地图管理
     */
    lateinit var mOffline: MKOfflineMap

    // The fragments read the manager as getOfflineMap() and as offlineMap.
    fun getOfflineMap(): MKOfflineMap = mOffline
    val offlineMap: MKOfflineMap @JvmName("offlineMapValue") get() = mOffline

    /**
     * Page 0 gives the left button the red background and white text; any other page gives them to
     * the right button instead.
     */
    private fun updateNavStyle() {
        if (viewpager.currentItem != 0) {
            fl_nav_left.setBackgroundResourceWithPadding(R.drawable.bg_map_manager_nav_left_white)
            tv_nav_left.setTextColor(ResourceUtils.getColor(R.color.line_divider_color))
            fl_nav_right.setBackgroundResourceWithPadding(R.drawable.bg_map_manager_nav_right_red)
            tv_nav_right.setTextColor(Color.WHITE)
        } else {
            fl_nav_left.setBackgroundResourceWithPadding(R.drawable.bg_map_manager_nav_left_red)
            tv_nav_left.setTextColor(Color.WHITE)
            fl_nav_right.setBackgroundResourceWithPadding(R.drawable.bg_map_manager_nav_right_white)
            tv_nav_right.setTextColor(ResourceUtils.getColor(R.color.line_divider_color))
        }
    }

    /**
     * Created on first use, which is the checkConnectivity call in initViews.
     */
    private val presenter: JobCoroutineScope by lazy {
        JobCoroutineScope()
    }

    private fun checkConnectivity() {
        // The network check runs on the IO dispatcher; the toast goes back to Main because it
        // touches the UI.
        presenter.launch(Dispatchers.IO) {
            if (!isOnline()) {
                presenter.launch(Dispatchers.Main) {
                    this@OffLineMapActivity.toast(R.string.tip_no_network)
                }
            }
        }
    }

    /*
    * 封装Toolbar
    * */
    fun setupToolbar() {
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_black_24)
        toolbar.setNavigationOnClickListener {
            // The keyboard is hidden before going back.
            hideSoftInput()
            onBackPressed()
        }
    }

    override fun initViews() {
        super.initViews()
        toolbar.title = ""
        setSupportActionBar(toolbar)
        setupToolbar()
        /**
         * 创建MKOfflineMap
         */
        mOffline = MKOfflineMap()
        /**
         * MKOfflineMap初始化，参数为监听器
         */
        mOffline.init(this)
        downloadManagerFragment = DownloadManagerFragment()
        cityManagerFragment = CityManagerFragment()
        viewpager.adapter =
                MapManagerPageAdapter(supportFragmentManager, downloadManagerFragment, cityManagerFragment)
        checkConnectivity()
    }

    /*
    * 缓存进行中的下载项
    * */
    val cacheMap = HashMap<Int, MKOLUpdateElement>()

    /**
     * Assigned in initViews; showElementUpdate uses both, so progress pushes before initViews
     * would throw.
     */
    private lateinit var downloadManagerFragment: DownloadManagerFragment
    private lateinit var cityManagerFragment: CityManagerFragment

    override fun onClick(v: View) {
        if (v == fl_nav_left) {
            // Changing pages fires onPageSelected, which restyles the nav buttons.
            viewpager.currentItem = 0
        } else if (v == fl_nav_right) {
            viewpager.currentItem = 1
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        progressDisposable?.dispose()
        // mOffline is lateinit and assigned in initViews. Polling is stopped first, then the
        // offline map is released and pending connectivity checks are cancelled.
        mOffline.destroy()
        presenter.cancel()
    }

    /**
     * 离线地图状态回调：下载进度变化时刷新城市列表与下载列表，有新离线地图安装时打印日志
     *
     * @param type  事件类型
     * @param state 事件的具体值
     */
    override fun onGetOfflineMapState(type: Int, state: Int) {
        when (type) {
            // Here state is used as the city id for getUpdateInfo, and a null result is ignored. A
            // finished download (ratio 100) is pushed at once. For a partial one, such as city 131
            // at ratio 40, the element is cached and a poll starts if none is running. Its first
            // tick, with no delay, pushes 40 and removes the entry.
            MKOfflineMap.TYPE_DOWNLOAD_UPDATE -> {
                mOffline.getUpdateInfo(state)?.let {
                    cacheMap[it.cityID] = it
                    if (it.ratio == 100) {
                        showElementUpdate(it)
                    } else {
                        if (progressDisposable == null) {
                            progressDisposable = Observable.interval(
                                0,
                                200,
                                TimeUnit.MILLISECONDS
                            ).subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                    {
                                        // Disposing and clearing the field lets the next partial
                                        // update start a fresh poll.
                                        if (cacheMap.isEmpty()) {
                                            progressDisposable?.dispose()
                                            progressDisposable = null
                                        } else {
                                            // showElementUpdate removes entries, so iterate over a copy
                                            cacheMap.values.toList().forEach { item ->
                                                showElementUpdate(item)
                                            }
                                        }
                                    },
                                    {
                                        // Clearing the field on error also lets the next partial
                                        // update restart polling.
                                        progressDisposable = null
                                    }
                                )

                        }
                    }
                }
            }

            MKOfflineMap.TYPE_NEW_OFFLINE -> {
                // 有新离线地图安装
                String.format("add offlinemap num:%d", state).logd(logTag)
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        // updateNavStyle reads viewpager.currentItem rather than position.
        updateNavStyle()
    }

    override fun bindListeners() {
        super.bindListeners()
        fl_nav_left.setOnClickListener(this)
        fl_nav_right.setOnClickListener(this)
        viewpager.addOnPageChangeListener(this)
    }

    /**
     * Undoes exactly what bindListeners registered.
     */
    override fun unbindListeners() {
        super.unbindListeners()
        fl_nav_left.setOnClickListener(null)
        fl_nav_right.setOnClickListener(null)
        viewpager.removeOnPageChangeListener(this)
    }

    private fun showElementUpdate(it: MKOLUpdateElement) {/*
                    * 更新切换城市的进度
                   * */
        val cityID = it.cityID
        val ratio = it.ratio
        // The third argument is true only when the element is not downloading and not finished.
        // For example, paused at 60 gives true, downloading at 60 gives false, and any status at
        // 100 gives false.
        cityManagerFragment.updateCityState(
            cityID, ratio,
            it.status != MKOLUpdateElement.DOWNLOADING && ratio != 100
        )

        /*
         * 更新下载项的进度
         * */
        downloadManagerFragment.updateItemStatus(it)
        // Removing the pushed entry means each poll tick sends only updates that arrived since the
        // last tick; an empty map ends the poll.
        cacheMap.remove(it.cityID)
    }

    override fun onStopDownload(position: Int) {
        // Removes the cache entry whose key equals the given value, so the poll stops pushing it.
        cacheMap.remove(position)
    }
}
