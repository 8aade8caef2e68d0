/*
 * Lets a user get back a stored account password by answering one of its security questions.
 * initViews reads the account id from the intent. initData then loads the Account from its
 * ObjectBox box and restores each question's wrong-answer count from preferences, so initViews has
 * to run first. The user picks a question in the select dialog, which fills tv_question, and
 * typing in ed_answer re-checks the find button. Pressing find compares the trimmed answer: a
 * match opens PasswordActivity with the password, and a miss raises and saves that question's
 * count. A question missed twice leaves the dialog, and when all three reach two the account is
 * removed from the box.
 */
package com.pribetix.emergency.activity.find

import android.app.Dialog
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pribetix.emergency.R
import com.pribetix.emergency.adapter.DialogSelectAdapter
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.dialog.DialogUtils
import io.objectbox.Box
import kotlinx.android.synthetic.main.input_question_activity.*
import luyao.util.ktx.ext.sp.getSpValue
import luyao.util.ktx.ext.sp.putSpValue
import luyao.util.ktx.ext.toast

/**
 * 找回密码时输入密保答案的页面，答案正确时跳转至 [PasswordActivity] 密码展示页面
 */
class InputQuestionActivity : ToolbarActivity(), TextWatcher, DialogSelectAdapter.onDialogSelectAdapterListener, View.OnClickListener {

    /**
     * Used both to load the account in initData and to remove it once every question has failed.
     */
    private lateinit var accountBox: Box<Account>

    /**
     * Stays null when no id was passed or the box has no entry for it; onClick then returns early.
     */
    private var account: Account? = null

    /**
     * -1 means the intent carried no id, and initData then skips loading.
     */
    private var accountId: Long = -1
    /**
     * Wrong-answer counts for question1, question2 and question3 in that order; each is saved
     * under wrongCountKey, so misses still count after leaving and reopening the page.
     */
    private var wrongCount1: Int = 0
    private var wrongCount2: Int = 0
    private var wrongCount: Int = 0

    /**
     * Built on first use and reused; its list is rebuilt every time it is shown.
     */
    private var selectDialog: Dialog? = null

    override fun getLayoutId(): Int = R.layout.input_question_activity

    override fun getActionTextId(): Int = 0

    override fun getToolbarTitleId(): Int = 0

    override fun getTitleId(): Int = 0

    /**
     * 更新查找密码按钮的点击事件是否启用
     */
    private fun updateFindButton() {
        // The button is on only when an answer is typed and tv_question holds a real question
        // rather than the placeholder prompt; after resetQuestion the text equals the placeholder,
        // so the button goes off even with an answer entered.
        btn_find_pwd.isEnabled = ed_answer.text.isNotEmpty() && tv_question.text?.isNotEmpty() == true && tv_question.text.toString() != ResourceUtils.getString(R.string.selectQuestion)
    }

    /**
     * 回答错误达到两次后，重置所选问题
     */
    private fun resetQuestion() {
        // Putting the placeholder back disables the find button, so the user has to pick another
        // question.
        tv_question.text = ResourceUtils.getString(R.string.selectQuestion)     // 重置问题
        updateFindButton()  // 更新查找密码按钮的点击事件是否启用
    }

    /**
     * 该账户第 [question] 个问题的错误次数在偏好设置中的键，离开页面后再进入仍计入
     */
    private fun wrongCountKey(question: Int) = "${AppConstants.prefWrongAnswerCount}${accountId}_$question"

    /**
     * 跳转至展示账户密码页面
     */
    private fun openPasswordPage() {
        if (account == null) return
        val intent = Intent(this, PasswordActivity::class.java)
        // The password travels under keyPwd, and PasswordActivity reads it back with the same key.
        intent.putExtra(AppConstants.keyPwd, account?.pwd)
        ActivityNavigator.startActivityWithTransition(this, PasswordActivity::class.java, intent)
    }

    /**
     * 显示选择问题弹窗
     */
    private fun showQuestionDialog() {
        if (selectDialog == null) {
            selectDialog = DialogUtils.createSelectDialog(this, this)
        }
        selectDialog?.apply {
            // The adapter is taken from the dialog's RecyclerView with id recyclerview, so the
            // dialog layout must contain that view.
            val adapter = findViewById<RecyclerView>(R.id.recyclerview).adapter as DialogSelectAdapter
            val data = mutableListOf<String>()
            // Questions are listed in the fixed order 1, 2, 3, and each shows only if it is
            // non-empty and missed fewer than two times; counts of 2, 0, 1 list question2 and
            // question3.
            if (wrongCount1 < 2) {
                //  错误次数少于2次的问题才显示
                if (account!!.question1.isNotEmpty()) {
                    data.add(account!!.question1)
                }
            }

            if (wrongCount2 < 2) {
                //  错误次数少于2次的问题才显示
                if (account!!.question2.isNotEmpty()) {
                    data.add(account!!.question2)
                }
            }

            if (wrongCount < 2) {
                //  错误次数少于2次的问题才显示
                if (account!!.question3.isNotEmpty()) {
                    data.add(account!!.question3)
                }
            }
            adapter.setNewData(data)
            // Passes the text now shown, which may be the placeholder, as the adapter's current
            // selection.
            adapter.select = this@InputQuestionActivity.tv_question.text.toString()
            show()
        }

    }

