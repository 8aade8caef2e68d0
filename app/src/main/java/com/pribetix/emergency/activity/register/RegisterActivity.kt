/*
 * Runs a two-step local sign-up: a nickname/password/account fragment and a profile fragment,
 * shown one at a time in flFragments by FragmentHelper, with currentStep as the shared index. The
 * fragments report edits and button presses through listener callbacks, which store the values in
 * fields and redraw the step indicator. Leaving step 0 needs valid input and a login account not
 * already in the ObjectBox Account box, which initData reads asynchronously. Submitting the
 * profile triggers a runtime permission request, and only a grant leads to saveAccount, which
 * stores the Account and hands off to LoginActivity.
 */
package com.pribetix.emergency.activity.register

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.util.TypedValue
import androidx.fragment.app.Fragment
import com.pribetix.emergency.R
import com.pribetix.emergency.activity.login.LoginActivity
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.FragmentHelper
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.dialog.DialogUtils
import com.pribetix.emergency.utils.device.DeviceIdGenerator
import com.pribetix.emergency.utils.extension.isAccount
import com.pribetix.emergency.utils.extension.isNickName
import com.pribetix.emergency.utils.extension.isPassword
import io.objectbox.Box
import kotlinx.android.synthetic.main.activity_register.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import luyao.util.ktx.ext.dp2px
import luyao.util.ktx.ext.logd
import luyao.util.ktx.ext.loge
import luyao.util.ktx.ext.openAppSettings
import luyao.util.ktx.ext.toast
import luyao.util.ktx.ext.permission.PermissionRequest
import luyao.util.ktx.ext.permission.request

