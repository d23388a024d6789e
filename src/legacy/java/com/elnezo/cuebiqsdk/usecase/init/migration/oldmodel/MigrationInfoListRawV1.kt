/*
 * Wraps the legacy raw info list so that it converts to and from the InfoList model.
 */
package com.elnezo.cuebiqsdk.usecase.init.migration.oldmodel

import com.elnezo.cuebiqsdk.models.collection.InfoList
import com.elnezo.cuebiqsdk.storage.Conversion
import com.elnezo.cuebiqsdk.usecase.init.migration.gson.InfoListRawV1

data class MigrationInfoListRawV1(private val information: InfoListRawV1) {
    fun toModel() = information.toModel()

    companion object {
        // Pairs both directions into one Conversion: toModel reads and fromModel writes.
        val conversion: Conversion<MigrationInfoListRawV1, InfoList> = Conversion(
                MigrationInfoListRawV1::toModel,
                Companion::fromModel)

        fun fromModel(infoList: InfoList) = MigrationInfoListRawV1(InfoListRawV1.fromModel(infoList))
    }
}
