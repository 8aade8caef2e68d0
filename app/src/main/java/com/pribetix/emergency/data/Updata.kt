package com.pribetix.emergency.data

/**
 * Properties are named in camel case; fastjson matches the JSON keys NewVer/DownloadUrl to them ignoring case.
 */
data class Updata(
        var newVer: String = "",
        var downloadUrl: String = ""
)
