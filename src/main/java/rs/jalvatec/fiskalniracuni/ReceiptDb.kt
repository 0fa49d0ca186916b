/*
 * Keeps the scanned receipts in SQLite, one row a URL. Version 1 of the schema, from the
 * single-company app, had no korisnik column: the upgrade adds it, and those receipts stay
 * without a company until assignUnowned gives them one.
 */
package rs.jalvatec.fiskalniracuni

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class ReceiptDb(context: Context) : SQLiteOpenHelper(context, NAME, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL UNIQUE, " +
                "scanned_at INTEGER NOT NULL, korisnik TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) db.execSQL("ALTER TABLE $TABLE ADD COLUMN korisnik TEXT")
    }

    /** Čuva račun za firmu; false ako je taj URL već sačuvan. */
    fun add(url: String, korisnik: String): Boolean {
        val values = ContentValues().apply {
            put("url", url)
            put("scanned_at", System.currentTimeMillis())
            put("korisnik", korisnik)
        }
        return writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L
    }

    /** Svi računi, od najstarijeg. */
    fun all(): List<Receipt> =
        readableDatabase.query(TABLE, arrayOf("id", "url", "scanned_at", "korisnik"), null, null, null, null, "id")
            .use { c ->
                List(c.count) {
                    c.moveToNext()
                    Receipt(c.getLong(0), c.getString(1), c.getLong(2), if (c.isNull(3)) null else c.getString(3))
                }
            }

    fun delete(ids: List<Long>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (id in ids) db.delete(TABLE, "id = ?", arrayOf(id.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun countFor(korisnik: String): Long =
        DatabaseUtils.queryNumEntries(readableDatabase, TABLE, "korisnik = ?", arrayOf(korisnik))

    /** Računi bez firme (iz verzije sa jednom firmom) pripadaju ovoj firmi. */
    fun assignUnowned(korisnik: String) {
        val values = ContentValues().apply { put("korisnik", korisnik) }
        writableDatabase.update(TABLE, values, "korisnik IS NULL", null)
    }

    private companion object {
        const val NAME = "racuni.db"
        const val VERSION = 2
        const val TABLE = "racuni"
    }
}
