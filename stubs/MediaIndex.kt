/*
 * Stand-in for the device's MediaStore index under Robolectric: a content provider for the "media"
 * authority. Each query indexes the real files under external storage (path, size, modification
 * time in seconds) into an in-memory SQLite table and runs the caller's selection, arguments and
 * sort order on it.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import org.robolectric.Robolectric

class MediaIndex : ContentProvider() {
    companion object {
        fun install() {
            Robolectric.setupContentProvider(MediaIndex::class.java, "media")
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor {
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, date_modified INTEGER)")
        Environment.getExternalStorageDirectory().walkTopDown().filter { it.isFile }.forEach {
            db.insert("files", null, ContentValues().apply {
                put("_data", it.path)
                put("_size", it.length())
                put("date_modified", it.lastModified() / 1000)
            })
        }
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
