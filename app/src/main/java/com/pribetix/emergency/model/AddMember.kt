/*
 * Plain data holder of four strings, all empty by default, so it can be built with no arguments.
 */
package com.pribetix.emergency.model

data class AddMember(
    var senderSole:String="",
    var senderName:String="",
    var members:String="",
    var membersSole:String=""
) {
}
