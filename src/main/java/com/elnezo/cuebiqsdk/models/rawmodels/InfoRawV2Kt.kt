@file:JvmName("InfoRawV2Kt")

package com.elnezo.cuebiqsdk.models.rawmodels

import com.elnezo.cuebiqsdk.models.collection.Category

/**
 * Each branch calls that subtype's own toModel, so a new CategoryRawV2 subtype needs a branch
 * here.
 */
fun CategoryRawV2.toModel(): Category =
    when (this) {
        is CategoryRawV2.Location -> this.toModel()
        is CategoryRawV2.Event -> this.toModel()
        is CategoryRawV2.Both -> this.toModel()
    }
