/*
 * Decides from the stored status and the OS permission whether location collection should run,
 * then attaches or detaches the receiver through the location service manager. A requested
 * re-attach is carried by receiverStatus.shouldAttachIfAllowed and cleared through
 * SDKStatusAccessor.modify right after attaching.
 */
package com.elnezo.cuebiqsdk.usecase.init

import com.elnezo.cuebiqsdk.currentContextual
import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.models.CollectionReceiverStatus
import com.elnezo.cuebiqsdk.models.consent.CollectionStatus
import com.elnezo.cuebiqsdk.models.consent.Coverage
import com.elnezo.cuebiqsdk.storage.accessor.SDKStatusAccessor
import com.elnezo.cuebiqsdk.storage.accessor.modify

class AttachDetachReceiverOperator(private val sdkStatusAccessor: SDKStatusAccessor) {

    /**
     * Collection runs only while the consent is accepted, coverage is Open, collection is enabled and the OS
     * permission is granted. The receiver is attached again when shouldAttachIfAllowed asks for it.
     */
    fun startOrStopCollection(): QTry<Unit, ElnezoError> = sdkStatusAccessor.get().flatMap { status ->
        val manager = currentContextual.locationServiceManager()
        // The permission is queried only when all three consent conditions already hold, because
        // && short-circuits.
        val allowed = status.consent.run {
            regulationConsent.isAccepted && coverage is Coverage.Open && collectionStatus == CollectionStatus.Enabled
        } && currentContextual.checkOSPermissionGranted()
        when {
            !allowed -> QTry.success(manager.detachReceiver())
            // Attaching comes before clearing the flag, so if that write fails the flag stays set
            // and the next call attaches again. The detach branch leaves the flag as it is.
            !currentContextual.isLocationReceiverAttached() || status.receiverStatus.shouldAttachIfAllowed -> {
                manager.attachReceiver(status.settings.sdkSettings.collectionReceiverParams)
                sdkStatusAccessor.modify { copy(receiverStatus = CollectionReceiverStatus(false)) }
            }
            else -> QTry.success(Unit)
        }
    }

    companion object {
        val standard by lazy { AttachDetachReceiverOperator(SDKStatusAccessor.standard) }
    }
}
