/*
 * Checks, with plain JUnit and no Android runtime, rules from utils. These are the account,
 * nickname and password validators, chat-time formatting against a given "now", and the pair hash
 * behind friend and conversation ids. Each test feeds fixed inputs and compares the results with
 * the expected outputs.
 */
package com.pribetix.emergency.utils

import com.pribetix.emergency.utils.device.DeviceIdGenerator
import com.pribetix.emergency.utils.extension.formatChatTime
import com.pribetix.emergency.utils.extension.isAccount
import com.pribetix.emergency.utils.extension.isNickName
import com.pribetix.emergency.utils.extension.isPassword
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import java.util.Calendar

/** The rules in utils that registration, login, the chat lists and the friend/conversation ids rest on. */
class RulesTest {
    @Test
    fun validatorsKeepTheirBoundaries() {
        // The cases pin the edges: 7 and 13 characters fail, 8 and 12 pass, and an underscore
        // fails even at a valid length.
        val accounts = mapOf("abcd123" to false, "abcd1234" to true, "abcdef123456" to true,
            "abcdef1234567" to false, "abcd_1234" to false)
        // One character fails and two pass. Eight characters pass, nine fail, and an inner space
        // fails.
        val nicknames = mapOf("张" to false, "张三" to true, "ab张三cd12" to true, "ab张三cd123" to false, "张 三" to false)
        // Lengths 7 and 13 fail while 8 and 12 pass. All digits, all letters and a hyphen each
        // fail, so a valid password needs both letters and digits.
        val passwords = mapOf("abc1234" to false, "abcd1234" to true, "12345678" to false, "abcdefgh" to false,
            "abcdef123456" to true, "abcdef1234567" to false, "abcd-1234" to false)
        // The message prefix names the input that broke, since one test covers every case.
        accounts.forEach { (s, ok) -> assertEquals("account $s", ok, s.isAccount()) }
        nicknames.forEach { (s, ok) -> assertEquals("nickname $s", ok, s.isNickName()) }
        passwords.forEach { (s, ok) -> assertEquals("password $s", ok, s.isPassword()) }
    }

    /**
     * The month argument counts from 1, while Calendar's counts from 0. clear() zeroes seconds and
     * milliseconds, so equal arguments give equal times in the default time zone.
     */
    private fun at(year: Int, month: Int, day: Int, hour: Int, minute: Int = 0): Long =
        Calendar.getInstance().apply { clear(); set(year, month - 1, day, hour, minute) }.timeInMillis

    @Test
    fun chatTimeCountsDaysAcrossTheYearBoundary() {
        // 2025 follows a leap year, 2024 follows a common one: the day count must use the message's year length.
        val newYear2025 = at(2025, 1, 1, 10)
        assertEquals("08:05", formatChatTime(at(2025, 1, 1, 8, 5), newYear2025))
        assertEquals("昨天", formatChatTime(at(2024, 12, 31, 20), newYear2025))
        assertEquals("前天", formatChatTime(at(2024, 12, 30, 23), newYear2025))
        // Three days back already gives a bare date, with no year although the year differs. The
        // 2024-12-20 case below does get the year.
        assertEquals("12月29日", formatChatTime(at(2024, 12, 29, 23), newYear2025))
        // The same crossing, one year earlier.
        assertEquals("昨天", formatChatTime(at(2023, 12, 31, 20), at(2024, 1, 1, 10)))
        // Older messages: a date, with the year only when it is not this year's.
        assertEquals("2024年12月20日", formatChatTime(at(2024, 12, 20, 9), newYear2025))
        assertEquals("3月5日", formatChatTime(at(2025, 3, 5, 9), at(2025, 6, 1, 10)))
    }

    @Test
    fun pairHashIsOrderFreeAndTellsPairsApart() {
        val a = "0123456789abcdef0123456789abcdef"
        val b = "fedcba9876543210fedcba9876543210"
        val c = "0123456789abcdef0123456789abcdee"
        val ab = DeviceIdGenerator.hashSortedPair(a, b)
        assertEquals(ab, DeviceIdGenerator.hashSortedPair(b, a))
        assertEquals(ab, DeviceIdGenerator.hashSortedPair(b, a))
        assertEquals(DeviceIdGenerator.hashSortedPair(a, c), DeviceIdGenerator.hashSortedPair(c, a))
        // c differs from a only in its last character, yet the pair (a, c) still hashes apart from
        // (a, b).
        assertNotEquals(ab, DeviceIdGenerator.hashSortedPair(a, c))
        assertNotEquals(ab, DeviceIdGenerator.hashSortedPair(b, c))
    }
}
