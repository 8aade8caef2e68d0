/*
 * Gives the tests the Robolectric application, its private preferences named after the package,
 * and a helper that stores an account in ObjectBox and marks it logged in.
 */
package com.pribetix.emergency

import android.content.Context
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.utils.chat.AppConstants
import io.objectbox.kotlin.boxFor
import org.robolectric.RuntimeEnvironment

/** What the tests share: the app's preferences and a logged-in account, stored as registration and login store them. */
object TestApp {
    val app: Context get() = RuntimeEnvironment.getApplication()

    fun prefs() = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)

    fun loggedIn(login: String = "user0001", sole: String = "self-sole", name: String = "Me"): Account {
        val account = Account(loginAccount = login, pwd = "pass1234", userName = name, sole = sole, headImage = 1,
            gender = "man", city = "北京")
        // account.id is read on the next line only after put, which assigns the id to a new
        // entity.
        ObjectBox.boxStore.boxFor<Account>().put(account)
        // commit writes synchronously, so a screen built right after this call already sees the
        // logged-in id and sole.
        prefs().edit().putBoolean(AppConstants.prefFirstInstall, false).putLong(AppConstants.prefAccountId, account.id)
            .putString(AppConstants.prefAccountSole, sole).commit()
        return account
    }
}
