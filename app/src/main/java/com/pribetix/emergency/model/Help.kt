/*
 * Holds a title and its content text; both are mutable and have no defaults, so callers must
 * supply both.
 */
package com.pribetix.emergency.model

data class Help(
        var title: String,
        var content: String)
