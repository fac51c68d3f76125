package unnamed;

import android.util.Log;

/** Stand-in for Flutter's log (a host, not rebuilt). */
public final class m4 {
    private m4() {
    }

    public static void b(String message) {
        Log.e("flutter", message);
    }
}
