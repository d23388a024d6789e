/*
 * Fetches the coverage for an appKey from the server, parses the response body as CoverageRawV2,
 * and stores its model form in the consent part of the status.
 */
package com.elnezo.cuebiqsdk.usecase.init.coverage

import com.elnezo.cuebiqsdk.api.generic.HttpRequest
import com.elnezo.cuebiqsdk.api.generic.apiUrl
import com.elnezo.cuebiqsdk.current
import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.models.rawmodels.CoverageRawV2
import com.elnezo.cuebiqsdk.storage.accessor.SDKStatusAccessor
import com.elnezo.cuebiqsdk.storage.accessor.modify

/**
 * Holds no state of its own; every call goes through the accessor passed in, which standard sets
 * to SDKStatusAccessor.standard.
 */
class CoverageOperator(private val sdkStatusAccessor: SDKStatusAccessor) {

    /**
     * Asks the server whether it collects for appKey and stores its answer; without an answer the stored
     * coverage stays.
     */
    fun updateCoverageIfPossible(appKey: String): QTry<Unit, ElnezoError> =
        current.syncRestClient().execute(HttpRequest(apiUrl("coverage", "appKey" to appKey)))
            .flatMap { current.jsonParser().fromJsonToObject(it.body, CoverageRawV2::class.java) }
            .flatMap { coverage -> sdkStatusAccessor.modify { copy(consent = consent.copy(coverage = coverage.toModel())) } }

    companion object {
        val standard by lazy { CoverageOperator(SDKStatusAccessor.standard) }
    }
}
