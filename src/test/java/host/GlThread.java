package host;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's GL thread, which does not draw under Robolectric: the view's renderer gets its
 * surface, then a frame every 50 ms (main looper in step) until done, for 2 minutes at most.
 */
public final class GlThread {
    private GlThread() {
    }

    public static void play(GLSurfaceView view, BooleanSupplier done) throws InterruptedException {
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
            renderer.onDrawFrame(null);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
