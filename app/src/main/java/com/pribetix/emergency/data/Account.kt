/*
 * Stores an account in ObjectBox with login credentials, three security question and answer pairs
 * and profile fields, and can turn it into a User that holds only the profile fields.
 */
package com.pribetix.emergency.data

import io.objectbox.annotation.Entity

@Entity
data class Account(
    var id: Long = 0,
    var userName: String = "",
    var pwd: String? = null,
    var question1: String = "",
    var questionAnswer1: String = "",
    var question2: String = "",
    var questionAnswer2: String = "",
    var question3: String = "",
    var questionAnswer3: String = "",
    var headImage: Int = 0,
    var gender: String = "",
    var city: String = "",
    var signature: String = "",
    var sole: String = "",
    var loginAccount: String = ""
) {
    /**
     * Leaves out id, pwd, loginAccount and every security question and answer.
     */
    fun toUser() =
        User(userName = userName, headImage = headImage, gender = gender, city = city, signature = signature, sole = sole)
}
