/*
 * Renders one walkthrough page: the guidance type string from the arguments picks the title and
 * image for the network, Wi-Fi, location or document page. initArguments must run before
 * initViews, because initViews reads the lateinit type field. A type that matches none of the four
 * constants changes neither view, leaving whatever the layout already shows.
 */
package com.pribetix.emergency.activity.guidance

import com.pribetix.emergency.R
import com.pribetix.emergency.base.BaseFragment
import com.pribetix.emergency.utils.chat.AppConstants
import kotlinx.android.synthetic.main.fragment_guidance.*

/**
 * Guidance page showing the title and image for the guidance type passed in the arguments.
 */
class GuidancePageFragment : BaseFragment() {
    private lateinit var guidanceType: String

    override fun initArguments() {
        // Missing arguments or a missing key fall back to a string, so the lateinit field is
        // always set and initViews cannot throw for an uninitialized property.
        guidanceType = arguments?.getString(AppConstants.keyGuidanceType) ?: ""
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_guidance
    }

    override fun initViews() {
        if (guidanceType == AppConstants.guidanceTypeNetwork) {
            tv_title.setText(R.string.string_guidance_keynote_title_one)
            iv_image.setImageResource(R.drawable.ic_udp_open_network)
        } else if (guidanceType == AppConstants.guidanceTypeWifi) {
            tv_title.setText(R.string.string_guidance_keynote_title_two)
            iv_image.setImageResource(R.drawable.ic_udp_close_network)
        } else if (guidanceType == AppConstants.guidanceTypeLocation) {
            tv_title.setText(R.string.string_guidance_keynote_title_three)
            iv_image.setImageResource(R.drawable.ic_udp_open_location)
        } else if (guidanceType == AppConstants.guidanceTypeDocument) {
            tv_title.setText(R.string.string_guidance_keynote_title_four)
            iv_image.setImageResource(R.drawable.ic_udp_open_document)
        }
    }

    override fun initData() {

    }

    override fun releaseData() {

    }

    override fun onDestroyView() {
        super.onDestroyView()


    }
}
