/*
 * Maps Dart method calls onto MainActivity. startEncoding turns the argument lists into ImageFrame
 * and SoundInterval objects and passes them on with the numeric settings, the activity's channel
 * and the result. saveVideoToGallery passes only the path. Any other method name is answered with
 * notImplemented.
 */
package unnamed

import com.meldaro.kids.stopmotion.MainActivity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handles the calls Dart sends on com.meldaro.stopmotion. Numbers are read as Number, since Dart
 * may send an int where a double is meant.
 */
class AppChannelHandler(private val activity: MainActivity) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startEncoding" -> activity.startEncoding(
                call.argument<List<String>>("imagePaths")!!.map { ImageFrame(it) },
                call.argument<List<Map<String, Any>>>("soundIntervals")!!.map {
                    // start and end become Long; a missing key or a value of another type throws
                    // here, before startEncoding is called.
                    SoundInterval(it["path"] as String, (it["start"] as Number).toLong(), (it["end"] as Number).toLong())
                },
                call.argument<String>("outputPath")!!,
                call.argument<Number>("frameRate")!!.toDouble(),
                call.argument<Number>("quality")!!.toInt(),
                call.argument<Number>("videoWidth")!!.toInt(),
                call.argument<Number>("videoHeight")!!.toInt(),
                activity.appChannel,
                result,
            )
            "saveVideoToGallery" -> activity.saveVideoToGallery(call.argument<String>("videoPath")!!, result)
            else -> result.notImplemented()
        }
    }
}
