/*
 * Tests the login screen and the forgotten-password flow, starting from the app's launcher each
 * time. Accounts come from registered(): login user0001, password abc12345, and three security
 * questions. loginScreen opens the start screen and taps through to LoginActivity. The
 * findPassword and answer helpers move through the question screen and its dialog. Wrong-answer
 * counts must outlive the question screen, which the last test checks by leaving and reopening it.
 */
package com.pribetix.emergency.account

import android.content.ClipboardManager
import android.content.Context
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.activity.LoginOrRegisterActivity
import com.pribetix.emergency.activity.find.*
import com.pribetix.emergency.activity.login.LoginActivity
import com.pribetix.emergency.activity.main.MainActivity
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.utils.chat.AppConstants
import io.objectbox.kotlin.boxFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private fun loginScreen(): LoginActivity {
        // launch waits out the splash, and opens asserts that LoginOrRegisterActivity is the
        // screen it starts.
        val start = launch().opens<LoginOrRegisterActivity>()
        start.click(R.id.ll_protocol)
        start.click(R.id.btn_login)
        // The type argument of opens is inferred from the return type, so this asserts that
        // LoginActivity was started.
        return start.next().opens()
    }

    private fun LoginActivity.findPassword(): InputQuestionActivity {
        click(R.id.btn_forget_pwd)
        return next().opens()
    }

    /** Chooses [question] in the question dialog and sends [answer]. */
    private fun InputQuestionActivity.answer(question: String, answer: String) {
        click(R.id.fl_question)
        idle()
        // Rows carry a prefix ending in "." before the question text, so the row is found by
        // suffix rather than by equality.
        questionDialog().row(questionDialog().texts().indexOfFirst { it.endsWith(question) }).performClick()
        type(R.id.ed_answer, answer)
        // Choosing a question and typing an answer is what enables the send button; clicking it
        // while disabled would fail click's assertion.
        assertTrue(findViewById<View>(R.id.btn_find_pwd).isEnabled)
        click(R.id.btn_find_pwd)
    }

    @Test
    fun loginChecksAccountAndPasswordThenOpensTheMainScreen() {
        val account = registered()
        val login = loginScreen()
        val pwd = login.findViewById<EditText>(R.id.ed_pwd)
        login.type(R.id.ed_account, "user0001")
        // A seven-character password leaves login disabled, while the eight-character ones in the
        // loop below enable it.
        login.type(R.id.ed_pwd, "abc1234")
        assertFalse(login.findViewById<View>(R.id.btn_login).isEnabled)
        // The first tap shows the password as plain text with a text keyboard; the second tap
        // masks it again.
        login.click(R.id.fl_encryption)
        assertFalse(pwd.transformationMethod is PasswordTransformationMethod)
        assertEquals(InputType.TYPE_CLASS_TEXT, pwd.keyboardClass())
        login.click(R.id.fl_encryption)
        assertTrue(pwd.transformationMethod is PasswordTransformationMethod)

        // A wrong password or an unknown account only tells so.
        listOf("user0001" to "abc12399", "user0009" to "abc12345").forEach { (name, password) ->
            login.type(R.id.ed_account, name)
            login.type(R.id.ed_pwd, password)
            assertTrue(login.findViewById<View>(R.id.btn_login).isEnabled)
            login.click(R.id.btn_login)
            assertEquals(login.getString(R.string.str_incorrect_account), toast())
            assertNull(login.next())
        }
        login.type(R.id.ed_account, "user0001")
        login.type(R.id.ed_pwd, "abc12345")
        login.click(R.id.btn_login)
        // A successful login stores the account's id and its sole in the preferences before
        // opening the main screen.
        assertEquals(account.id, TestApp.prefs().getLong(AppConstants.prefAccountId, -1))
        assertEquals("tom-sole", TestApp.prefs().getString(AppConstants.prefAccountSole, null))
        login.next().opens<MainActivity>()
    }

    @Test
    fun forgotPasswordShowsItAfterARightAnswer() {
        registered()
        val login = loginScreen()
        login.type(R.id.ed_account, "user0001")
        val questions = login.findPassword()
        questions.answer("您父亲的姓名是？", "Bob")
        val password = questions.next().opens<PasswordActivity>()
        assertEquals("您的密码是：abc12345", password.text(R.id.tv_password))
        // The question screen finishes once the password screen is started.
        assertTrue(questions.isFinishing)
        password.click(R.id.tv_copy)
        val clipboard = TestApp.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("abc12345", clipboard.primaryClip!!.getItemAt(0).text)
        password.click(R.id.btn_login)
        assertTrue(password.isFinishing)
    }

    @Test
    fun findPasswordAllowsTwoWrongAnswersPerQuestionThenDeletesTheAccount() {
        registered()
        val login = loginScreen()
        login.click(R.id.btn_forget_pwd)
        // With the account field empty, only a toast is shown.
        assertEquals(login.getString(R.string.str_alert_empty_account), toast())
        login.type(R.id.ed_account, "user0009")
        login.click(R.id.btn_forget_pwd)
        assertEquals(login.getString(R.string.str_account_not_exist), toast())
        assertNull(login.next())

        login.type(R.id.ed_account, "user0001")
        val screen = login.findPassword()
        val questions = listOf("您母亲的姓名是？", "您父亲的姓名是？", "您的出生地是？")
        questions.forEachIndexed { i, question ->
            screen.answer(question, "wrong")
            assertEquals(screen.getString(R.string.answer_wrong), toast())
            assertEquals(question, screen.text(R.id.tv_question))
            // The answer "wrong" is still typed, so this second send counts as the question's
            // second wrong answer.
            screen.click(R.id.btn_find_pwd)
            // The second wrong answer takes the question away.
            assertEquals(screen.getString(R.string.selectQuestion), screen.text(R.id.tv_question))
            assertFalse(screen.findViewById<View>(R.id.btn_find_pwd).isEnabled)
            if (i < 2) {
                screen.click(R.id.fl_question)
                idle()
                // After question i is taken away, only the later ones remain. For example, for i =
                // 0 the dialog offers father's name and birthplace, and row 0 picks the father
                // question.
                assertEquals(questions.drop(i + 1), questionDialog().texts().map { it.substringAfter(".") })
                questionDialog().row(0).performClick()
            }
        }
        // The sixth wrong answer, two for each of the three questions, deletes the account and
        // stays on this screen.
        assertEquals(screen.getString(R.string.account_deleted_hint), toast())
        assertTrue(ObjectBox.boxStore.boxFor<Account>().all.isEmpty())
        assertNull(screen.next())
    }

    @Test
    fun wrongAnswersStillCountAfterTheScreenIsLeftAndOpenedAgain() {
        registered()
        val login = loginScreen()
        login.type(R.id.ed_account, "user0001")
        login.findPassword().apply {
            answer("您母亲的姓名是？", "wrong")
            click(R.id.btn_back)
            assertTrue(isFinishing)
        }
        val again = login.findPassword()
        // Only one wrong answer is given on this new screen, yet the question is removed, so the
        // first screen's count was kept.
        again.answer("您母亲的姓名是？", "wrong")
        // That was the question's second wrong answer: it is taken away.
        assertEquals(again.getString(R.string.selectQuestion), again.text(R.id.tv_question))
        again.click(R.id.fl_question)
        idle()
        assertEquals(listOf("您父亲的姓名是？", "您的出生地是？"), questionDialog().texts().map { it.substringAfter(".") })
    }
}
