/*
 * Holds a file's name, path and size; all three are required when it is built.
 */
package com.pribetix.emergency.model

data class SendFile(
        var name: String,
        var path: String,
        var size: Long
)
