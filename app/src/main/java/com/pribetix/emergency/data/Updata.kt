package com.pribetix.emergency.data

/**
 * Property names keep their capitalised form as written.
 */
data class Updata(
        var NewVer: String = "",
        var DownloadUrl: String = ""
)
