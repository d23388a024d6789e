/*
 * Mirrors CollectionReceiverParams field for field as its JSON form. toModel and fromModel copy
 * the four values by position, so the constructor order must match the model's.
 */
package com.elnezo.cuebiqsdk.models.rawmodels

import com.elnezo.cuebiqsdk.models.settings.CollectionReceiverParams

data class CollectionReceiverParamsRawV1(
    val intervalInSeconds: Long,
    val fastestIntervalInSeconds: Long,
    val maxWaitTimeInSeconds: Long,
    val smallestDisplacementInMeters: Float
) {
    fun toModel() = CollectionReceiverParams(
        intervalInSeconds, fastestIntervalInSeconds, maxWaitTimeInSeconds, smallestDisplacementInMeters
    )

    companion object {
        fun fromModel(p: CollectionReceiverParams) = CollectionReceiverParamsRawV1(
            p.intervalInSeconds, p.fastestIntervalInSeconds, p.maxWaitTimeInSeconds, p.smallestDisplacementInMeters
        )
    }
}
