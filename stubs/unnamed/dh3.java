package unnamed;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for Flutter's host activity (a host, not rebuilt): on create it gets the engine through
 * {@code a(context)} and hands it to {@code j}; on destroy it hands it to {@code b}. The Dart UI
 * itself is not run.
 */
public class dh3 extends Activity {
    private FlutterEngine engine;

    public FlutterEngine a(android.content.Context context) {
        return new FlutterEngine();
    }

    /** Configures the engine; the host registers no plugins of its own. */
    public void j(FlutterEngine flutterEngine) {
    }

    /** Cleans up the engine's configuration. */
    public void b(FlutterEngine flutterEngine) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = a(this);
        j(engine);
    }

    @Override
    protected void onDestroy() {
        b(engine);
        super.onDestroy();
    }
}
