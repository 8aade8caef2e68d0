package com.pribetix.emergency.utils

/**
 * The one setting for the fixed addresses the app sends to (the LAN broadcast address, the ping
 * targets). Unset, each place uses the code's own default; runs and tests point them all at one
 * host (e.g. 127.0.0.1, where the other phones run as peers) with the system property
 * `emergency.host` or by assigning [host].
 */
object NetworkSettings {
    @Volatile
    var host: String? = System.getProperty("emergency.host")

    fun address(default: String): String = host ?: default

    /**
     * The update check's JSON URL (CheckUpdateActivity). Unset, the code's URL is used; runs and
     * tests point it at a local server with the system property `emergency.update.url` or by
     * assigning [updateUrl].
     */
    @Volatile
    var updateUrl: String? = System.getProperty("emergency.update.url")

    fun updateUrl(default: String): String = updateUrl ?: default
}
