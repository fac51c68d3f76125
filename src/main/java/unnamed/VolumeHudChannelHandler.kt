package unnamed

import com.meldaro.kids.stopmotion.MainActivity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handles the calls Dart sends on com.meldaro.stopmotion.volume_hud.
 */
class VolumeHudChannelHandler(private val activity: MainActivity) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setVolumeControlEnabled" -> {
                activity.volumeControlEnabled = call.argument<Boolean>("enabled")!!
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
