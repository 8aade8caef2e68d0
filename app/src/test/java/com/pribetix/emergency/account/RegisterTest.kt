/*
 * Robolectric tests of registration: step 1 checks the account, nickname and password, and step 2
 * collects head image, gender, area, signature and three security questions before permissions are
 * asked and the Account is stored. registerScreen clears the first-install flag, gives the device
 * an ANDROID_ID, accepts the protocol and opens RegisterActivity. The two steps are fragments read
 * by index from its fragment manager; going to step 2 hides step 0, and back shows it again.
 * Picker screens are opened from their intents and their answer is returned to the register
 * screen, nested for the country, province and city chain.
 */
package com.pribetix.emergency.account

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.provider.Settings
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.activity.LoginOrRegisterActivity
import com.pribetix.emergency.activity.login.LoginActivity
import com.pribetix.emergency.activity.register.*
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.utils.chat.AppConstants
import io.objectbox.kotlin.boxFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    /**
     * These are the questions in the order the dialog offers them. Each row takes the first one
     * left, so the account stores them in this order.
     */
    private val questions = listOf("您母亲的姓名是？", "您父亲的姓名是？", "您的出生地是？")

    private fun registerScreen(): RegisterActivity {
        // With prefFirstInstall false the launch skips the guidance (see StartTest). commit()
        // writes it before the launch reads it.
        TestApp.prefs().edit().putBoolean(AppConstants.prefFirstInstall, false).commit()
        // A device has an ANDROID_ID (the account's sole mixes it in); Robolectric's starts empty.
        Settings.Secure.putString(TestApp.app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        val start = launch().opens<LoginOrRegisterActivity>()
        // The protocol row is tapped first because, as StartTest shows, register opens nothing
        // until the protocol is accepted.
        start.click(R.id.ll_protocol)
        start.click(R.id.btn_register)
        return start.next().opens()
    }

    /**
     * Index 0 is step 1 and index 1 is step 2, in the order the fragments were added.
     */
    private fun RegisterActivity.step(index: Int): Fragment = supportFragmentManager.fragments[index]
    private fun Fragment.view(id: Int): View = requireView().findViewById(id)

    private fun RegisterActivity.fillStep1(account: String, nickname: String, pwd: String) {
        type(R.id.ed_account, account)
        type(R.id.ed_nickname, nickname)
        type(R.id.ed_pwd, pwd)
        // idle() lets the switch to step 2, or a refusal toast, happen before the caller checks.
        click(R.id.btn_next)
        idle()
    }

    /** Taps [row] of step 2 and returns the screen it starts for its answer. */
    private inline fun <reified T : Activity> RegisterActivity.pick(row: Int, choose: T.() -> Unit) {
        // The row belongs to the step 2 fragment, and next() right after the click is the picker
        // that the row started.
        step(1).view(row).performClick()
        val request = next()
        request.opens<T>().apply { choose() }.returnTo(this, request!!)
    }

    @Test
    fun registerStoresTheAccountAndOpensLogin() {
        val register = registerScreen()
        register.fillStep1("user0001", "Tom", "abc12345")
        // A hidden step 1 means the inputs passed and step 2 is shown.
        assertTrue(register.step(0).isHidden)

        // Step 2: head image, gender, area (country, province, city), signature, three security questions.
        register.pick<HeadListActivity>(R.id.fl_head_image) { list().row(2).performClick() }
        register.pick<GenderActivity>(R.id.fl_gender) { click(R.id.fl_man) }
        // Each level answers its parent first: the city list returns to the province list, the
        // province list to the country list, and only then the country list to the register
        // screen.
        register.pick<CountryListActivity>(R.id.fl_city) {
            list().row(0).performClick()                            // 中国
            val provinces = next()
            provinces.opens<ProvinceListActivity>().apply {
                list().row(10).performClick()                       // 浙江省
                val cities = next()
                cities.opens<CityListActivity>().apply { list().row(0).performClick() }.returnTo(this, cities!!)
            }.returnTo(this, provinces!!)
        }
        register.pick<SignatureActivity>(R.id.fl_signature) { type(R.id.ed_signature, "hello"); click(R.id.fl_action) }
        val step2 = register.step(1)
        // Only the city name is shown for the area.
        assertEquals(listOf("男", "杭州市", "hello"), listOf(R.id.tv_gender, R.id.tv_city, R.id.tv_signature).map { register.text(it) })
        // The next button is checked before each row is answered, so it stays disabled with zero,
        // one or two answers.
        listOf(R.id.fl_question1, R.id.fl_question2, R.id.fl_question3).forEachIndexed { i, row ->
            assertFalse(step2.view(R.id.btn_next).isEnabled)
            step2.view(row).performClick()
            idle()
            // The dialog offers the questions the other rows have not taken.
            assertEquals(questions[i], questionDialog().texts().first().substringAfter("."))
            // Row 0 of the dialog is the first question not yet taken.
            questionDialog().row(0).performClick()
            (step2.view(listOf(R.id.ed_answer1, R.id.ed_answer2, R.id.ed_answer3)[i]) as EditText).setText("answer$i")
        }

        // Finishing asks for the permissions; once granted the account is stored and login opens with it.
        step2.view(R.id.btn_next).performClick()
        idle()
        // The shadow records the last permission request. Its action also shows up as the next
        // started intent, with ACTION_REQUEST_PERMISSIONS.
        val asked = shadowOf(register).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.READ_PHONE_STATE))
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, register.next()!!.action)
        // The test grants every requested permission and then calls onRequestPermissionsResult
        // itself with all results granted; only then is the account stored.
        shadowOf(TestApp.app as android.app.Application).grantPermissions(*asked.requestedPermissions)
        register.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idle()
        val account = ObjectBox.boxStore.boxFor<Account>().all.single()
        // The constructor order here is id, name, pwd, the three question/answer pairs, head
        // image, gender, city, signature, sole and login account. Only the id and sole are taken
        // from the stored value.
        assertEquals(Account(account.id, "Tom", "abc12345", questions[0], "answer0", questions[1], "answer1", questions[2],
            "answer2", 3, "男", "杭州市", "hello", account.sole, "user0001"), account)
        // The sole is a 32-character value.
        assertEquals(32, account.sole.length)
        val login = register.next().opens<LoginActivity>()
        assertEquals("user0001", login.text(R.id.ed_account))
        assertTrue(register.isFinishing)
    }

    @Test
    fun step1KeepsTheAccountNicknamePasswordRulesAndRefusesAnExistingAccount() {
        // A stored account with this login makes the last refusal an existing-account case.
        registered(login = "taken0001")
        val register = registerScreen()
        // Each triple breaks one rule: a short account, a one-letter nickname, a digits-only
        // password, and a login already taken. Each one is paired with the toast it must show.
        val refusals = listOf(
            Triple("abc", "Tom", "abc12345") to R.string.invalid_account,
            Triple("user0002", "T", "abc12345") to R.string.invalid_nickname,
            Triple("user0002", "Tom", "12345678") to R.string.invalid_pwd,
            Triple("taken0001", "Tom", "abc12345") to R.string.invalid_account_exist)
        refusals.forEach { (input, message) ->
            register.fillStep1(input.first, input.second, input.third)
            // The triple is the assertion message, so a failure names the input that was not
            // refused.
            assertEquals(input.toString(), register.getString(message), toast())
            // After a refusal, step 1 stays visible.
            assertFalse(register.step(0).isHidden)
        }
        // The eye shows the password as text the keyboard still types into, and hides it again.
        val pwd = register.findViewById<EditText>(R.id.ed_pwd)
        register.click(R.id.fl_encryption)
        assertFalse(pwd.transformationMethod is PasswordTransformationMethod)
        // The visible password uses a plain text input class.
        assertEquals(InputType.TYPE_CLASS_TEXT, pwd.keyboardClass())
        register.click(R.id.fl_encryption)
        assertTrue(pwd.transformationMethod is PasswordTransformationMethod)
        // Back from step 2 returns to step 1.
        register.fillStep1("user0002", "Tom", "abc12345")
        assertTrue(register.step(0).isHidden)
        // Back on step 2 shows step 1 again and does not finish the activity.
        register.onBackPressed()
        idle()
        assertFalse(register.step(0).isHidden)
        assertFalse(register.isFinishing)
    }
}
