/*
 * Converts a stored category and metadata pair to and from Info, handing each half to its own raw
 * type; the extension below supplies the category step that toModel calls.
 */
package com.elnezo.cuebiqsdk.models.rawmodels

import com.elnezo.cuebiqsdk.models.collection.Category
import com.elnezo.cuebiqsdk.models.collection.Info

data class InfoRawV2 (
    val category : CategoryRawV2,
    val metadata : MetadataRawV1
) {

    @Suppress("unused")
    fun toModel() =
        Info(category.toModel(), metadata.toModel())

    companion object {
        fun fromModel(info: Info): InfoRawV2 =
            InfoRawV2(CategoryRawV2.fromModel(info.category), MetadataRawV1.fromModel(info.metadata))
    }
}

/**
 * Branches on the Location, Event and Both subtypes and calls toModel on the narrowed value.
 */
fun CategoryRawV2.toModel(): Category =
    when (this) {
        is CategoryRawV2.Location -> this.toModel()
        is CategoryRawV2.Event -> this.toModel()
        is CategoryRawV2.Both -> this.toModel()
    }
