/*
 * Plain value holding the app key and a migration version number.
 */
package com.elnezo.cuebiqsdk.models.settings

data class AppSettings(
        val appKey: String,
        val migrationVersion: Int
)
