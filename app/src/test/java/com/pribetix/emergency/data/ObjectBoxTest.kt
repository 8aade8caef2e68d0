package com.pribetix.emergency.data

import io.objectbox.kotlin.boxFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObjectBoxTest {
    @Test
    fun accountIsFoundByLoginName() {
        val box = ObjectBox.boxStore.boxFor<Account>()
        box.put(Account(loginAccount = "abc12345", pwd = "pass1234", userName = "Tom"))
        val found = box.query().equal(Account_.loginAccount, "abc12345").build().findFirst()
        assertEquals("pass1234", found?.pwd)
    }
}
