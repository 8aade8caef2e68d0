/*
 * Plain data holder of four strings; every field defaults to empty, so no argument is required.
 */
package com.pribetix.emergency.model

data class BeDelete(
    var beDeleteSole:String="",
    var beDeleteName:String="",
    var fromSole:String="",
    var formName:String=""
){

}
