/*
 * Assembles one SDKStatus snapshot from seven separate cache storages and writes a changed
 * snapshot back, storage by storage. modify is the read–change–write path the operators use. get
 * builds the old status, the caller's function derives the new one, and put writes only the fields
 * whose values differ. Storage failures are thrown inside QTry.catching, so either call ends as
 * one QTry failure rather than a partly filled status.
 */
package com.elnezo.cuebiqsdk.storage.accessor

import com.elnezo.cuebiqsdk.currentInjected
import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.models.SDKStatus
import com.elnezo.cuebiqsdk.models.consent.Consent
import com.elnezo.cuebiqsdk.storage.CacheStorage

/**
 * Reads the SDKStatus from the storages of currentInjected and writes back the parts that changed.
 */
class SDKStatusAccessor private constructor() {

    /**
     * A single storage whose get fails aborts the whole read; no field falls back to a default
     * here.
     */
    fun get(): QTry<SDKStatus, ElnezoError> = QTry.catching {
        currentInjected.run {
            SDKStatus(
                settings = settingsStorage().value(),
                consent = Consent(
                    regulationConsent = regulationConsentStorage().value(),
                    collectionStatus = collectionStatusStorage().value(),
                    coverage = coverageStorage().value(),
                    gaid = gaidStorage().value()
                ),
                receiverStatus = collectionReceiverStatusStorage().value(),
                syncStatus = serverSyncStatusStorage().value()
            )
        }
    }

    /**
     * Writes in the listed order and stops at the first storage that fails. The storages above it
     * are already written; those below it are untouched.
     */
    internal fun put(old: SDKStatus, new: SDKStatus): QTry<Unit, ElnezoError> = QTry.catching {
        currentInjected.run {
            settingsStorage().update(old.settings, new.settings)
            regulationConsentStorage().update(old.consent.regulationConsent, new.consent.regulationConsent)
            collectionStatusStorage().update(old.consent.collectionStatus, new.consent.collectionStatus)
            coverageStorage().update(old.consent.coverage, new.consent.coverage)
            gaidStorage().update(old.consent.gaid, new.consent.gaid)
            collectionReceiverStatusStorage().update(old.receiverStatus, new.receiverStatus)
            serverSyncStatusStorage().update(old.syncStatus, new.syncStatus)
        }
    }

    private fun <T> CacheStorage<T>.value(): T = get().getOr { throw it }

    /**
     * Values that are equal by equals cost no write, so a status that modify returns unchanged
     * writes nothing at all.
     */
    private fun <T> CacheStorage<T>.update(old: T, new: T) {
        if (old != new) set(new).onFailure { throw it }
    }

    companion object {
        val standard = SDKStatusAccessor()
    }
}

fun SDKStatusAccessor.modify(change: SDKStatus.() -> SDKStatus): QTry<Unit, ElnezoError> =
    get().flatMap { old -> put(old, old.change()) }
