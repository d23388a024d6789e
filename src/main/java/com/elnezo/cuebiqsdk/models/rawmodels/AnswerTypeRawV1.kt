package com.elnezo.cuebiqsdk.models.rawmodels

import com.elnezo.cuebiqsdk.models.consent.RegulationStatus

/**
 * Raw form of [RegulationStatus.AnswerType] with the possible answer types ([Granted], [Denied]).
 */
public enum class AnswerTypeRawV1 {
    /**
     * The user has granted consent.
     */
    Granted,

    /**
     * The user has denied consent.
     */
    Denied;

    public companion object {
        /**
         * This when has no else branch, so it must cover every AnswerType; each maps to the raw
         * constant of the same name.
         */
        public fun fromModel(answerType: RegulationStatus.AnswerType): AnswerTypeRawV1 = when (answerType) {
            RegulationStatus.AnswerType.Granted -> Granted
            RegulationStatus.AnswerType.Denied -> Denied
        }
    }
}
