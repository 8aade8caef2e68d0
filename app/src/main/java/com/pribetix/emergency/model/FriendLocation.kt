/*
 * Holds lat, long, rotate, id and name with no defaults, so every argument must be passed.
 */
package com.pribetix.emergency.model

data class FriendLocation(
    var lat:Double,
    var long:Double,
    var id:String,
    var name:String,
    var rotate:Double
){

}
