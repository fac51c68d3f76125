package unnamed

import com.meldaro.kids.stopmotion.MainActivity

/**
 * Handles the calls Dart sends on com.meldaro.stopmotion.secondary.
 */
class np1(private val activity: MainActivity, private val variant: Int) : ss5.Handler {
    override fun onMethodCall(call: ss5.Call, result: rs5) {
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
