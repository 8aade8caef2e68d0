/*
 * Shows the offline map packages known to the host's MKOfflineMap in two lists, finished ones and
 * unfinished ones, and lets the user start, pause, delete or view each city. initViews splits
 * allUpdateInfo by status into the two lists and hands them to the adapters; later changes arrive
 * through updateItemStatus, through the download-list broadcast, or through clicks on rows and the
 * two "all" buttons. After a pause or delete, the fragment sends broadcastOfflineMapChange and
 * tells the host activity through OnStopDownloadListener. offlineMap and the adapters are
 * lateinit, so every handler depends on initViews having run first.
 */
package com.pribetix.emergency.activity.map

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.baidu.mapapi.map.offline.MKOLUpdateElement
import com.baidu.mapapi.map.offline.MKOfflineMap
import com.pribetix.emergency.R
import com.pribetix.emergency.adapter.DownloadCompleteMapListAdapter
import com.pribetix.emergency.adapter.DownloadingMapListAdapter
import com.pribetix.emergency.base.BaseFragment
import com.pribetix.emergency.base.JobCoroutineScope
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.extension.isOnline
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import luyao.util.ktx.ext.toast

/**
 * Receives its own row callbacks from both adapters and its own clicks on the "download all" and
 * "pause all" buttons, so no other object handles these events.
 */
