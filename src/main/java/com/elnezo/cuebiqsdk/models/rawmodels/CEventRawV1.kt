/*
 * Raw counterpart of CEvent: toModel and fromModel copy the name and four optional event fields
 * positionally in both directions.
 */
package com.elnezo.cuebiqsdk.models.rawmodels

import com.elnezo.cuebiqsdk.models.collection.CEvent

/**
 * The event fields default to null, so only the name is required.
 */
public data class CEventRawV1(
    val name: String,
    val event1: String? = null,
    val event2: String? = null,
    val event3: String? = null,
    val event4: String? = null
) {

    public fun toModel(): CEvent = CEvent(
        name,
        event1,
        event2,
        event3,
        event4
    )

    public companion object {
        fun fromModel(event: CEvent): CEventRawV1 = CEventRawV1(
            event.name,
            event.event1,
            event.event2,
            event.event3,
            event.event4
        )
    }
}
