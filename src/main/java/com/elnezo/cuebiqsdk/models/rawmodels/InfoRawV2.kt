package com.elnezo.cuebiqsdk.models.rawmodels

import com.elnezo.cuebiqsdk.models.collection.Info

/**
 * category uses the V2 raw type and metadata the V1 one; each converts through its own type.
 */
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
