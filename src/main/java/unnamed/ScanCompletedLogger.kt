package unnamed

import android.media.MediaScannerConnection
import android.net.Uri

/**
 * Logs the end of the media scan of a video copied to the gallery.
 */
class ScanCompletedLogger : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        android.util.Log.d("SMAndroid", "Scanned $path: $uri")
    }
}
