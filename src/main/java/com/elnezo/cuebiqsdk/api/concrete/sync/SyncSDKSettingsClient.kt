/*
 * Fetches the SDK settings for an app key and GAID, sending the stored eTag so that unchanged
 * settings can come back as 304. The result is NotModified in that case, or NewSDKSettingsToSave
 * with the parsed settings. Transport, HTTP status and parse failures all stay QTry failures.
 */
package com.elnezo.cuebiqsdk.api.concrete.sync

import com.elnezo.cuebiqsdk.api.generic.HttpHeader
import com.elnezo.cuebiqsdk.api.generic.HttpRequest
import com.elnezo.cuebiqsdk.api.generic.apiUrl
import com.elnezo.cuebiqsdk.current
import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.models.rawmodels.SDKSettingsRawV2
import com.elnezo.cuebiqsdk.models.settings.SDKSettings

interface SDKSettingsResponseAction {
    data class NewSDKSettingsToSave(val sdkSettings: SDKSettings) : SDKSettingsResponseAction

    /**
     * The server's settings still have the eTag sent.
     */
    object NotModified : SDKSettingsResponseAction
}

class SyncSDKSettingsClient private constructor() {

    /**
     * GET settings; the server answers 304 when eTag is still its current one.
     */
    fun executeCall(appKey: String, gaid: String, eTag: String?): QTry<SDKSettingsResponseAction, ElnezoError> {
        // With a null eTag no If-None-Match header is added, so the request is unconditional and a
        // 304 is not expected. The header is added onto the defaults because passing headers
        // replaces them.
        val headers = current.defaultHeaders() + listOfNotNull(eTag?.let { HttpHeader.IfNoneMatch(it) })
        // The 304 check comes first because that reply has no body to parse. Any other code
        // reaching flatMap is below 400, since the rest client already turned higher codes into
        // failures, and it is parsed as settings JSON.
        return current.syncRestClient()
            .execute(HttpRequest(apiUrl("settings", "appKey" to appKey, "gaid" to gaid), headers = headers))
            .flatMap { response ->
                if (response.code == 304) QTry.success(SDKSettingsResponseAction.NotModified)
                else current.jsonParser().fromJsonToObject(response.body, SDKSettingsRawV2::class.java)
                    .map { SDKSettingsResponseAction.NewSDKSettingsToSave(it.toModel()) }
            }
    }

    companion object {
        val standard = SyncSDKSettingsClient()
    }
}
