/*
 * Uploads the buffered InfoList to the flush endpoint and records the outcome in the flush state
 * storage. The state decides whether to run, and the settings supply the appKey. A successful post
 * removes the sent entries from the buffer before the state becomes ended. A failure at any step
 * sets the state to retrying and is logged.
 */
package com.elnezo.cuebiqsdk.usecase.flush

import com.elnezo.cuebiqsdk.api.generic.apiUrl
import com.elnezo.cuebiqsdk.api.generic.postJson
import com.elnezo.cuebiqsdk.current
import com.elnezo.cuebiqsdk.currentInjected
import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.models.collection.InfoList
import com.elnezo.cuebiqsdk.models.flush.FlushState
import com.elnezo.cuebiqsdk.models.flush.canFlush
import com.elnezo.cuebiqsdk.models.rawmodels.InfoListRawV2

class FlushUseCase private constructor() {

    /**
     * Sends the buffer to the SDK server. The job scheduled with the Pending state flushes; otherwise a flush
     * needs canFlush() (a lost job's deadline or the retry time has passed). What was sent leaves the buffer.
     */
    fun executeScheduledFlush(): QTry<Unit, ElnezoError> {
        val flushState = currentInjected.flushStateStorage()
        // An unreadable flush state returns an accessor error and leaves the state as it is.
        val state = flushState.get().success() ?: return QTry.failure(ElnezoError.accessor())
        if (state !is FlushState.Pending && !state.canFlush()) return QTry.success(Unit)
        // Entries added to the buffer while the post is in flight survive, because the later
        // modify removes only values found in sent. Entries equal to a sent one are removed as
        // well.
        val buffer = currentInjected.infoListStorage()
        return currentInjected.settingsStorage().get()
            .flatMap { settings ->
                buffer.get().flatMap { sent ->
                    current.syncRestClient()
                        .postJson(
                            apiUrl("flush", "appKey" to settings.appSettings.appKey),
                            InfoListRawV2.fromModel(sent),
                            InfoListRawV2::class.java
                        )
                        .flatMap { buffer.modify { InfoList(it.list - sent.list.toSet()) } }
                }
            }
            .flatMap { flushState.set(FlushState.ended()) }
            .onFailure {
                // Runs for a failure at any step above, including the final write of ended.
                flushState.set(FlushState.retrying())
                current.internalLogger().error("Flush failed", it)
            }
    }

    companion object {
        val standard = FlushUseCase()
    }
}
