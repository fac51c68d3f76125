package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for Flutter's host activity (a host, not rebuilt): on create it gets the engine through
 * {@code provideFlutterEngine} and hands it to {@code configureFlutterEngine}; on destroy it hands
 * it to {@code cleanUpFlutterEngine}. The Dart UI itself is not run.
 */
public class FlutterActivity extends Activity {
    private FlutterEngine engine;

    public FlutterEngine provideFlutterEngine(Context context) {
        return new FlutterEngine();
    }

    /** Configures the engine; the host registers no plugins of its own. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** Cleans up the engine's configuration. */
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = provideFlutterEngine(this);
        configureFlutterEngine(engine);
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(engine);
        super.onDestroy();
    }
}
