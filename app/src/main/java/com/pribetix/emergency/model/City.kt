/*
 * Holds the integers CityID, proID and CitySort plus a name string, each defaulting to zero or
 * empty.
 */
package com.pribetix.emergency.model

data class City(
    var CityID:Int=0,
    var name:String="",
    var proID:Int=0,
    var CitySort:Int=0
){}
