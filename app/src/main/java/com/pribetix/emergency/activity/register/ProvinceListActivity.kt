/*
 * Lets the user pick a province from a list parsed out of a bundled raw JSON resource, and returns
 * the chosen area to the calling activity. A tap either returns the province name directly or
 * opens CityListActivity, whose result is passed back unchanged. In both cases this activity sets
 * RESULT_OK and finishes.
 */
package com.pribetix.emergency.activity.register

import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import com.alibaba.fastjson.JSON
import com.pribetix.emergency.R
import com.pribetix.emergency.adapter.ProvinceListAdapter
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.model.Province
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import kotlinx.android.synthetic.main.activity_general_list.*
import java.nio.charset.Charset

class ProvinceListActivity: ToolbarActivity(), ProvinceListAdapter.onProvinceListAdapterListener {

    override fun getTitleId(): Int {
        return R.string.selectProvince
    }

    override fun getActionTextId(): Int {
        return 0
    }

    override fun getToolbarTitleId(): Int  = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_general_list
    }

    override fun getContentBackground(): Int {
        return 0
    }

    override fun initData() {
        super.initData()

        // Reads the whole raw province resource as UTF-8 text and parses it with fastjson as a
        // JSON array of Province objects. The list is handed to the adapter in one setNewData call
        // once the RecyclerView is wired.
        val proStream = ResourceUtils.getResources().openRawResource(R.raw.province)
        val proString = proStream.bufferedReader(charset = Charset.forName("UTF-8")).readText()
        val proList = JSON.parseArray(proString, Province::class.java)

        adapter = ProvinceListAdapter(this)
        recyclerView.setHasFixedSize(false)
        recyclerView.layoutManager = LinearLayoutManager(
            activityContext,
            LinearLayoutManager.VERTICAL, false
        )
        recyclerView.adapter = adapter
        adapter.setNewData(proList)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful city pick that carries data is relayed: the Intent from
        // CityListActivity becomes this activity's own result, so the caller gets the city data as
        // is.
        if (null != data && resultCode == RESULT_OK) {
            if (requestCode == AppConstants.requestCode10003) {
                setResult(RESULT_OK, data)
                ActivityNavigator.finishActivity(this)
            }
        }
    }

    private lateinit var adapter: ProvinceListAdapter

    override fun onProvinceListAdapterItemClick(item: Province) {
        // Provinces whose proRemark equals this literal skip the city step, and the province name
        // itself is returned under keyArea. Others open the city list with proID, and the answer
        // comes back through onActivityResult under requestCode10003.
        if (item.proRemark == "直辖市") {
            val intent = Intent()
            intent.putExtra(AppConstants.keyArea, item.name)
            setResult(RESULT_OK, intent)
            ActivityNavigator.finishActivity(this)
        } else {
            val intent = Intent(activityContext, CityListActivity::class.java)
            intent.putExtra(AppConstants.keyProvinceId, item.proID)
            ActivityNavigator.startActivityForResult(
                this, CityListActivity::class.java, intent, AppConstants.requestCode10003
            )
        }
    }

}
