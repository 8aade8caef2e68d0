/*
 * Builds identifier strings hashed with md5. One joins the account, user name, current time, build
 * properties, a random UUID and a UUID taken from ANDROID_ID. The other hashes two strings in an
 * order chosen by comparing them.
 */
package com.pribetix.emergency.utils.device

import android.annotation.SuppressLint
import android.os.Build
import android.provider.Settings
import com.pribetix.emergency.utils.ResourceUtils
import java.nio.charset.Charset
import java.util.UUID
import luyao.util.ktx.ext.md5
import luyao.util.ktx.ext.telephonyManager

object DeviceIdGenerator {

    @SuppressLint("MissingPermission")
    fun generateDeviceId(userName:String, account:String): String {

        // 返回值未使用
        ResourceUtils.getContext().telephonyManager

        var m_szDevIDShort = userName + System.currentTimeMillis()

        var serial = Build.BOARD + "-" + Build.BRAND + "-" + Build.HARDWARE + "-" + Build.ID
        m_szDevIDShort = "$account$m_szDevIDShort$serial"

        // The random UUID and the timestamp make every call return a different id, even for the
        // same user on the same device.
        serial = UUID.randomUUID().toString()

        m_szDevIDShort = "$m_szDevIDShort$serial"
        val androidId = Settings.Secure.getString(
            ResourceUtils.getContext().contentResolver,
            Settings.Secure.ANDROID_ID
        )
        // Both halves come from the ANDROID_ID string's hash: the high half is the hash
        // sign-extended to a Long, and the low half is that value shifted left 32 bits.
        serial = UUID(androidId.hashCode().toLong(), androidId.hashCode().toLong() shl 32).toString()

        m_szDevIDShort = "$m_szDevIDShort$serial"
        return m_szDevIDShort.md5()
    }

    /**
     * Puts first the string that is greater at the first differing character, so ("a","b") and
     * ("b","a") both hash "ba". If no difference is found within sole1's length, sole1 comes
     * first.
     */
    fun hashSortedPair(sole1: String, sole2: String): String {
        val sole1_bytes = sole1.toCharArray()
        for (i in sole1_bytes.indices) {
            if (sole1[i] > sole2[i]) {
                return (sole1 + sole2).md5(Charset.forName("UTF-8"))
            }
            if (sole1[i] < sole2[i]) {
                return (sole2 + sole1).md5(Charset.forName("UTF-8"))
            }
        }
        return (sole1 + sole2).md5(Charset.forName("UTF-8"))
    }
}
