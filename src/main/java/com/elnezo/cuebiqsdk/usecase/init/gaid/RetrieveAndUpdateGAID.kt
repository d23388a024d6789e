/*
 * Compares the GAID the device reports now with the stored one. On a change it stores the new id
 * and resets the sync status through resetValueButSyncGAID.
 */
package com.elnezo.cuebiqsdk.usecase.init.gaid

import com.elnezo.cuebiqsdk.currentContextual
import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.models.consent.GAID
import com.elnezo.cuebiqsdk.models.consent.SynchronizedGAID
import com.elnezo.cuebiqsdk.models.consent.resetValueButSyncGAID
import com.elnezo.cuebiqsdk.storage.accessor.SDKStatusAccessor
import com.elnezo.cuebiqsdk.storage.accessor.modify

class RetrieveAndUpdateGAID(private val sdkStatusAccessor: SDKStatusAccessor) {

    /**
     * A new GAID is stored and everything must be sent to the server again under it.
     */
    fun retrieveAndUpdate(): QTry<Unit, ElnezoError> {
        // Read once, outside modify, so the comparison and the stored value come from the same
        // reading.
        val gaid = currentContextual.gaid()
        return sdkStatusAccessor.modify {
            val old = consent.gaid
            // Returning this keeps old and new equal, so put writes nothing. A previous Available
            // id travels as PreviousAndCurrentShouldBeSend, which UpdateServerInit sends as
            // previousGaid.
            if (old == gaid) this
            else copy(
                consent = consent.copy(gaid = gaid),
                syncStatus = syncStatus.resetValueButSyncGAID(
                    if (old is GAID.Available) SynchronizedGAID.PreviousAndCurrentShouldBeSend(old.gaid)
                    else SynchronizedGAID.CurrentShouldBeSend
                )
            )
        }
    }

    companion object {
        val standard by lazy { RetrieveAndUpdateGAID(SDKStatusAccessor.standard) }
    }
}
