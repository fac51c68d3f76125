package unnamed

import com.meldaro.kids.stopmotion.MainActivity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handles the calls Dart sends on com.meldaro.stopmotion.secondary.
 */
class SecondaryChannelHandler(private val activity: MainActivity) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isResolutionSupported" -> result.success(
                MainActivity.isResolutionSupported(call.argument<Number>("height")!!.toInt())
            )
            "extractAudioToWav" -> result.success(
                MainActivity.extractAudioToWav(
                    call.argument<String>("srcPath")!!,
                    call.argument<String>("outWavPath")!!
                )
            )
            else -> result.notImplemented()
        }
    }
}