class DownloadManagerFragment :
    BaseFragment(),
    DownloadCompleteMapListAdapter.onDownloadCompleteMapListAdapter,
    DownloadingMapListAdapter.onDownloadingMapListAdapterListener, View.OnClickListener {

    /* mKOfflineMap操作对象 */
    private lateinit var offlineMap: MKOfflineMap
    /**
     * Holds every package whose status is neither FINISHED nor UNDEFINED, one entry per cityID;
     * entries are replaced in place with fresh MKOLUpdateElement objects when their state changes.
     */
    private val downloadingList: MutableList<MKOLUpdateElement> = ArrayList()
    /**
     * Holds the packages with FINISHED status, plus items that updateItemStatus moves here at
     * ratio 100.
     */
    private val completeList: MutableList<MKOLUpdateElement> = ArrayList()
    private lateinit var completeAdapter: DownloadCompleteMapListAdapter
    private lateinit var downloadingAdapter: DownloadingMapListAdapter
    /**
     * Runs the online checks started by the two download actions and is cancelled in onDestroy.
     */
    private val scope: JobCoroutineScope by lazy { JobCoroutineScope() }
    /**
     * Set in onAttach from the host activity and told the cityID of each package that is paused or
     * deleted.
     */
    private lateinit var listener: OnStopDownloadListener

    /*
     *   广播接收者
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        // Only broadcastNotifyDownloadMapList is acted on, so it adds new unfinished packages and
        // never removes or updates existing rows.
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == AppConstants.broadcastNotifyDownloadMapList) {
                addMissingDownloads()//缺失集合元素的补全
            }
        }
    }

    /**
     * Gives each adapter its fragment-owned list, then hides each section header whose list is
     * empty.
     */
    private fun setupRecyclerViews() {
        requireView().findViewById<RecyclerView>(R.id.rcv_download_completes).apply {
            setHasFixedSize(false)
            // reverseLayout is true, so the last element of the list is drawn at the top; the same
            // applies to the downloading list below.
            layoutManager = LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, true)
            completeAdapter = DownloadCompleteMapListAdapter(this@DownloadManagerFragment)
            completeAdapter.setNewData(completeList)
            adapter = completeAdapter
        }

        requireView().findViewById<RecyclerView>(R.id.rcv_downloading).apply {
            setHasFixedSize(false)
            layoutManager = LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, true)
            downloadingAdapter = DownloadingMapListAdapter(this@DownloadManagerFragment)
            downloadingAdapter.setNewData(downloadingList)
            adapter = downloadingAdapter
        }

        // A section stays hidden while its list is empty, so an empty category shows no header.
        requireView().findViewById<LinearLayout>(R.id.ll_downloading)
            .setVisibility(if (downloadingList.isEmpty()) View.GONE else View.VISIBLE)
        requireView().findViewById<LinearLayout>(R.id.ll_download_completes)
            .setVisibility(if (completeList.isEmpty()) View.GONE else View.VISIBLE)
    }

    /**
     * Sets the two buttons to one of three states from the downloading list: empty disables both;
     * any DOWNLOADING entry enables only "pause all"; otherwise, for example when every entry is
     * paused, only "download all" is enabled.
     */
    private fun updateButtons() {
        if (downloadingList.isEmpty()) {
            /*
             * 没有下载项时，全部下载和全部暂停都显示为不可用状态，图标和字体颜色都为暗色
             */
            requireView().findViewById<ImageView>(R.id.iv_down_all).setImageResource(R.drawable.button_offline_download_all_disable)
            requireView().findViewById<TextView>(R.id.tv_down_all).setTextColor(ResourceUtils.getColor(R.color.map_btn_color_dark))

            requireView().findViewById<ImageView>(R.id.iv_stop_all).setImageResource(R.drawable.button_offline_stop_all_disable)
            requireView().findViewById<TextView>(R.id.tv_stop_all).setTextColor(ResourceUtils.getColor(R.color.map_btn_color_dark))
        } else {
            // One downloading entry is enough to disable "download all", even if the rest are
            // paused.
            if (downloadingList.any { it.status == MKOLUpdateElement.DOWNLOADING }) {
                /*
                 * 有离线地图在下载中时，全部下载显示为不可用状态，全部暂停显示为可用状态
                 */
                requireView().findViewById<ImageView>(R.id.iv_down_all).setImageResource(R.drawable.button_offline_download_all_disable)
                requireView().findViewById<TextView>(R.id.tv_down_all).setTextColor(ResourceUtils.getColor(R.color.map_btn_color_dark))

                requireView().findViewById<ImageView>(R.id.iv_stop_all).setImageResource(R.drawable.button_offline_stop_all)
                requireView().findViewById<TextView>(R.id.tv_stop_all).setTextColor(Color.WHITE)
            } else {
                /*
                 * 没有离线地图在下载中时，全部下载显示为可用状态，全部暂停显示为不可用状态
                 */
                requireView().findViewById<ImageView>(R.id.iv_down_all).setImageResource(R.drawable.button_offline_download_all)
                requireView().findViewById<TextView>(R.id.tv_down_all).setTextColor(Color.WHITE)

                requireView().findViewById<ImageView>(R.id.iv_stop_all).setImageResource(R.drawable.button_offline_stop_all_disable)
                requireView().findViewById<TextView>(R.id.tv_stop_all).setTextColor(ResourceUtils.getColor(R.color.map_btn_color_dark))
            }
        }
    }

    /**
     * Compares the map's current update info with downloadingList by cityID and appends only the
     * cities it lacks, so an entry is never added twice when this runs again.
     */
    private fun addMissingDownloads() {
        /**
         * 当有新的下载任务被添加后，
         * 把下载列表中还没有的下载项补齐
         */
        offlineMap.allUpdateInfo
            ?.filter {
                // The same status rule as initViews, so appended items would also have gone into
                // the downloading list at start-up.
                it.status != MKOLUpdateElement.UNDEFINED
                        && it.status != MKOLUpdateElement.FINISHED
            }
            ?.let { list ->
                downloadingList
                    .map { info -> info.cityID }
                    .let { listId ->
                        list
                            .filter { info -> !listId.contains(info.cityID) }
                            .takeIf { it.isNotEmpty() }
                            ?.let {
                                // Adding in reverse keeps the new items in their original order on
                                // screen under the reversed layout; new [A, B] is added as B then
                                // A, so A is drawn on top.
                                it.reversed().forEach { mkolUpdateElement ->
                                    downloadingAdapter.addData(mkolUpdateElement)
                                }
                                // Uses view? because a broadcast can arrive when the fragment has
                                // no view, and in that case the buttons are not refreshed either.
                                view?.findViewById<LinearLayout>(R.id.ll_downloading)?.setVisibility(View.VISIBLE)
                                view?.let { updateButtons() }
                            }
                    }
            }
    }

    /**
     * Needs a host of type OffLineMapActivity for the cast; a null allUpdateInfo leaves both lists
     * empty, which hides both sections and disables both buttons.
     */
    override fun initViews() {
        super.initViews()
        //获取一个MKOfflineMap对象
        offlineMap = (activity as OffLineMapActivity).getOfflineMap()
        //获取所有下载列表信息
        offlineMap.allUpdateInfo?.apply {
            //筛选出可用的离线地图信息
            completeList.addAll(filter { it.status == MKOLUpdateElement.FINISHED })
            //筛选出不可用的离线地图信息
            downloadingList.addAll(filter {
                // UNDEFINED entries go into neither list, so they are never shown.
                it.status != MKOLUpdateElement.FINISHED
                        && it.status != MKOLUpdateElement.UNDEFINED
            })
        }
        //设置适配器
        setupRecyclerViews()
        // Runs after setupRecyclerViews so the button state matches the lists just loaded.
        updateButtons()
    }

    /**
     * Unregisters the receiver that initData registered on the same activity.
     */
    override fun releaseData() {
        super.releaseData()
        activity?.unregisterReceiver(downloadReceiver)
    }

    /**
     * The cast throws ClassCastException if the host activity does not implement
     * OnStopDownloadListener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = activity as OnStopDownloadListener
    }

    /**
     * Matches the clicked view against the two button frames found again in the current view; only
     * these two frames are given this listener, in initData.
     */
    override fun onClick(v: View) {
        when (v) {
            requireView().findViewById<FrameLayout>(R.id.fl_stop_all) -> {
                //遍历下载列表，暂停所有下载项
                downloadingList.forEachIndexed { index, mkolUpdateElement ->
                    offlineMap.pause(mkolUpdateElement.cityID)
                    // Reads the state back after pausing and puts the fresh element at the same
                    // index, so the rows show the paused status; the listener is told every cityID
                    // in the list.
                    offlineMap.getUpdateInfo(mkolUpdateElement.cityID)
                        .run {
                            downloadingList[index] = this
                            //通知宿主页面该城市已暂停
                            listener.onStopDownload(mkolUpdateElement.cityID)
                        }
                }
                //刷新界面显示
                downloadingAdapter.notifyDataSetChanged()
                // Sent once after the whole loop rather than once per city.
                activity?.sendBroadcast(Intent(AppConstants.broadcastOfflineMapChange))
                updateButtons()
            }

            requireView().findViewById<FrameLayout>(R.id.fl_down_all) -> {
                // Runs on an IO coroutine because the online check may block; the button refresh
                // is posted back to Main since views may only be touched there. The list is copied
                // here on Main, where broadcasts and progress updates change it.
                val elements = downloadingList.toList()
                scope.launch(Dispatchers.IO) {
                    /*
                     * 有网络时开始下载全部下载项，否则提示网络错误
                     */
                    when (context?.isOnline()) {
                        true -> {
                            // The last element, drawn at the top by the reversed layout, is
                            // started before the loop, and the loop then starts every element,
                            // including that one again.
                            elements.lastOrNull()?.let { offlineMap.start(it.cityID) }
                            elements.forEach { doneElement ->
                                offlineMap.start(doneElement.cityID)
                            }
                            // 刷新界面显示
                            scope.launch(Dispatchers.Main) {
                                updateButtons()
                            }
                        }
                        else -> {
                            scope.launch(Dispatchers.Main) {
                                requireContext().toast(R.string.network_error)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels the scope used by the online-check coroutines when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    /**
     * The row is removed only when offlineMap.remove reports success; on failure nothing changes
     * and no broadcast is sent.
     */
    override fun onDownloadCompleteMapListAdapterItemClickDelete(
        item: MKOLUpdateElement,
        position: Int
    ) {
        // The header check after the removal reads completeList, so the section hides once its
        // last row is gone.
        if (offlineMap.remove(item.cityID)) {
            completeAdapter.remove(position)
            requireView().findViewById<LinearLayout>(R.id.ll_download_completes)
                .setVisibility(if (completeList.isEmpty()) View.GONE else View.VISIBLE)
            activity?.sendBroadcast(Intent(AppConstants.broadcastOfflineMapChange))
        }
    }

    /**
     * Opens ShowCityMapActivity for the finished city, passing its centre coordinates, id, name
     * and level in the intent.
     */
    override fun onDownloadCompleteMapListAdapterItemClickLook(item: MKOLUpdateElement) {
        Intent(requireActivity(), ShowCityMapActivity::class.java).apply {
            putExtra(AppConstants.keyLongitude, item.geoPt.longitude)
            putExtra(AppConstants.keyLatitude, item.geoPt.latitude)
            putExtra(AppConstants.keyCityId, item.cityID)
            putExtra(AppConstants.keyCityName, item.cityName)
            putExtra(AppConstants.keyCityLevel, item.level)
        }.let { intent ->
            ActivityNavigator.startActivityWithTransition(
                requireActivity(),
                ShowCityMapActivity::class.java,
                intent
            )
        }
    }

    /**
     * Like the finished-list delete, but it also refreshes the buttons and notifies the host,
     * since a removed entry may have been the only one downloading.
     */
    override fun onDownloadingMapListAdapterItemClickDelete(
        item: MKOLUpdateElement,
        position: Int
    ) {
        if (offlineMap.remove(item.cityID)) {
            downloadingAdapter.remove(position)
            requireView().findViewById<LinearLayout>(R.id.ll_downloading)
                .setVisibility(if (downloadingList.isEmpty()) View.GONE else View.VISIBLE)
            activity?.sendBroadcast(Intent(AppConstants.broadcastOfflineMapChange))
            updateButtons()
            // Passes the cityID, not the adapter position, even though the interface parameter is
            // named position.
            listener.onStopDownload(item.cityID)
        }
    }

    /**
     * Checks connectivity on IO and starts the city on Main; it leaves the list and buttons
     * unchanged, and a null context goes to the network-error branch.
     */
    override fun onDownloadingMapListAdapterItemClickDown(
        item: MKOLUpdateElement,
        position: Int
    ) {
        scope.launch(Dispatchers.IO) {
            when (context?.isOnline()) {
                true -> {
                    scope.launch(Dispatchers.Main) {
                        // Starts only this city; the row and buttons change only when
                        // updateItemStatus later receives its new state.
                        offlineMap.start(item.cityID)
                    }
                }
                else -> {
                    scope.launch(Dispatchers.Main) {
                        requireContext().toast(R.string.network_error)
                    }
                }
            }
        }
    }

    override fun onDownloadingMapListAdapterItemClickLook(item: MKOLUpdateElement) {
        Intent(requireActivity(), ShowCityMapActivity::class.java).apply {
            this.putExtra(AppConstants.keyLongitude, item.geoPt.longitude)
            this.putExtra(AppConstants.keyLatitude, item.geoPt.latitude)
            this.putExtra(AppConstants.keyCityId, item.cityID)
            this.putExtra(AppConstants.keyCityName, item.cityName)
            this.putExtra(AppConstants.keyCityLevel, item.level)
        }.let { intent ->
            ActivityNavigator.startActivityWithTransition(
                requireActivity(),
                ShowCityMapActivity::class.java,
                intent
            )
        }
    }

    /**
     * Unlike "pause all", this updates the row, broadcasts and notifies the host only when pause
     * returns true.
     */
    override fun onDownloadingMapListAdapterItemClickStop(item: MKOLUpdateElement, position: Int) {
        if (offlineMap.pause(item.cityID)) {
            offlineMap.getUpdateInfo(item.cityID)
                .run {
                    // Replaces the element by position with the state read back from the map, then
                    // redraws just that row.
                    downloadingList[position] = this
                    downloadingAdapter.notifyItemChanged(position)
                }
            activity?.sendBroadcast(Intent(AppConstants.broadcastOfflineMapChange))
            updateButtons()

            listener.onStopDownload(item.cityID)
        }
    }


    /**
     * Merges one progress report into the lists by cityID; only a ratio of exactly 100 moves the
     * item to the finished list, and any other value adds or updates it in the downloading list.
     */
    fun updateItemStatus(item: MKOLUpdateElement) {
        // For ratio 100, removes the city from the downloading list if it is there, and adds it to
        // the finished list marked FINISHED only if it is not already present, so a repeated
        // report does not make a second finished row.
        if (item.ratio == 100) {
            downloadingList
                .indexOfFirst { element -> element.cityID == item.cityID }
                .takeIf { it != -1 }
                ?.let { index ->
                    downloadingAdapter.remove(index)
                    view?.findViewById<LinearLayout>(R.id.ll_downloading)
                        ?.setVisibility(if (downloadingList.isEmpty()) View.GONE else View.VISIBLE)
                }
            // takeIf keeps only -1, so the block runs only for a city not yet in completeList.
            completeList
                .indexOfFirst { element -> element.cityID == item.cityID }
                .takeIf { it == -1 }
                ?.let {
                    item.status = MKOLUpdateElement.FINISHED
                    completeAdapter.addData(item)
                    view?.findViewById<LinearLayout>(R.id.ll_download_completes)
                        ?.setVisibility(if (completeList.isEmpty()) View.GONE else View.VISIBLE)
                }
        } else {
            // An unknown cityID is appended; for a known one, addData's non-null Unit result skips
            // the elvis branch, so the replace path below runs only when the city was found.
            downloadingList
                .indexOfFirst { element -> element.cityID == item.cityID }
                .takeIf { it == -1 }
                ?.let {
                    downloadingAdapter.addData(item)
                } ?: kotlin.run {
                downloadingList.indexOfFirst { element -> element.cityID == item.cityID }
                    .takeIf { index -> index != -1 }
                    ?.let { index ->
                        (downloadingList[index].status)
                            .let { status ->
                                downloadingList[index] = item
                                // A changed status triggers a full rebind; an unchanged status,
                                // for example DOWNLOADING with progress 40 then 55, triggers
                                // notifyItemChanged with the "notify" payload, so the adapter can
                                // do a partial bind.
                                item.status
                                    .takeIf { !(it == status) }
                                    ?.let { downloadingAdapter.notifyItemChanged(index) }
                                    ?: downloadingAdapter.notifyItemChanged(index, "notify")
                            }
                    }
            }
            view?.findViewById<LinearLayout>(R.id.ll_downloading)
                ?.setVisibility(if (downloadingList.isEmpty()) View.GONE else View.VISIBLE)
        }
        // Buttons are refreshed only while a view exists, because updateButtons calls requireView.
        view?.let { updateButtons() }

    }

    /**
     * Wires the two button frames to onClick and starts listening for the download-list broadcast,
     * which releaseData unregisters.
     */
    override fun initData() {
        super.initData()
        requireView().findViewById<FrameLayout>(R.id.fl_stop_all).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.fl_down_all).setOnClickListener(this)
        activity?.registerReceiver(
            downloadReceiver,
            IntentFilter(AppConstants.broadcastNotifyDownloadMapList)
        )
    }

    /**
     * The view ids looked up throughout the fragment come from this layout.
     */
    override fun getLayoutId(): Int = R.layout.fragment_download_manager

    /**
     * 通知宿主页面某个城市的离线地图已暂停或删除
     */
    interface OnStopDownloadListener {
        /**
         * Every call shown here passes a cityID as this argument.
         */
        fun onStopDownload(position: Int)
    }
}
