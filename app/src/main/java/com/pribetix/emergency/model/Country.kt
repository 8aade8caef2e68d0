/*
 * Wraps the single string field zh, empty by default.
 */
package com.pribetix.emergency.model

data class Country(
    var zh:String=""
    ){

}
