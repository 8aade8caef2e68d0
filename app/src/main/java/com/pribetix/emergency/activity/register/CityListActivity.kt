/*
 * Shows the cities of one province, read from the bundled city JSON, and returns the tapped city's
 * name to the caller. The province id arrives as an intent extra in initViews. initData parses
 * every city and keeps only those whose proID matches. A tap sets RESULT_OK with the name under
 * keyArea, then finishes.
 */
package com.pribetix.emergency.activity.register

import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.pribetix.emergency.R
import com.pribetix.emergency.adapter.CityListAdapter
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.model.City
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import kotlinx.android.synthetic.main.activity_countrylist.*

class CityListActivity : ToolbarActivity(), CityListAdapter.onCityListAdapterListener {

    private lateinit var adapter: CityListAdapter
    // Stays -1 when the extra is absent; the list then holds only cities whose proID is -1, if
    // any.
    private var provinceId = -1

    override fun onCityListAdapterItemClick(item: City) {
        val intent = Intent()
        intent.putExtra(AppConstants.keyArea, item.name)
        setResult(Activity.RESULT_OK, intent)
        ActivityNavigator.finishActivity(this)
    }

    override fun getActionTextId(): Int = 0

    override fun getToolbarTitleId(): Int = 0

    override fun getTitleId(): Int = R.string.current_city

    override fun initViews() {
        super.initViews()
        provinceId = intent.getIntExtra(AppConstants.keyProvinceId, -1)
    }

    override fun initData() {
        super.initData()
        // The whole raw file is read and parsed each time initData runs.
        val json = ResourceUtils.getResources()
                .openRawResource(R.raw.city).bufferedReader().readText()
        val cities = JSON.parseArray(json, City::class.java)
        adapter = CityListAdapter(this)
        recyclerView.setHasFixedSize(false)
        recyclerView.layoutManager = LinearLayoutManager(activityContext, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        val list = ArrayList<City>()
        cities.forEach {
            // Example: with provinceId 5, only entries whose proID is 5 reach the adapter.
            if (it.proID == provinceId) {
                list.add(it)
            }
        }
        adapter.setNewData(list)
    }

    override fun getContentBackground(): Int = 0

    override fun getLayoutId(): Int = R.layout.activity_countrylist
}
