/*
 * Public static entry point that forwards host-app calls into the SDK core. Initialization checks
 * the context, then queues one operation on current.executeOperation. That operation installs the
 * Contextual and ContextualInjected standards from the application context and times that step. It
 * then creates SDKCore and runs its initialization, or logs the failure. Data-collection and
 * consent calls are queued the same way and reach SDKCore.standardIfInitialized through a safe
 * call, so they are dropped when no core exists yet; several entry points have empty bodies.
 */
package com.elnezo.cuebiqsdk

import android.content.Context
import android.location.Location

object ElnezoSDK {

    /**
     * Start the ELNEZO SDK
     *
     * @return true if the SDK is inizialized correctly
     *
     * @param context used to call ELNEZO SDK APIs, your application context or one of it's subclass
     */
    @Deprecated("this initialization has been disabled and will be removed soon")
    @JvmStatic
    @JvmOverloads
    fun initialize(context: Context?, appKey: String? = null): Boolean {

        // The Boolean reports only whether a context was supplied; the real setup runs later
        // inside executeOperation, so true does not mean setup succeeded, and appKey is not used.
        return if (context == null) {
            current.publisherLogger().info("Context must not be null, abort initialization.")
            false
        } else {
            // With context smart-cast to non-null, this call resolves to the internal overload
            // below rather than recursing into this one.
            initialize(context = context)
            true
        }
    }

    @JvmStatic
    internal fun initialize(context: Context) {

        current.publisherLogger().info("Starting ElnezoSDK...")

        // Both steps are held as lambdas, so the setup work runs only when executeOperation
        // invokes them.
        val sdkCoreInitialization = {

            val startingTime = System.currentTimeMillis()

            Contextual.setStandard(context.applicationContext)

            ContextualInjected.setStandard(context.applicationContext)

            val startDuration = System.currentTimeMillis() - startingTime

            // Slow start-ups are reported to the internal and beta test loggers
            if (startDuration > 3000) {
                // For example, a setup taking 3200 ms is reported here, while one taking exactly
                // 3000 ms is not.
                current.internalLogger().warn("SDK Started in: $startDuration ms")
                currentContextual.betaTestModeLogger().logInfo(
                    "SDK Started in: $startDuration ms; app is in background: ${currentContextual.isAppInBackground()}"
                )
            }
        }

        // SDKCore.standard() returns a result: on success the core's own initialization runs, and
        // on failure the throwable is logged to the publisher, internal and beta-test loggers
        // without being rethrown.
        val initializationUseCase = {
            SDKCore.standard()
                .onSuccess { it.initialization() }
                .onFailure {
                    current.publisherLogger().error(message = "Contextual creation failed", throwable = it)
                    current.internalLogger().error(message = "Contextual creation failed", throwable = it)
                    currentContextual.betaTestModeLogger().logRelevantError(
                        message = "Contextual creation failed",
                        throwable = it
                    )
                }
        }

        // Contextual setup runs before core creation within a single operation, so the core is
        // built only after both standards have been set.
        current.executeOperation {
            sdkCoreInitialization()
            initializationUseCase()
        }
    }

    @Deprecated(
        message = "this API has been disabled and will be removed soon"
    )
    @JvmStatic
    fun enableLogging() {
    }

    @Deprecated(
        message = "context no more used, this signature will be removed soon",
        replaceWith = ReplaceWith(
            expression = "enableDataCollection(enable)",
            imports = ["com.elnezo.cuebiqsdk.ElnezoSDK.enableDataCollection"]
        )
    )
    @JvmStatic
    fun setDataCollectionEnabled(context: Context?, enable: Boolean) {
        setDataCollectionEnabled(enable)
    }

    /**
     * If no core has been created yet, the safe call skips it and the flag is not kept anywhere in
     * this object.
     */
    @JvmStatic
    fun setDataCollectionEnabled(enable: Boolean) {
        current.executeOperation {
            SDKCore.standardIfInitialized?.enableDataCollection(enable)
        }
    }

    @Deprecated(
        message = "This API has been disabled and will be removed soon"
    )
    @JvmStatic
    fun onRequestPermissionsResult(context: Context) {
    }


    @Deprecated(
        message = "This API has been disabled and will be removed soon"
    )
    @JvmStatic
    @JvmOverloads
    fun collectCustomEvents(
        context: Context?,
        eventName: String?,
        eventInfo1: String?,
        eventInfo2: String?,
        eventInfo3: String?,
        eventInfo4: String?,
        location: Location? = null
    ) {
    }

    @Deprecated(
        message = "context no more used, this signature will be removed soon",
        replaceWith = ReplaceWith(
            expression = "userUpdateConsent(granted, consentFlow, consentText)",
            imports = ["com.elnezo.cuebiqsdk.ElnezoSDK.userUpdateConsent"]
        )
    )
    @JvmStatic
    fun userUpdatedConsentGranting(
        context: Context?,
        granted: Boolean,
        consentFlow: RegulationConsentFlow,
        consentText: String
    ) {
        userUpdatedConsentGranting(granted, consentFlow, consentText)
    }

    @JvmStatic
    fun userUpdatedConsentGranting(
        granted: Boolean,
        consentFlow: RegulationConsentFlow,
        consentText: String
    ) {
        // Consent changes follow the same path: they are queued, then dropped if no initialized
        // core exists.
        current.executeOperation {
            SDKCore.standardIfInitialized?.userUpdateConsent(granted, consentFlow, consentText)
        }
    }

    /**
     * Identifies where the consent decision was made; the value is passed unchanged to the core's
     * userUpdateConsent.
     */
    enum class RegulationConsentFlow {
        CONSENT_NOTICE,
        EXPANSION_NOTICE,
        SETTINGS
    }
}
