/*
 * Wraps a list of InfoRawV2 for storage and converts it to and from InfoList element by element,
 * keeping order, with conversion bundling both directions.
 */
package com.elnezo.cuebiqsdk.models.rawmodels

import com.elnezo.cuebiqsdk.models.collection.InfoList
import com.elnezo.cuebiqsdk.storage.Conversion

/**
 * The default lets the class be built with no arguments as an empty list.
 */
data class InfoListRawV2 (
    val list : List<InfoRawV2> = emptyList()
) {

    @Suppress("unused")
    fun toModel() =
        InfoList(list.map {it.toModel()})

    companion object {
        fun fromModel(infoList: InfoList) : InfoListRawV2 =
            InfoListRawV2(
                infoList.list.map { InfoRawV2.fromModel(it) }
            )
        @Suppress("unused")
        val conversion : Conversion<InfoListRawV2, InfoList> =
            Conversion(InfoListRawV2::toModel, Companion::fromModel)
    }
}
