package unnamed

import com.meldaro.kids.stopmotion.MainActivity

/**
 * Handles the calls Dart sends on com.meldaro.stopmotion.volume_hud.
 */
class re0(private val activity: MainActivity, private val variant: Int) : ss5.Handler {
    override fun onMethodCall(call: ss5.Call, result: rs5) {
        when (call.method) {
            "setVolumeControlEnabled" -> {
                activity.volumeControlEnabled = call.argument<Boolean>("enabled")!!
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
