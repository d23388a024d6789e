/*
 * Builds the SDK's single error type. The private constructor means every instance comes from a
 * named factory that fixes its message. Factories that take a Throwable keep it as the cause;
 * generic also uses its toString as the message, so the exception class and text stay visible.
 */
package com.elnezo.cuebiqsdk.kotlinfeat

import java.util.Date

class ElnezoError private constructor(message: String, cause: Throwable? = null) : Exception(message, cause) {

    companion object {
        fun accessor() = ElnezoError("Cannot read or write the SDK status")
        fun osVersionNotSupported() = ElnezoError("OS version not supported")
        fun missingAppKey() = ElnezoError("Missing app key")
        fun coverageClosed() = ElnezoError("Coverage closed")
        /**
         * A missing nextCallAt prints as null in the message.
         */
        fun noNeedToPullSettings(nextCallAt: Date?) = ElnezoError("No need to pull settings before $nextCallAt")
        fun gaidUnavailable() = ElnezoError("GAID unavailable")
        fun foundNullValue() = ElnezoError("Found null value")
        fun missingMandatoryParam(name: String) = ElnezoError("Missing mandatory param: $name")
        fun generic(throwable: Throwable) = ElnezoError(throwable.toString(), throwable)
        fun base64Decode(throwable: Throwable) = ElnezoError("Base64 decoding failed", throwable)
        fun base64Encode(throwable: Throwable) = ElnezoError("Base64 encoding failed", throwable)
        fun httpStatus(code: Int) = ElnezoError("Server answered HTTP $code")
    }
}
