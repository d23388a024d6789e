/*
 * Stores countdowns in a one-table SQLite database through a lazily created SQLiteOpenHelper
 * singleton. createNewCountdownModel gives a model a random UUID id, and saveCountdownModel copies
 * each model field into the column of the same name. The insert replaces any row with the same id,
 * so saving a model twice updates its row.
 */
package com.cg.android.countdownlibrary.data_source.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.cg.android.countdownlibrary.models.CountdownModel
import java.util.UUID

class DBDataSource private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Runs only when the database file does not exist yet, and creates the single countdown table.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_COUNTDOWN_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Only builds the model; nothing is written until saveCountdownModel is called with it.
     */
    fun createNewCountdownModel(): CountdownModel = CountdownModel(id = UUID.randomUUID().toString())

    fun saveCountdownModel(countdownModel: CountdownModel): String {
        val values = ContentValues()
        with(countdownModel) {
            values.put("id", id)
            values.put("fontColor", fontColor)
            values.put("backgroundColor", backgroundColor)
            values.put("countdownDate", countdownDate)
            values.put("phrase", phrase)
            values.put("x_Portrait", x_Portrait)
            values.put("y_Portrait", y_Portrait)
            values.put("x_Landscape", x_Landscape)
            values.put("y_Landscape", y_Landscape)
            // The unit list is stored as comma-joined enum names, e.g. [DAY, HOUR] becomes
            // "DAY,HOUR" and an empty list becomes an empty string.
            values.put("unitsSelected", unitsSelectedArray.joinToString(","))
            values.put("typeCountdown", typeCountdown)
            values.put("font", font)
            values.put("customLocation", customLocation)
            values.put("followersCount", followersCount)
            values.put("locationProximityId", locationProximityId)
        }
        // ContentValues are bound as SQL parameters
        writableDatabase.insertWithOnConflict(COUNTDOWN_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        return countdownModel.id
    }

    companion object {
        const val DATABASE_NAME = "countdowns.db"
        const val DATABASE_VERSION = 1
        const val COUNTDOWN_TABLE = "countdown"
        /**
         * These column names must match the ContentValues keys in saveCountdownModel, or the
         * insert fails on an unknown column.
         */
        const val CREATE_COUNTDOWN_TABLE = "CREATE TABLE countdown (id TEXT PRIMARY KEY, fontColor INTEGER, " +
            "backgroundColor INTEGER, countdownDate INTEGER, phrase TEXT, x_Portrait INTEGER, y_Portrait INTEGER, " +
            "x_Landscape INTEGER, y_Landscape INTEGER, unitsSelected TEXT, typeCountdown INTEGER, font INTEGER, " +
            "customLocation TEXT, followersCount INTEGER, locationProximityId TEXT)"

        private var ourInstance: DBDataSource? = null

        /**
         * Built with the application context, so the shared helper does not keep an activity
         * alive.
         */
        fun getInstance(context: Context): DBDataSource {
            if (ourInstance == null) {
                ourInstance = DBDataSource(context.applicationContext)
            }
            return ourInstance ?: throw NullPointerException()
        }
    }
}
