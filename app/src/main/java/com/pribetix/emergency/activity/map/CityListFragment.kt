/*
 * Shows one tab of the Baidu offline-map city list: the first 32 records of the SDK's offline city
 * list, or all records after them, chosen by the fragment argument. Four id lists (finished,
 * downloading, paused, waiting) are handed to the adapter by reference, so changing them and
 * calling a notify method redraws rows. filterList rebuilds those lists from the SDK's update info
 * when the views are set up and on each offline-map-change broadcast, while updateCityState
 * adjusts them one city at a time. Adapter clicks start downloads on the IO dispatcher and record
 * the waiting state on Main.
 */
package com.pribetix.emergency.activity.map

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.baidu.mapapi.map.offline.MKOLSearchRecord
import com.baidu.mapapi.map.offline.MKOLUpdateElement
import com.baidu.mapapi.map.offline.MKOfflineMap
import com.pribetix.emergency.R
import com.pribetix.emergency.adapter.CityMapListAdapter
import com.pribetix.emergency.base.BaseFragment
import com.pribetix.emergency.base.JobCoroutineScope
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.extension.isOnline
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import luyao.util.ktx.ext.logd
import luyao.util.ktx.ext.toast

class CityListFragment : BaseFragment(), CityMapListAdapter.onCityMapListAdapterListener {
    /**
     * 所有城市地图Records集合
     */
    private val records: MutableList<MKOLSearchRecord> = ArrayList()

    /**
     * 已经下载完成的城市id集合
     */
    private val downloadFinishIds: MutableList<Int> = ArrayList()

    /**
     * 正在下载的城市id集合
     */
    private val downloadIds: MutableList<Int> = ArrayList()

    /**
     *下载暂停的城市id集合
     */
    private var pauseDownloadIds: MutableList<Int> = ArrayList()

    /**
     *等待下载的城市id集合
     */
    private var wattingForDownloadIds: MutableList<Int> = ArrayList()

    /**
     * 初始化fragment需要的索引
     */
    private var viewpagerIndex: Int = -1

    /**
     * Created in initViews, so it stays null until then and calls on it are null-safe.
     */
    private var adapter: CityMapListAdapter? = null

    /**
     * Taken from the host activity in initViews, which therefore must be an OffLineMapActivity;
     * filterList and the download callbacks read it and need it assigned first.
     */
    private lateinit var mOffline: MKOfflineMap

    private val jobCoroutineScope: JobCoroutineScope by lazy {
        JobCoroutineScope()
    }

    companion object {
        /**
         * 显示城市列表前32条记录的选项卡索引
         */
        val TAB_DOWNLOADED = 0

        /**
         * Nothing compares against this value; any index other than TAB_DOWNLOADED selects the
         * records after the first 32.
         */
        val TAB_UPDATING = 1
    }

    override fun getLayoutId(): Int =
        R.layout.fragment_tab_content

    override fun initArguments() {
        super.initArguments()
        // A missing arguments bundle or missing key both fall back to TAB_DOWNLOADED.
        viewpagerIndex = arguments?.getInt(AppConstants.keyCityType, TAB_DOWNLOADED) ?: TAB_DOWNLOADED
    }

    override fun initViews() {
        super.initViews()
        mOffline = (activity as OffLineMapActivity).getOfflineMap()   //获得离线地图引用

        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)
        // The adapter receives these same list instances, so later clear and add calls change what
        // it draws without passing it new data.
        adapter = CityMapListAdapter(
            activity!!,
            this,
            downloadFinishIds,
            downloadIds,
            pauseDownloadIds,
            wattingForDownloadIds
        )
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // A null list becomes empty, so both tabs then show no rows.
        val mAllMicCitys = mOffline.offlineCityList ?: ArrayList() //返回所有支持离线地图的城市，包含上一次下载中可能会断开的城市

