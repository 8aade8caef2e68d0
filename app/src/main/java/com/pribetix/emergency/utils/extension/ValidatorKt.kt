/*
 * Matches user input against regular expressions compiled anew on each call; every pattern is
 * anchored at both ends, so the whole string must fit.
 */
package com.pribetix.emergency.utils.extension

import java.util.regex.Pattern

/**
 * 检验输入账号的合法性
 */
fun String.isAccount(): Boolean {
    val pattern = Pattern.compile("^[0-9A-Za-z]{8,12}$")
    val matcher = pattern.matcher(this)
    return matcher.matches()
}

/**
 * 检验输入昵称的合法性
 */
fun String.isNickName():Boolean{
    val pattern = Pattern.compile("^[0-9A-Za-z\\u4e00-\\u9fa5]{2,8}$")
    val matcher = pattern.matcher(this)
    return matcher.matches()
}

/**
 * 检验输入密码的合法性
 */
fun String.isPassword(): Boolean {
    // Lookaheads reject all-digit or all-letter strings, so the 8 to 12 characters need at least
    // one digit and one letter.
    val pattern = Pattern.compile("^(?![0-9]+\$)(?![a-zA-Z]+\$)[0-9A-Za-z]{8,12}$")
    val matcher = pattern.matcher(this)
    return matcher.matches()
}
