/*
 * Lets the user pick a country from the bundled country JSON and returns its name to the caller.
 * Tapping the entry whose zh field equals the fixed Chinese name opens ProvinceListActivity for
 * result with requestCode10003 instead. When that result comes back OK with data, this screen
 * passes the same intent upward and finishes. Any other tap returns the country's zh text under
 * keyArea directly.
 */
package com.pribetix.emergency.activity.register

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.pribetix.emergency.R
import com.pribetix.emergency.adapter.CountryListAdapter
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.model.Country
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import kotlinx.android.synthetic.main.activity_countrylist.*

class CountryListActivity : ToolbarActivity(), CountryListAdapter.onCountryListAdapterListener {

    private lateinit var adapter: CountryListAdapter

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // All three checks must hold; a cancelled or data-less province pick leaves this screen
        // open for another choice.
        if (data != null && resultCode == Activity.RESULT_OK && requestCode == AppConstants.requestCode10003) {
            // The intent from the province screen is forwarded as is, so the caller reads whatever
            // that chain put under its keys.
            setResult(Activity.RESULT_OK, data)
            ActivityNavigator.finishActivity(this)
        }
    }

    override fun onCountryListAdapterItemClick(item: Country) {
        if (item.zh == "中国") {
            ActivityNavigator.startActivityForResult(this, ProvinceListActivity::class.java, null, AppConstants.requestCode10003)
        } else {
            val intent = Intent()
            // The returned value is the zh name, not an id.
            intent.putExtra(AppConstants.keyArea, item.zh)
            setResult(Activity.RESULT_OK, intent)
            ActivityNavigator.finishActivity(this)
        }
    }

    override fun getActionTextId(): Int = 0

    override fun getToolbarTitleId(): Int = 0

    override fun getTitleId(): Int = R.string.current_country

    override fun initData() {
        super.initData()
        val json = ResourceUtils.getResources()
                .openRawResource(R.raw.country).bufferedReader().readText()
        val countries = JSON.parseArray(json, Country::class.java)
        adapter = CountryListAdapter(this)
        adapter.setNewData(countries)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this@CountryListActivity, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
    }

    override fun getContentBackground(): Int {
        return Color.parseColor("#F9F8FD")
    }

    override fun getLayoutId(): Int = R.layout.activity_countrylist
}
