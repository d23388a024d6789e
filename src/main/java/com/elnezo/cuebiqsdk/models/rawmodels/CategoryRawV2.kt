/*
 * Defines the JSON form of a collected Category, with a type property naming the subtype so
 * Jackson reads back the right class. Each subtype converts to its model with toModel. fromModel
 * maps the other way, reusing one Location conversion for both Location and Both.
 */
package com.elnezo.cuebiqsdk.models.rawmodels

import com.elnezo.cuebiqsdk.models.collection.Category
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Example: a Location is written with "type":"location" next to its fields. The names here are
 * what existing JSON is read back by, so changing one breaks reading data written under the old
 * name.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(CategoryRawV2.Location::class, name = "location"),
    JsonSubTypes.Type(CategoryRawV2.Event::class, name = "event"),
    JsonSubTypes.Type(CategoryRawV2.Both::class, name = "both")
)
sealed class CategoryRawV2 {
    data class Location(val latitude: Double, val longitude: Double, val accuracy: Float, val timestamp: Long) :
        CategoryRawV2() {
        fun toModel() = Category.Location(latitude, longitude, accuracy, timestamp)
    }

    data class Event(val event: CEventRawV1) : CategoryRawV2() {
        fun toModel() = Category.Event(event.toModel())
    }

    data class Both(val location: Location, val event: CEventRawV1) : CategoryRawV2() {
        fun toModel() = Category.Both(location.toModel(), event.toModel())
    }

    companion object {
        private fun fromLocation(l: Category.Location) = Location(l.latitude, l.longitude, l.accuracy, l.timestamp)

        /**
         * The when is exhaustive over the sealed Category, so a new subtype will not compile until
         * it is mapped here.
         */
        fun fromModel(category: Category): CategoryRawV2 = when (category) {
            is Category.Location -> fromLocation(category)
            is Category.Event -> Event(CEventRawV1.fromModel(category.event))
            is Category.Both -> Both(fromLocation(category.location), CEventRawV1.fromModel(category.event))
        }
    }
}
