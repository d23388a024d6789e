/*
 * Gives each consent-related model a flat JSON form and a Conversion pair that CacheStorage uses.
 * The enums map by constant name through valueOf, so renaming a constant on one side only makes
 * that conversion throw. Sealed models become nullable fields: a null gaid means Unavailable, and
 * a null answer means never answered.
 */
package com.elnezo.cuebiqsdk.models.rawmodels

import com.elnezo.cuebiqsdk.ElnezoSDK
import com.elnezo.cuebiqsdk.models.CollectionReceiverStatus
import com.elnezo.cuebiqsdk.models.consent.CollectionStatus
import com.elnezo.cuebiqsdk.models.consent.Coverage
import com.elnezo.cuebiqsdk.models.consent.GAID
import com.elnezo.cuebiqsdk.models.consent.RegulationConsent
import com.elnezo.cuebiqsdk.models.consent.RegulationMetadata
import com.elnezo.cuebiqsdk.models.consent.RegulationStatus
import com.elnezo.cuebiqsdk.storage.Conversion
import java.util.Date

enum class CoverageRawV2 {
    Open, Closed;

    /**
     * Anything other than Open maps to Closed.
     */
    fun toModel(): Coverage = if (this == Open) Coverage.Open else Coverage.Closed

    companion object {
        /**
         * Only Open maps to Open, so both directions fall back to Closed.
         */
        fun fromModel(coverage: Coverage) = if (coverage is Coverage.Open) Open else Closed
        val conversion = Conversion(CoverageRawV2::toModel, ::fromModel)
    }
}

enum class CollectionStatusRawV1 {
    Enabled, Disabled;

    /**
     * valueOf throws IllegalArgumentException if the model has no constant with the same name.
     */
    fun toModel(): CollectionStatus = CollectionStatus.valueOf(name)

    companion object {
        fun fromModel(status: CollectionStatus) = valueOf(status.name)
        val conversion = Conversion(CollectionStatusRawV1::toModel, ::fromModel)
    }
}

/**
 * A null gaid stands for GAID.Unavailable.
 */
data class GAIDRawV2(val gaid: String?, val limitAdTracking: Boolean) {
    /**
     * Example: GAIDRawV2(null, true) reads as Unavailable and the true is lost; fromModel writes
     * Unavailable back as (null, false).
     */
    fun toModel(): GAID = GAID.available(gaid, GAID.Status.getGaidStatus(limitAdTracking))

    companion object {
        fun fromModel(gaid: GAID) = when (gaid) {
            is GAID.Available -> GAIDRawV2(gaid.gaid, gaid.status == GAID.Status.TrackingLimited)
            GAID.Unavailable -> GAIDRawV2(null, false)
        }
        val conversion = Conversion(GAIDRawV2::toModel, ::fromModel)
    }
}

/**
 * A null answer stands for RegulationStatus.NeverAnswered; the other fields are then null too.
 */
data class RegulationConsentRawV2(
    val answer: AnswerTypeRawV1?,
    val consentText: String?,
    val consentFlow: ElnezoSDK.RegulationConsentFlow?,
    val date: Date?
) {
    /**
     * If any of the four fields is null, the whole consent reads as NeverAnswered, so a partly
     * filled record never yields an Answered with missing metadata.
     */
    fun toModel() = RegulationConsent(
        if (answer == null || consentText == null || consentFlow == null || date == null) RegulationStatus.NeverAnswered
        else RegulationStatus.Answered(RegulationStatus.AnswerType.valueOf(answer.name), RegulationMetadata(consentText, consentFlow, date))
    )

    companion object {
        // The Answered branch fills all four fields, so what is written here reads back as the
        // same Answered value.
        fun fromModel(consent: RegulationConsent) = when (val status = consent.regulationStatus) {
            RegulationStatus.NeverAnswered -> RegulationConsentRawV2(null, null, null, null)
            is RegulationStatus.Answered -> RegulationConsentRawV2(
                AnswerTypeRawV1.fromModel(status.answerType), status.metadata.consentText,
                status.metadata.consentFlow, status.metadata.date
            )
        }
        val conversion = Conversion(RegulationConsentRawV2::toModel, ::fromModel)
    }
}

data class CollectionReceiverStatusRawV1(val shouldAttachIfAllowed: Boolean) {
    fun toModel() = CollectionReceiverStatus(shouldAttachIfAllowed)

    companion object {
        fun fromModel(status: CollectionReceiverStatus) = CollectionReceiverStatusRawV1(status.shouldAttachIfAllowed)
        val conversion = Conversion(CollectionReceiverStatusRawV1::toModel, ::fromModel)
    }
}
