/*
 * Reduces a regulation status to one consent flag.
 */
package com.elnezo.cuebiqsdk.models.consent

data class RegulationConsent(
    val regulationStatus: RegulationStatus
) {
    /**
     * Only Answered with Granted yields true; NeverAnswered and Denied both yield false.
     */
    val isAccepted: Boolean = when(regulationStatus) {
        RegulationStatus.NeverAnswered -> false
        is RegulationStatus.Answered -> when(regulationStatus.answerType) {
            RegulationStatus.AnswerType.Granted -> true
            RegulationStatus.AnswerType.Denied -> false
        }
    }
}
