package com.pribetix.emergency.account

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.utils.chat.AppConstants
import io.objectbox.kotlin.boxFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

// What the account tests share: the app's start, screens opened from the intents the app starts, lists, pickers.

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The manifest's launcher activity, its 3 s splash waited out; the intent it starts. */
fun launch(): Intent {
    val app = TestApp.app
    val splash = Robolectric.buildActivity(Activity::class.java.classLoader!!.loadClass(
        app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className) as Class<out Activity>)
        .setup().get()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    assertEquals(true, splash.isFinishing)
    return shadowOf(splash).nextStartedActivity
}

/** The screen [this] intent starts, checked to be [T]. */
inline fun <reified T : Activity> Intent?.opens(): T {
    assertEquals(T::class.java.name, this?.component?.className)
    return Robolectric.buildActivity(T::class.java, this).setup().get().also { idle() }
}

fun Activity.next(): Intent? = shadowOf(this).nextStartedActivity
/** A tap on a view the user can reach (shown and enabled). */
fun Activity.click(id: Int) = findViewById<View>(id).run {
    assertTrue(resources.getResourceEntryName(id), isShown && isEnabled)
    performClick()
}
fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
fun toast(): String? = ShadowToast.getTextOfLatestToast()
/** The input class the keyboard is given for this field (text, number, ...). */
fun EditText.keyboardClass() = EditorInfo().also { onCreateInputConnection(it) }.inputType and InputType.TYPE_MASK_CLASS

/** A result screen's answer handed back to [host], which started [request]. */
fun Activity.returnTo(host: Activity, request: Intent) =
    shadowOf(host).receiveResult(request, shadowOf(this).resultCode, shadowOf(this).resultIntent).also { idle() }

/** The row at [index] of a list, laid out as the screen shows it. */
fun RecyclerView.row(index: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 8000)
    return findViewHolderForAdapterPosition(index)!!.itemView
}

fun Activity.list(): RecyclerView = findViewById(R.id.recyclerView)

/** The open question dialog's choices, and a click on the one at [index]. */
fun questionDialog(): RecyclerView = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerview)
fun RecyclerView.texts(): List<String> = (0 until adapter!!.itemCount).map { texts(row(it)).joinToString() }

fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
    else -> emptyList()
}

/** An account as registration stores it, not logged in (the guidance already seen). */
fun registered(login: String = "user0001") = Account(
    loginAccount = login, pwd = "abc12345", userName = "Tom", sole = "tom-sole", headImage = 3, gender = "男",
    city = "杭州市", question1 = "您母亲的姓名是？", questionAnswer1 = "Ann", question2 = "您父亲的姓名是？",
    questionAnswer2 = "Bob", question3 = "您的出生地是？", questionAnswer3 = "Rome"
).also {
    ObjectBox.boxStore.boxFor<Account>().put(it)
    TestApp.prefs().edit().putBoolean(AppConstants.prefFirstInstall, false).commit()
}
