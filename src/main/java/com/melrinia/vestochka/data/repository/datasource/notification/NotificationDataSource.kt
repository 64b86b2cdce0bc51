/*
 * Keeps received notifications in one SQLite table that SQLiteOpenHelper creates when the database
 * is first opened, at version 1. insert writes or replaces a row, getAll reads every row newest
 * first, and delete and deleteAll remove rows. Each call opens the readable or writable database
 * itself, so callers only construct the helper and close it when done.
 */
package com.melrinia.vestochka.data.repository.datasource.notification

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.melrinia.vestochka.data.db.entity.Notification

/**
 * The SQLite store of the received notifications.
 */
class NotificationDataSource(context: Context) : SQLiteOpenHelper(context, "vestochka.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // getAll reads columns by position 0 to 5 in this order, so adding or moving a column here
        // means changing those indexes too.
        db.execSQL("CREATE TABLE notifications (id INTEGER PRIMARY KEY, date INTEGER NOT NULL, content TEXT, " +
                "sender_id INTEGER, status INTEGER NOT NULL, mime_type TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Newest first.
     */
    fun getAll(): List<Notification> {
        val list = ArrayList<Notification>()
        // Ties on date fall back to the larger id, so two pushes with the same time still come
        // back in a fixed order.
        readableDatabase.query("notifications", null, null, null, null, null, "date DESC, id DESC").use { c ->
            while (c.moveToNext()) {
                // Column 3 is checked for NULL first because getLong would turn a missing sender
                // into 0.
                list.add(Notification(c.getLong(0), c.getLong(1), c.getString(2),
                        if (c.isNull(3)) null else c.getLong(3), c.getInt(4), c.getString(5)))
            }
        }
        return list
    }

    /**
     * A notification with an id that is already stored replaces it; one without an id gets a new id.
     */
    fun insert(notification: Notification) {
        val values = ContentValues()
        values.put("id", notification.id)
        values.put("date", notification.date)
        values.put("content", notification.content)
        values.put("sender_id", notification.senderId)
        values.put("status", notification.status)
        values.put("mime_type", notification.mimeType)
        // A null id lets SQLite pick the next rowid, and an existing id replaces the old row, so
        // two pushes with id 7 leave one row.
        writableDatabase.insertWithOnConflict("notifications", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun delete(id: Long) {
        writableDatabase.delete("notifications", "id = ?", arrayOf(id.toString()))
    }

    fun deleteAll() {
        writableDatabase.delete("notifications", null, null)
    }
}
