/*
 * Shows and edits the signed-in account's profile: head image, nickname, gender, signature and
 * area. initData looks up the Account in ObjectBox by the id held in shared preferences, and
 * refreshProfile copies its fields into the views. Each clickable row opens an editor screen for a
 * result. onActivityResult writes the returned value into the account, saveAccount stores it in
 * the box and posts it on RxBus, and refreshProfile repaints the views. The password row only
 * opens VerifyPwdActivity and expects nothing back. When no account is found, every edit branch
 * does nothing and the views stay unfilled.
 */
package com.pribetix.emergency.activity.mine

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.pribetix.emergency.R
import com.pribetix.emergency.activity.register.CountryListActivity
import com.pribetix.emergency.activity.register.GenderActivity
import com.pribetix.emergency.activity.register.HeadListActivity
import com.pribetix.emergency.activity.register.SignatureActivity
import com.pribetix.emergency.base.RxBus
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.HeadImageMapper

import io.objectbox.Box
import io.objectbox.kotlin.boxFor

import luyao.util.ktx.ext.sp.getSpValue

class MineInformationActivity : ToolbarActivity(), View.OnClickListener {
    /**
     * Null until initData runs, and it stays null when the stored id matches no entry; every write
     * goes through ?. so a null account turns edits into no-ops.
     */
    private var account: Account? = null
    /**
     * Assigned in initData, and saveAccount depends on that having run first.
     */
    private lateinit var accountBox: Box<Account>

    override fun getLayoutId(): Int {
        return R.layout.activity_mine_information
    }

    override fun getActionTextId(): Int {
        return 0
    }

    override fun getContentBackground(): Int {
        return Color.parseColor("#F9F8FD")
    }

    override fun getToolbarTitleId(): Int {
        return 0
    }

    override fun getTitleId(): Int {
        return R.string.title_mine_information
    }

