package com.pribetix.emergency.base.count

/**
 * 计数来源
 */
interface CountSource {
    /**
     * The count value is read-only here, and each implementation decides what it counts and how it
     * is kept.
     */
    val count: Int
}
