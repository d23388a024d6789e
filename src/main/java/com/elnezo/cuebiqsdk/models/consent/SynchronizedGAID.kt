/*
 * Lists the GAID send states; only the previous-and-current case carries the earlier GAID string.
 */
package com.elnezo.cuebiqsdk.models.consent

sealed class SynchronizedGAID {
    object NeverSent: SynchronizedGAID()
    data class PreviousAndCurrentShouldBeSend(val previousGaid: String): SynchronizedGAID()
    object CurrentShouldBeSend : SynchronizedGAID()
    object Sent : SynchronizedGAID()
}