    override fun bindListeners() {
        super.bindListeners()

        findViewById<FrameLayout>(R.id.fl_head).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.cl_nickname).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.cl_gender).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.cl_signature).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.fl_modify_pwd).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.cl_area).setOnClickListener(this)
    }

    override fun initData() {
        super.initData()

        accountBox = ObjectBox.boxStore.boxFor()
        // Stored id of the signed-in account, -1 when none is saved
        val accountId = (getSpValue(AppConstants.prefAccountId, -1L) as Number).toLong()
        // If the lookup finds no object, account is left null, which makes refreshProfile and
        // saveAccount return at once.
        account = accountBox[accountId]
        refreshProfile()
    }

    override fun unbindListeners() {
        super.unbindListeners()

        findViewById<FrameLayout>(R.id.fl_head).setOnClickListener(null)
        findViewById<ConstraintLayout>(R.id.cl_nickname).setOnClickListener(null)
        findViewById<ConstraintLayout>(R.id.cl_gender).setOnClickListener(null)
        findViewById<ConstraintLayout>(R.id.cl_signature).setOnClickListener(null)
        findViewById<FrameLayout>(R.id.fl_modify_pwd).setOnClickListener(null)
        findViewById<ConstraintLayout>(R.id.cl_area).setOnClickListener(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or data-less results are ignored, so backing out of an editor leaves the
        // stored account untouched.
        if (data == null || resultCode != RESULT_OK) return

        when (requestCode) {
            AppConstants.requestCodeHeadImage -> {
                val headImage = data.getIntExtra(AppConstants.keyHeadImage, 0)
                // 0 is the default when the extra is absent, so it means no image was picked and
                // nothing is saved.
                if (headImage != 0) {
                    account?.headImage = headImage
                    saveAccount()
                    refreshProfile()
                }
            }

            AppConstants.requestCodeNickname -> {
                val nickname = data.getStringExtra(AppConstants.keyNickname)
                // If the returned name equals the one on screen, the method returns before saving;
                // for example, "Tom" coming back while "Tom" is displayed causes no box write and
                // no RxBus post.
                if (nickname == findViewById<TextView>(R.id.tv_nickname).text.toString()) return
                account?.userName = nickname
                saveAccount()
                refreshProfile()
            }

            AppConstants.requestCodeGender -> {
                // Gender, signature and area have no sameness check, so whatever string comes back
                // is written and posted, including null when the extra is absent.
                val gender = data.getStringExtra(AppConstants.keyGender)
                account?.gender = gender
                saveAccount()
                refreshProfile()
            }

            AppConstants.requestCodeSignature -> {
                val signature = data.getStringExtra(AppConstants.keySignature)
                account?.signature = signature
                saveAccount()
                refreshProfile()
            }

            AppConstants.requestCodeArea -> {
                val area = data.getStringExtra(AppConstants.keyArea)
                account?.city = area
                saveAccount()
                refreshProfile()
            }
        }
    }

    override fun onClick(v: View) {
        // Each branch compares the clicked view with a fresh findViewById lookup, so it matches
        // only the exact view that bindListeners registered.
        when (v) {
            findViewById<FrameLayout>(R.id.fl_head) -> {
                ActivityNavigator.startActivityForResult(this, HeadListActivity::class.java, null, AppConstants.requestCodeHeadImage)
            }
            findViewById<ConstraintLayout>(R.id.cl_nickname) -> {
                val intent = Intent(this, ModifyNicknameActivity::class.java).apply {
                    // The current nickname is passed only when the field is non-empty, so the
                    // editor gets no extra rather than an empty one.
                    if (findViewById<TextView>(R.id.tv_nickname).text.isNotEmpty()) {
                        putExtra(AppConstants.keyNickname, findViewById<TextView>(R.id.tv_nickname).text.toString())
                    }
                }
                ActivityNavigator.startActivityForResult(this, ModifyNicknameActivity::class.java, intent, AppConstants.requestCodeNickname)
            }
            findViewById<ConstraintLayout>(R.id.cl_gender) -> {
                val intent = Intent(this, GenderActivity::class.java).apply {
                    if (findViewById<TextView>(R.id.tv_gender).text.isNotEmpty()) {
                        putExtra(AppConstants.keyGender, findViewById<TextView>(R.id.tv_gender).text.toString())
                    }
                }
                ActivityNavigator.startActivityForResult(this, GenderActivity::class.java, intent, AppConstants.requestCodeGender)
            }
            findViewById<ConstraintLayout>(R.id.cl_signature) -> {
                val intent = Intent(this, SignatureActivity::class.java).apply {
                    if (findViewById<TextView>(R.id.tv_signature).text.isNotEmpty()) {
                        putExtra(AppConstants.keySignature, findViewById<TextView>(R.id.tv_signature).text.toString())
                    }
                }
                ActivityNavigator.startActivityForResult(this, SignatureActivity::class.java, intent, AppConstants.requestCodeSignature)
            }
            findViewById<FrameLayout>(R.id.fl_modify_pwd) -> {
                // This is started without a request code, so no result returns through
                // onActivityResult; the extra selects the old-password check.
                val intent = Intent(this, VerifyPwdActivity::class.java).apply {
                    putExtra(AppConstants.keyPasswordType, AppConstants.verifyPasswordTypeOld)
                }
                ActivityNavigator.startActivityWithTransition(this, VerifyPwdActivity::class.java, intent)
            }
            findViewById<ConstraintLayout>(R.id.cl_area) -> {
                ActivityNavigator.startActivityForResult(this, CountryListActivity::class.java, null, AppConstants.requestCodeArea)
            }
        }
    }

    /**
     * Copies every account field into the views, so each edit branch calls it after saving to show
     * the new value; headImage is mapped to a drawable by HeadImageMapper and loaded
     * circle-cropped.
     */
    private fun refreshProfile() {
        val currentAccount = account ?: return
        Glide.with(this)
                .load(HeadImageMapper.getHeadResId(currentAccount.headImage))
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(findViewById<ImageView>(R.id.iv_head_image))
        findViewById<TextView>(R.id.tv_nickname).text = currentAccount.userName
        findViewById<TextView>(R.id.tv_gender).text = currentAccount.gender
        findViewById<TextView>(R.id.tv_city).text = currentAccount.city
        findViewById<TextView>(R.id.tv_signature).text = currentAccount.signature
    }

    /**
     * Stores the account in the box first and then posts the same object on RxBus, so subscribers
     * receive an account that is already persisted.
     */
    private fun saveAccount() {
        val currentAccount = account ?: return
        accountBox.put(currentAccount)
        RxBus.post(currentAccount)
    }
}
