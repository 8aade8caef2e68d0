/*
 * Manages offline map cities with a search box backed by the offline map engine and a two-tab view
 * pager of CityListFragment pages. Four lists of city ids, one per download state, are filled from
 * the engine's update info and then adjusted by updateCityState and the adapter's download
 * callbacks. The search adapter holds these same list objects, so they are cleared and refilled in
 * place, never reassigned. initViews must run before loadCityStates, searching or downloading,
 * since it takes mOffline from the hosting OffLineMapActivity. initData registers a receiver that
 * reloads states on change broadcasts, releaseData unregisters it, and onDestroy cancels all
 * coroutines.
 */
package com.pribetix.emergency.activity.map

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import com.baidu.mapapi.map.offline.MKOLSearchRecord
import com.baidu.mapapi.map.offline.MKOfflineMap
import com.pribetix.emergency.R
import com.pribetix.emergency.adapter.CityListPageAdapter
import com.pribetix.emergency.adapter.CityMapListAdapter
import com.pribetix.emergency.base.BaseFragment
import com.pribetix.emergency.base.JobCoroutineScope
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.extension.isOnline
import kotlinx.android.synthetic.main.fragment_city_manager.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import luyao.util.ktx.ext.toast

class CityManagerFragment : BaseFragment(), TextWatcher, View.OnClickListener, ViewPager.OnPageChangeListener,
    CityMapListAdapter.onCityMapListAdapterListener {

    /**
     * Engine shared with the hosting activity, assigned in initViews; any earlier access throws.
     */
    private lateinit var mOffline: MKOfflineMap
    /**
     * Stays null until the first non-empty search, so every notify call through ?. is skipped
     * before then.
     */
    private var searchResults: CityMapListAdapter? = null

    private lateinit var domesticFragment: CityListFragment
    private lateinit var internationalFragment: CityListFragment

    /**
     * Passed by reference to CityMapListAdapter, which reads them when binding rows, so changes
     * show after a notify call.
     */
    private val completedCityIds = mutableListOf<Int>()
    private val downloadingCityIds = mutableListOf<Int>()
    private val suspendedCityIds = mutableListOf<Int>()
    private val waitingDownloadCityIds = mutableListOf<Int>()

    private val coroutineScope: JobCoroutineScope by lazy { JobCoroutineScope() }
    /**
     * Reloads all four state lists when the offline map change broadcast arrives.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == AppConstants.broadcastOfflineMapChange) {
                loadCityStates()
            }
        }
    }

    /**
     * The lists are rebuilt from scratch on each call. A ratio of 100 is tested first, so a city
     * at 100 with status 1 lands only in completed. A city below 100 whose status is not 1, 2 or 3
     * goes in no list. If allUpdateInfo is null, all four lists stay empty.
     */
    private fun loadCityStates() {
        downloadingCityIds.clear()
        completedCityIds.clear()
        suspendedCityIds.clear()
        waitingDownloadCityIds.clear()
        val mapUpdates = mOffline.allUpdateInfo
        if (mapUpdates != null) {
            for (mapUpdate in mapUpdates) {
                // status 1: downloading, 3: suspended, 2: waiting
                if (mapUpdate.ratio == 100) {
                    completedCityIds.add(mapUpdate.cityID)
                } else if (mapUpdate.status == 1) {
                    downloadingCityIds.add(mapUpdate.cityID)
                } else if (mapUpdate.status == 3) {
                    suspendedCityIds.add(mapUpdate.cityID)
                } else if (mapUpdate.status == 2) {
                    waitingDownloadCityIds.add(mapUpdate.cityID)
                }
            }
        }
        // The refresh is posted to the main thread because notifying the adapter updates views.
        coroutineScope.launch(Dispatchers.Main) {
            searchResults?.notifyDataSetChanged()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_city_manager
    }

    /**
     * The selected tab shows its underline with black 18sp text, and the other hides it with gray
     * 14sp text. Any position other than 0 or 1 leaves both headers unchanged.
     */
    private fun checkTabByPosition() {
        if (viewpager.currentItem == 0) {
            line_domestic.visibility = View.VISIBLE
            tv_domestic.setTextColor(Color.BLACK)
            tv_domestic.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)

            line_international.visibility = View.GONE
            tv_international.setTextColor(ResourceUtils.getColor(R.color.colorGary))
            tv_international.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        } else if (viewpager.currentItem == 1) {
            line_domestic.visibility = View.GONE
            tv_domestic.setTextColor(ResourceUtils.getColor(R.color.colorGary))
            tv_domestic.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)

            line_international.visibility = View.VISIBLE
            tv_international.setTextColor(Color.BLACK)
            tv_international.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        }
    }

    /**
     * Reads ed_search directly, not s. Typing "a" shows the search results and hides ll_list, and
     * clearing the box brings the list back.
     */
    override fun afterTextChanged(s: Editable?) {
        if (ed_search.text.length > 0) {
            // The adapter and layout manager are built once, and later searches only replace the
            // adapter's data.
            if (searchResults == null) {
                rcv_search.setHasFixedSize(false)
                rcv_search.layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)
                searchResults = CityMapListAdapter(
                    activity!!,
                    this,
                    completedCityIds,
                    downloadingCityIds,
                    suspendedCityIds,
                    waitingDownloadCityIds
                )
                rcv_search.adapter = searchResults
            }
            val records = mOffline.searchCity(ed_search.text.toString())
            searchResults?.setNewData(records)
            rcv_search.visibility = View.VISIBLE
            ll_list.visibility = View.GONE
        } else {
            rcv_search.visibility = View.GONE
            ll_list.visibility = View.VISIBLE
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * Balances the registerReceiver call in initData.
     */
    override fun releaseData() {
        super.releaseData()
        activity?.unregisterReceiver(updateReceiver)
    }

    /**
     * Starts the download for cityId, then marks every child city the engine now reports as
     * waiting (status 2) before refreshing that one row.
     */
    override fun onCityMaoListAdapterItemAllDown(
        cityId: Int,
        position: Int,
        child: List<MKOLSearchRecord>
    ) {
        coroutineScope.launch(Dispatchers.IO) {
            // The network check runs on IO, and when offline only a toast is shown, on the main
            // thread.
            if (context != null && context!!.isOnline()) {
                mOffline.start(cityId)
                // Tells other listeners that the download list changed.
                activity?.sendBroadcast(Intent(AppConstants.broadcastNotifyDownloadMapList))
                // On main, where the adapter reads the list, child cities already in the waiting
                // state are added to the waiting list, duplicates skipped, and the row refreshed.
                coroutineScope.launch(Dispatchers.Main) {
                    for (record in child) {
                        val info = mOffline.getUpdateInfo(record.cityID)
                        if (info != null && info.status == 2 && !waitingDownloadCityIds.contains(info.cityID)) {
                            waitingDownloadCityIds.add(info.cityID)
                        }
                    }
                    searchResults?.notifyItemChanged(position)
                }
            } else {
                coroutineScope.launch(Dispatchers.Main) { context!!.toast(R.string.network_not_work) }
            }
        }
    }

    /**
     * Starts one city and reads its update info straight away. If the engine returns status 2 and
     * the city is not listed yet, the id is added on the main thread and the row refreshed.
     */
    override fun onCityMapListAdapterItemDown(cityId: Int, position: Int) {
        coroutineScope.launch(Dispatchers.IO) {
            if (context != null && context!!.isOnline()) {
                mOffline.start(cityId)
                activity?.sendBroadcast(Intent(AppConstants.broadcastNotifyDownloadMapList))
                val info = mOffline.getUpdateInfo(cityId)
                    ?: run {
                        return@launch
                    }
                if (info.status == 2 && !waitingDownloadCityIds.contains(cityId)) {
                    coroutineScope.launch(Dispatchers.Main) {
                        waitingDownloadCityIds.add(info.cityID)
                        searchResults?.notifyItemChanged(position)
                    }
                }
            } else {
                coroutineScope.launch(Dispatchers.Main) { context!!.toast(R.string.network_not_work) }
            }
        }
    }

    /**
     * Only switches the page; the restyling comes from onPageSelected.
     */
    override fun onClick(v: View) {
        when (v) {
            fl_domestic -> {
                viewpager.setCurrentItem(0)
            }
            fl_international -> {
                viewpager.setCurrentItem(1)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops pending posted work from touching views after destroy.
        coroutineScope.cancel()
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        checkTabByPosition()
    }

    /**
     * For a suspended city, the id moves from downloading to suspended. Otherwise it is added to
     * downloading, and at 100 also to completed, while staying in downloading. For example, (7,
     * 100, false) leaves 7 in both lists. This path never removes an id from suspended.
     */
    fun updateCityState(cityId: Int, progress: Int, isSuspended: Boolean) {
        coroutineScope.launch(Dispatchers.Main) {
            if (isSuspended) {
                if (downloadingCityIds.contains(cityId)) {
                    downloadingCityIds.remove(cityId)
                    searchResults?.notifyDataSetChanged()
                }
                if (!suspendedCityIds.contains(cityId)) {
                    suspendedCityIds.add(cityId)
                    searchResults?.notifyDataSetChanged()
                }
            } else {
                if (!downloadingCityIds.contains(cityId)) {
                    downloadingCityIds.add(cityId)
                    searchResults?.notifyDataSetChanged()
                }
                if (progress == 100 && !completedCityIds.contains(cityId)) {
                    completedCityIds.add(cityId)
                    searchResults?.notifyDataSetChanged()
                }
            }
        }
        // Both tabs are updated at once, before the posted list changes above have run.
        domesticFragment.updateCityState(cityId, progress, isSuspended)
        internationalFragment.updateCityState(cityId, progress, isSuspended)
    }

    /**
     * loadCityStates needs mOffline, so the cast and assignment must come first.
     */
    override fun initViews() {
        super.initViews()
        mOffline = (activity as OffLineMapActivity).offlineMap

        loadCityStates()

        // The first page is given TAB_DOWNLOADED and the second TAB_UPDATING through keyCityType.
        domesticFragment = CityListFragment()
        domesticFragment.arguments = Bundle().apply {
            putInt(AppConstants.keyCityType, CityListFragment.TAB_DOWNLOADED)
        }
        internationalFragment = CityListFragment()
        internationalFragment.arguments = Bundle().apply {
            putInt(AppConstants.keyCityType, CityListFragment.TAB_UPDATING)
        }
        viewpager.adapter = CityListPageAdapter(
            childFragmentManager,
            domesticFragment,
            internationalFragment
        )
    }

    /**
     * Listeners and the receiver are attached here, after initViews has created the fragments and
     * mOffline that their callbacks use.
     */
    override fun initData() {
        super.initData()
        ed_search.addTextChangedListener(this)
        fl_domestic.setOnClickListener(this)
        fl_international.setOnClickListener(this)
        viewpager.addOnPageChangeListener(this)
        activity?.registerReceiver(
            updateReceiver,
            IntentFilter(AppConstants.broadcastOfflineMapChange)
        )

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
