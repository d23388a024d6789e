/*
 * Records in serializable form the sync state of the GAID: never sent, current only, previous and
 * current, or already sent. When writing, Jackson adds a "type" field that names the case, and
 * when reading it uses that field to pick the subclass.
 */
package com.elnezo.cuebiqsdk.models.rawmodels

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * The names below are the stored tags, so renaming one leaves values that were stored earlier
 * unreadable.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
        JsonSubTypes.Type(value = SyncGAIDRawV2.NeverSent::class, name = "neverSent"),
        JsonSubTypes.Type(value = SyncGAIDRawV2.PreviousAndCurrentShouldBeSend::class,
                name = "previousAndCurrentShouldBeSend"),
        JsonSubTypes.Type(value = SyncGAIDRawV2.CurrentShouldBeSend::class,
                name = "currentShouldBeSend"),
        JsonSubTypes.Type(value = SyncGAIDRawV2.Sent::class, name = "sent")
)
sealed class SyncGAIDRawV2 {
	// Any instance of the same class counts as equal
	object NeverSent : SyncGAIDRawV2() {
		/**
		 * Compares by class instead of identity, so a separate instance made by reflection still
		 * matches; hashCode hashes the class to stay consistent.
		 */
		override fun equals(other: Any?): Boolean {
			if (this === other) return true
			if (javaClass != other?.javaClass) return false
			return true
		}

		override fun hashCode(): Int = javaClass.hashCode()
	}
	/**
	 * This is the only case that carries data, the previous GAID string.
	 */
	data class PreviousAndCurrentShouldBeSend(val previousGaid: String) : SyncGAIDRawV2()
	object CurrentShouldBeSend : SyncGAIDRawV2() {
		override fun equals(other: Any?): Boolean {
			if (this === other) return true
			if (javaClass != other?.javaClass) return false
			return true
		}

		override fun hashCode(): Int = javaClass.hashCode()
	}
	object Sent : SyncGAIDRawV2() {
		override fun equals(other: Any?): Boolean {
			if (this === other) return true
			if (javaClass != other?.javaClass) return false
			return true
		}

		override fun hashCode(): Int = javaClass.hashCode()
	}
}
