/*
 * Separates an unanswered regulation question from an answer carrying its grant-or-deny type and
 * metadata.
 */
package com.elnezo.cuebiqsdk.models.consent

sealed class RegulationStatus {
    object NeverAnswered : RegulationStatus()
    data class Answered(val answerType: AnswerType, val metadata: RegulationMetadata) : RegulationStatus()

    enum class AnswerType {
        Granted, Denied
    }
}
