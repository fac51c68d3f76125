/*
 * Start registers this provider under the "media" authority and prints its values and file after
 * the calls. insert and update each append a copy of the given values, so values records every
 * write in order. Every Uri opens the same temp file read-write.
 */
package host

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/** The phone's media store (a host's part): the rows' values kept in order, every row's bytes in one file. */
class MediaStoreHost : ContentProvider() {
    val file: File = File.createTempFile("store", ".mp4")
    val values = mutableListOf<ContentValues>()
    override fun onCreate() = true
    /**
     * Every insert returns the given uri with "1" appended, so all inserted rows share that one
     * id.
     */
    override fun insert(uri: Uri, v: ContentValues?) = Uri.withAppendedPath(uri, "1").also { values.add(ContentValues(v)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 1.also { values.add(ContentValues(v)) }
    override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
}
