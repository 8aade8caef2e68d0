/*
 * Pairs a name string with an id string, both empty by default.
 */
package com.pribetix.emergency.model

data class Friend(
    var name:String="",
    var id:String=""
) {}