    override fun onClick(v: View) {
        when (v) {
            fl_question -> {
                //  打开选择问题弹窗
                account ?: return   // 未获取到用户数据
                showQuestionDialog()
            }
            btn_find_pwd -> {
                //  查找密码
                val account = account ?: return   // 未获取到用户数据
                // The shown text is tried against question1, then question2, then question3, and
                // the first equal one decides which answer and counter apply; the placeholder
                // matches none, so nothing happens.
                when (tv_question.text.toString()) {
                    account.question1 -> {
                        if (ed_answer.text.toString().trim() == account.questionAnswer1) {
                            openPasswordPage()
                        } else {
                            // Saved right away so the count holds across reopenings of the page.
                            wrongCount1++
                            putSpValue(wrongCountKey(1), wrongCount1)
                            toast(R.string.answer_wrong)
                            if (wrongCount1 >= 2) {
                                resetQuestion()
                            }
                        }
                    }
                    account.question2 -> {
                        if (ed_answer.text.toString().trim() == account.questionAnswer2) {
                            openPasswordPage()
                        } else {
                            wrongCount2++
                            putSpValue(wrongCountKey(2), wrongCount2)
                            toast(R.string.answer_wrong)
                            if (wrongCount2 >= 2) {
                                resetQuestion()
                            }
                        }
                    }
                    account.question3 -> {
                        if (ed_answer.text.toString().trim() == account.questionAnswer3) {
                            openPasswordPage()
                        } else {
                            wrongCount++
                            putSpValue(wrongCountKey(3), wrongCount)
                            toast(R.string.answer_wrong)
                            if (wrongCount >= 2) {
                                resetQuestion()
                            }
                        }
                    }
                }
                //  三个问题均已回答错误两次，删除该账户
                if (wrongCount1 >= 2 && wrongCount2 >= 2 && wrongCount >= 2) {
                    // Reached after any press where all three counts are two or more, for example
                    // 2, 3, 2.
                    accountBox.remove(account)
                    toast(R.string.account_deleted_hint)
                }
            }
            btn_back -> {
                //  返回
                ActivityNavigator.finishActivity(this)
            }
        }
    }

    /**
     * 问题选择回调
     */
    override fun onDialogSelectAdapterItemClick(item: String) {
        // Shows the chosen question in black, closes the dialog and re-checks the button state.
        tv_question.text = item
        tv_question.setTextColor(ResourceUtils.getColor(R.color.black))
        selectDialog?.dismiss()

        updateFindButton()
    }

    /**
     * Runs on each edit of ed_answer, so the button follows the typed answer.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        updateFindButton()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun afterTextChanged(s: Editable?) {

    }

    override fun initViews() {
        super.initViews()
        // Must come before initData, which needs accountId to load the account and build the
        // preference keys.
        accountId = intent.getLongExtra(AppConstants.keyId, -1L)
    }

    override fun initData() {
        super.initData()
        accountBox = ObjectBox.boxStore.boxFor(Account::class.java)
        if (accountId != -1L) {
            account = accountBox[accountId]
            wrongCount1 = getSpValue(wrongCountKey(1), 0)
            wrongCount2 = getSpValue(wrongCountKey(2), 0)
            wrongCount = getSpValue(wrongCountKey(3), 0)
        }
    }

    override fun bindListeners() {
        super.bindListeners()
        ed_answer.addTextChangedListener(this)
        fl_question.setOnClickListener(this)
        btn_find_pwd.setOnClickListener(this)
        btn_back.setOnClickListener(this)
    }

    /**
     * Clears every listener that bindListeners set.
     */
    override fun unbindListeners() {
        super.unbindListeners()
        ed_answer.removeTextChangedListener(this)
        fl_question.setOnClickListener(null)
        btn_find_pwd.setOnClickListener(null)
        btn_back.setOnClickListener(null)
    }

    override fun getContentBackground(): Int = -1
}