class RegisterActivity :
    ToolbarActivity(),
    NicknamePwdFragment.NicknamePwdListener,
    UserInformationFragment.UserInformationListener {

    /**
     * Index into fragments of the visible step: 0 for the nickname/password fragment, 1 for the
     * profile fragment. onNextClicked raises it, while onBackPressed and the step-0 change
     * callbacks lower it.
     */
    private var currentStep = 0
    private var nickname: String = ""
    private var password: String = ""
    private var loginAccount: String = ""
    private var realName: String = ""
    private var idNumber: String = ""
    private var phone: String = ""
    private var email: String = ""
    private var birthday: String = ""
    private var address: String = ""
    private var genderIndex = 0
    private var gender: String = ""
    private var city: String = ""
    private var signature: String = ""
    /**
     * Order matters: index 0 must be NicknamePwdFragment and index 1 UserInformationFragment,
     * because showFragment takes currentStep as an index and saveAccount casts fragments[1].
     */
    private var fragments = mutableListOf<Fragment>()

    // 对话框引用
    private var permissionDialog: Dialog? = null
    private var loadingDialog: Dialog? = null
    /**
     * Filled by loadAccounts and read in onNextClicked for the duplicate-account check. Since it
     * is lateinit, that check needs the load to have finished first.
     */
    private lateinit var accountList: List<Account>
    private lateinit var accountBox: Box<Account>
    private var loadAccountsJob: Job? = null

    override fun getTitleId(): Int {
        return R.string.registerTitle
    }

    override fun getActionTextId(): Int {
        return 0
    }

    override fun getToolbarTitleId(): Int  = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_register
    }

    override fun getContentBackground(): Int {
        return -1
    }

    override fun initData() {
        super.initData()

        // 初始化Fragment
        val nicknamePwdFragment = NicknamePwdFragment()
        val userInformationFragment = UserInformationFragment()

        fragments.add(nicknamePwdFragment)
        fragments.add(userInformationFragment)

        // 初始显示第一个Fragment
        FragmentHelper.initFragments(
            supportFragmentManager, fragments, R.id.flFragments,
            arrayOf("nicknamePwdFragment", "userInformationFragment"), currentStep
        )

        updateStepIndicator()

        // The box is assigned before loadAccounts because the launched block reads accountBox.
        accountBox = ObjectBox.boxStore.boxFor(Account::class.java)
        loadAccounts()
    }

    private fun updateStepIndicator() {
        when (currentStep) {
            0 -> {
                // 更新进度指示器
                if (nickname.isEmpty() && password.isEmpty()) {
                    iv_progress.setImageResource(R.mipmap.img_step1_progress)
                } else if (nickname.isNotEmpty() && password.isNotEmpty()) {
                    iv_progress.setImageResource(R.mipmap.img_step2_progress)
                } else {
                    iv_progress.setImageResource(R.mipmap.img_step_progress)
                }
                //设置第一页的步骤文字样式
                tv_nickname_pwd.typeface =  Typeface.DEFAULT_BOLD
                tv_nickname_pwd.setTextColor(resources.getColor(R.color.color_white))
                tv_nickname_pwd.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                tv_nickname_pwd.setPadding(0, 0, 0, 0)
                //设置第二页的步骤文字样式
                tv_user_information.typeface =  Typeface.DEFAULT
                tv_user_information.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                tv_user_information.setTextColor(ResourceUtils.getColor(R.color.color_text_7D8CA6))
                tv_user_information.setPadding(0, 0, dp2px(5f), 0)

            }

            // On step 1 the emphasis flips: the first label drops to 12sp regular with a left pad,
            // and the second becomes 14sp bold with no pad.
            1 -> {
                iv_progress.setImageResource(R.mipmap.img_step3_progress)
                //设置第一页的步骤文字样式
                tv_nickname_pwd.typeface =  Typeface.DEFAULT
                tv_nickname_pwd.setTextColor(resources.getColor(R.color.color_white))
                tv_nickname_pwd.setPadding(dp2px(5f), 0, 0, 0)
                tv_nickname_pwd.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                //设置第二页的步骤文字样式
                tv_user_information.typeface =  Typeface.DEFAULT_BOLD
                tv_user_information.setTextColor(resources.getColor(R.color.color_white))
                tv_user_information.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                tv_user_information.setPadding(0, 0, 0, 0)
            }
        }
    }

    // 回调方法 - 当昵称和密码变化时
    override fun onNicknameChanged(str: String) {
        // Any edit in the first fragment puts the indicator back in step-0 mode, so the image
        // follows the new values.
        this.nickname = str
        currentStep = 0 // 重置为第一步
        updateStepIndicator()
    }

    override fun onPasswordChanged(str: String) {
        this.password = str
        currentStep = 0 // 重置为第一步
        updateStepIndicator()
    }

    override fun onAccountChanged(str: String) {
        this.loginAccount = str
        currentStep = 0 // 重置为第一步
        updateStepIndicator()
    }

    override fun onNextClicked() {
        // Checks run in a fixed order: account format, nickname, password, then uniqueness. Only
        // the first failure is shown as a toast. For example, a valid account with a bad nickname
        // shows invalid_nickname even if the password is also invalid.
        if (loginAccount.isAccount()) {
            if (nickname.isNickName()) {
                if (password.isPassword()) {
                    // Uniqueness is an exact string match of loginAccount against the accounts
                    // loaded at startup, so accounts stored after that load are not seen.
                    var existAccount = accountList.firstOrNull {
                        it.loginAccount == loginAccount
                    }
                    if (null == existAccount) {
                        currentStep = 1
                        FragmentHelper.showFragment(currentStep, fragments)
                        updateStepIndicator()
                    } else {
                        this@RegisterActivity.toast(R.string.invalid_account_exist)
                    }
                } else {
                    this@RegisterActivity.toast(R.string.invalid_pwd)
                }
            } else {
                this@RegisterActivity.toast(R.string.invalid_nickname)
            }
        }else{
            this@RegisterActivity.toast(R.string.invalid_account)
        }
    }

    // 回调方法 - 当用户信息变化时
    override fun onProfileSubmit(
        genderIndex: Int,
        gender: String,
        city: String,
        signature: String
    ) {
        // The profile values are kept in fields because saveAccount runs later from the permission
        // callback, not from this call.
        this.genderIndex = genderIndex
        this.gender = gender
        this.city = city
        this.signature = signature

        // 检查所需权限
        checkPermissions()
    }

    /**
     * Asks for phone-state and storage read/write permissions. Only onGranted goes on to
     * saveAccount; every other branch just shows a dialog and leaves the user on this screen.
     */
    private fun checkPermissions() {
        // 检查所需权限
        request(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
            ) {

            onGranted(fun() { // 可以免费干啥干啥了
                "onGranted".logd("checkPermissionForBluetoothScan")
                saveAccount()
            })

            onDenied(fun(denied: MutableList<String>) { //勾选不再询问，提醒用户启用
                "onDenied".logd("checkPermissionForBluetoothScan")
                // 隐藏权限对话框
                permissionDialog?.dismiss()
                //显示设置对话框
                loadingDialog = loadingDialog ?: DialogUtils.createMessageDialog(
                    this@RegisterActivity,
                    ResourceUtils.getString(R.string.dialog_permission_title),
                    null,
                    ResourceUtils.getString(R.string.dialog_cancel),
                    ResourceUtils.getString(R.string.dialog_setting),
                    negativeCallback = {

                    },
                    positiveCallback = {
                        this@RegisterActivity.openAppSettings()
                    })
                // The settings dialog is built once and cached in loadingDialog, and
                // onNeverAskAgain below reuses the same instance. Its positive button opens this
                // app's system settings, and the negative one does nothing.
                loadingDialog?.show()
            })

            onNeverAskAgain(fun(banned: MutableList<String>) {
                // 隐藏权限对话框
                permissionDialog?.dismiss()
                //显示设置对话框
                loadingDialog = loadingDialog ?: DialogUtils.createMessageDialog(
                    this@RegisterActivity,
                    ResourceUtils.getString(R.string.dialog_permission_title),
                    null,
                    ResourceUtils.getString(R.string.dialog_cancel),
                    ResourceUtils.getString(R.string.dialog_setting),
                    negativeCallback = {

                    },
                    positiveCallback = {
                        this@RegisterActivity.openAppSettings()
                    })
                loadingDialog?.show()
            })

            // 只要被拒绝过就会执行
            onShowRationale(fun(rationale: PermissionRequest) {
                "rationale".logd("checkPermissionForBluetoothScan")
                //显示权限说明对话框
                permissionDialog = permissionDialog ?: DialogUtils.createMessageDialog(
                    this@RegisterActivity,
                    ResourceUtils.getString(R.string.dialog_permission_message),
                    null,
                    ResourceUtils.getString(R.string.dialog_go_open),
                    ResourceUtils.getString(R.string.cancel),
                    positiveCallback = {
                        rationale.retryRequestPermissions()
                    })
                // The rationale dialog is also created once and reused. Its positive button calls
                // retryRequestPermissions, which re-runs the request so the callbacks above fire
                // again. Both denial branches dismiss this dialog before showing the settings one.
                permissionDialog?.show()
            })
        }
    }

    override fun onBackPressed() {
        // At step 1, back returns to the first fragment instead of leaving, and the entered values
        // stay in the fields. Only at step 0 does it close the activity.
        if (currentStep > 0) {
            currentStep--
            FragmentHelper.showFragment(currentStep, fragments)
            updateStepIndicator()
        } else {
            super.onBackPressed()
        }
    }

    private fun loadAccounts() {
        // Runs on the main dispatcher, so the box read happens on the UI thread. The Job is kept
        // only so onDestroy can cancel it.
        loadAccountsJob = GlobalScope.launch(Dispatchers.Main) {
            accountList = accountBox.all
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        loadAccountsJob?.cancel()
    }

    /**
     * Called only after permissions are granted. It builds the Account from the stored fields and
     * puts it in the box. It then opens LoginActivity with the new login account and finishes, so
     * back does not return here.
     */
    private fun saveAccount(){
        //根据昵称和登录账号生成唯一的设备号
        var sole = DeviceIdGenerator.generateDeviceId(nickname,loginAccount)
        "sole = $sole".loge("test123")
        // The security questions and answers of step 2 (UserInformationFragment), for "find password".
        val questions = (fragments[1] as UserInformationFragment).securityQuestions()
        // The questions list is read as alternating question/answer pairs, so it needs at least
        // six entries: indices 0, 2 and 4 are questions and 1, 3 and 5 their answers. headImage
        // takes genderIndex, and sole comes from nickname plus loginAccount.
        var account =
                Account(
                    userName = nickname,
                    pwd = password,
                    gender = gender, city = city,
                    signature = signature, sole = sole, loginAccount = loginAccount,
                    headImage = genderIndex,
                    question1 = questions[0], questionAnswer1 = questions[1],
                    question2 = questions[2], questionAnswer2 = questions[3],
                    question3 = questions[4], questionAnswer3 = questions[5]
                )
        accountBox.put(account)
        val intent = Intent(this@RegisterActivity, LoginActivity::class.java)
        intent.putExtra(AppConstants.keyAccount, loginAccount)
        ActivityNavigator.startActivityWithTransition(this, LoginActivity::class.java, intent)
        finish()
    }
}