        //前32条记录与其余城市分别显示在不同选项卡
        val splitIndex = minOf(32, mAllMicCitys.size)
        // With 40 cities, splitIndex is 32: this tab gets indices 0 to 31 and the other gets 32 to
        // 39. With 20 cities, this tab gets all 20 and the other gets the empty range 20 to 20.
        if (viewpagerIndex == TAB_DOWNLOADED) {
            records.addAll(mAllMicCitys.subList(0, splitIndex))  //把全国和直辖市和特别行政区加到集合中
            for (record in records) {
                (record.cityName+"  id = "+record.cityID).logd(logTag)
            }
        } else {
            records.addAll(mAllMicCitys.subList(splitIndex, mAllMicCitys.size))
        }
        adapter?.setNewData(records)
        // Runs after setNewData so the row states reflect the SDK's current download info.
        filterList()
    }

    override fun initData() {
        super.initData()
        // Paired with the unregister call in releaseData.
        activity?.registerReceiver(broadcastReceiver, IntentFilter(AppConstants.broadcastOfflineMapChange)) //注册刷新
    }

    /**
     * When offline, the toast is posted to Main and the coroutine returns before update info is
     * read. When online, a city the SDK reports as WAITING is added once, on Main, and only its
     * row is refreshed.
     */
    override fun onCityMapListAdapterItemDown(cityId: Int, position: Int) {
        jobCoroutineScope.launch(Dispatchers.IO) {
            if (context != null && isOnline(context!!)) {
                mOffline.start(cityId)
                // Lets other screens that listen for this action refresh their lists.
                activity?.sendBroadcast(Intent(AppConstants.broadcastNotifyDownloadMapList))
            } else {
                jobCoroutineScope.launch(Dispatchers.Main) {
                    context!!.toast(R.string.network_error)
                }
                return@launch
            }
            val info = mOffline.getUpdateInfo(cityId)
            if (info != null && info.status == MKOLUpdateElement.WAITING) {
                if (!wattingForDownloadIds.contains(cityId)) {
                    jobCoroutineScope.launch(Dispatchers.Main) {
                        wattingForDownloadIds.add(info.cityID)
                        adapter?.notifyItemChanged(position)
                    }
                }
            }
        }
    }

    /**
     * The download is started on the parent id. Afterwards each child that the SDK reports as
     * WAITING is added once, and the parent's row is refreshed. A child in any other state is only
     * picked up by the next filterList.
     */
    override fun onCityMaoListAdapterItemAllDown(cityId: Int, position: Int, child: List<MKOLSearchRecord>) {
        jobCoroutineScope.launch(Dispatchers.IO) {
            //一键下载所有子城市，使用启动下载父城市的方案
            if (context != null && isOnline(context!!)) {
                mOffline.start(cityId)
                activity?.sendBroadcast(Intent(AppConstants.broadcastNotifyDownloadMapList))
            } else {
                jobCoroutineScope.launch(Dispatchers.Main) {
                    context!!.toast(R.string.network_error)
                }
                return@launch
            }

            jobCoroutineScope.launch(Dispatchers.Main) {
                for (record in child) {
                    val mkolUpdateElement = mOffline.getUpdateInfo(record.cityID)
                    if (mkolUpdateElement != null && mkolUpdateElement.status == MKOLUpdateElement.WAITING) {
                        if (!wattingForDownloadIds.contains(mkolUpdateElement.cityID)) {
                            // This runs on main, where the adapter reads the same list.
                            wattingForDownloadIds.add(mkolUpdateElement.cityID)
                        }
                    }
                }
                adapter?.notifyItemChanged(position)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops coroutines still queued so they do not touch the adapter after destruction.
        jobCoroutineScope.cancel()
    }

    /**
     * With pause set, the id moves from downloading to paused. Otherwise it is added to
     * downloading and, at ratio 100, also to finished, so it ends up in both lists. A resumed city
     * stays in the paused list until the next filterList.
     */
    fun updateCityState(cityId: Int, ratio: Int, pause: Boolean) {
        jobCoroutineScope.launch(Dispatchers.Main) {
            if (pause) {  //如果是暂停状态,则将其在正在下载中的列表里移除,加入到下载暂停列表中
                if (downloadIds.contains(cityId)) {
                    downloadIds.remove(cityId)
                    adapter?.notifyDataSetChanged()
                }
                if (!pauseDownloadIds.contains(cityId)) {
                    pauseDownloadIds.add(cityId)
                    adapter?.notifyDataSetChanged()
                }
            } else {
                if (!downloadIds.contains(cityId)) {
                    downloadIds.add(cityId)
                    adapter?.notifyDataSetChanged()
                }
                if (ratio == 100) {
                    if (!downloadFinishIds.contains(cityId)) {
                        downloadFinishIds.add(cityId)
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }




    //更新城市下载状态的广播
    private val broadcastReceiver     = object : BroadcastReceiver() {
        // Other actions are ignored even if they reach this receiver.
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == AppConstants.broadcastOfflineMapChange) {
                filterList()
            }
        }
    }

    /**
     * Rebuilds the finished, downloading, paused and waiting id lists from the SDK's update info.
     */
    private fun filterList() {
        // Each city ends up in at most one list. Ratio 100 wins over any status, and statuses
        // other than DOWNLOADING, SUSPENDED and WAITING are left out. For example, a SUSPENDED
        // city at ratio 100 counts as finished.
        downloadFinishIds.clear()
        downloadIds.clear()
        pauseDownloadIds.clear()
        wattingForDownloadIds.clear()
        val list = mOffline.allUpdateInfo
        if (list != null) {
            for (element in list) {
                if (element.ratio == 100) { //下载完成的保存在已下载列表
                    downloadFinishIds.add(element.cityID)
                } else { //未下载完成有下载中、暂停、等待状态
                    if (element.status == MKOLUpdateElement.DOWNLOADING) {  //正在下载的保存在下载中列表
                        downloadIds.add(element.cityID)
                    } else if (element.status == MKOLUpdateElement.SUSPENDED) { //暂停中的保存在暂停下载列表
                        pauseDownloadIds.add(element.cityID)
                    } else if (element.status == MKOLUpdateElement.WAITING) { //等待中的保存在等待下载列表
                        wattingForDownloadIds.add(element.cityID)
                    }
                }
            }
        }
        // The lists are filled on the caller's thread, but the adapter refresh is posted to Main.
        jobCoroutineScope.launch(Dispatchers.Main) {
            adapter?.notifyDataSetChanged()
        }
    }

    override fun releaseData() {
        super.releaseData()
        // Undoes the registration made in initData.
        activity?.unregisterReceiver(broadcastReceiver)
    }

}
