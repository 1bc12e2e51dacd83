/*
 * Stores favourite stations in one SQLite table keyed by url. Each call opens the database, does
 * its work and closes the helper again, so no connection is held between calls.
 */
package com.melriria.radio.limfjord.plus.danmark.utilities

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class FavouriteManager(context: Context) : SQLiteOpenHelper(context, "favourites.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE favourites (url TEXT PRIMARY KEY, name TEXT, image TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun addFavourite(name: String, url: String, image: String) {
        val values = ContentValues().apply {
            put("url", url)
            put("name", name)
            put("image", image)
        }
        // Adding a url that is already stored is ignored, so the first name and image stored for
        // that url are kept.
        writableDatabase.insertWithOnConflict("favourites", null, values, SQLiteDatabase.CONFLICT_IGNORE)
        close()
    }

    /**
     * Rows come back in rowid order, and the selected column order matches Channel's name, url,
     * image parameters. The cursor is closed before the database.
     */
    fun getFavourites(): List<RadioChannelModel.Channel> =
        readableDatabase.rawQuery("SELECT name, url, image FROM favourites ORDER BY rowid", null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) RadioChannelModel.Channel(cursor.getString(0), cursor.getString(1), cursor.getString(2)) else null }.toList()
        }.also { close() }
}
