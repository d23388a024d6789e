/*
 * Keeps each SDK value in its own JSON file, which is read once and then served from memory. The
 * companion builds one storage per value: a jsonFileAccessor on elnezo_<name>.json in the given
 * directory, with a raw-to-model Conversion and a default value. get fills the cache on the first
 * successful read, and set updates the cache only after a successful write. modify runs both under
 * the same lock.
 */
package com.elnezo.cuebiqsdk.storage

import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.models.CollectionReceiverStatus
import com.elnezo.cuebiqsdk.models.collection.InfoList
import com.elnezo.cuebiqsdk.models.consent.CollectionStatus
import com.elnezo.cuebiqsdk.models.consent.Coverage
import com.elnezo.cuebiqsdk.models.consent.GAID
import com.elnezo.cuebiqsdk.models.consent.RegulationConsent
import com.elnezo.cuebiqsdk.models.consent.RegulationStatus
import com.elnezo.cuebiqsdk.models.consent.ServerSynchronizationStatus
import com.elnezo.cuebiqsdk.models.flush.FlushState
import com.elnezo.cuebiqsdk.models.rawmodels.CollectionReceiverStatusRawV1
import com.elnezo.cuebiqsdk.models.rawmodels.CollectionStatusRawV1
import com.elnezo.cuebiqsdk.models.rawmodels.CoverageRawV2
import com.elnezo.cuebiqsdk.models.rawmodels.FlushStateRawV2
import com.elnezo.cuebiqsdk.models.rawmodels.GAIDRawV2
import com.elnezo.cuebiqsdk.models.rawmodels.InfoListRawV2
import com.elnezo.cuebiqsdk.models.rawmodels.RegulationConsentRawV2
import com.elnezo.cuebiqsdk.models.rawmodels.ServerSynchronizationStatusRawV2
import com.elnezo.cuebiqsdk.models.rawmodels.SettingsRawV2
import com.elnezo.cuebiqsdk.models.settings.AppSettings
import com.elnezo.cuebiqsdk.models.settings.SDKSettings
import com.elnezo.cuebiqsdk.models.settings.Settings
import java.io.File

/**
 * One stored value, kept in memory after the first read. Reads and writes of one storage are serialized.
 */
class CacheStorage<T>(private val accessor: ResourceAccessor<T>) {

    /**
     * Null means not loaded yet. A failed read leaves it null, so the next get tries the file
     * again.
     */
    private var cache: T? = null

    @Synchronized
    fun get(): QTry<T, ElnezoError> =
        cache?.let { QTry.success(it) } ?: accessor.reader().onSuccess { cache = it }

    /**
     * If the write fails, the cache keeps its old value, so memory and file do not drift apart.
     */
    @Synchronized
    fun set(value: T): QTry<Unit, ElnezoError> = accessor.writer(value).onSuccess { cache = value }

    /**
     * Reads, changes and writes the value in one step.
     */
    @Synchronized
    fun modify(change: (T) -> T): QTry<T, ElnezoError> =
        get().map(change).flatMap { new -> set(new).map { new } }

    /**
     * Each call creates a new storage with its own cache. Two storages on the same file would not
     * see each other's writes, so each should be built once and shared.
     */
    companion object {
        /**
         * The reified Raw gives the accessor the class to parse into. Example: name "coverage"
         * gives elnezo_coverage.json in dir.
         */
        private inline fun <reified Raw, T> json(dir: File, name: String, conversion: Conversion<Raw, T>, default: T) =
            CacheStorage(jsonFileAccessor(File(dir, "elnezo_$name.json"), conversion, Raw::class.java, default))

        /**
         * The defaults passed here are Closed coverage, Enabled collection, an Unavailable GAID
         * and a NeverAnswered consent.
         */
        fun coverage(dir: File) = json(dir, "coverage", CoverageRawV2.conversion, Coverage.Closed)
        fun collectionStatus(dir: File) = json(dir, "collection_status", CollectionStatusRawV1.conversion, CollectionStatus.Enabled)
        fun gaid(dir: File) = json(dir, "gaid", GAIDRawV2.conversion, GAID.unavailable())
        fun regulationConsent(dir: File) =
            json(dir, "regulation_consent", RegulationConsentRawV2.conversion, RegulationConsent(RegulationStatus.NeverAnswered))
        /**
         * The buffer's default is an empty InfoList.
         */
        fun buffer(dir: File) = json(dir, "buffer", InfoListRawV2.conversion, InfoList(emptyList()))
        /**
         * The settings default pairs an empty app key and 0 with SDKSettings.default.
         */
        fun settings(dir: File) = json(dir, "settings", SettingsRawV2.conversion, Settings(AppSettings("", 0), SDKSettings.default))
        fun serverSynchronization(dir: File) =
            json(dir, "server_sync", ServerSynchronizationStatusRawV2.conversion, ServerSynchronizationStatus.starting())
        fun flushState(dir: File) = json(dir, "flush_state", FlushStateRawV2.conversion, FlushState.ended())
        fun collectionReceiverStatus(dir: File) =
            json(dir, "receiver_status", CollectionReceiverStatusRawV1.conversion, CollectionReceiverStatus(false))
    }
}
