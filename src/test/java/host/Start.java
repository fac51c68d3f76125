/*
 * Output goes to standard output. start installs the host codecs and runs calls for a file or
 * preview for a folder. It then renders the returned activity's decor view into the PNG. calls
 * waits for each reply by idling the main looper. preview runs GlThread.play after each action,
 * with a stop condition read from the activity's private fields. report keeps lastDialog,
 * lastSelected and closed between calls, so each change is printed once.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.meldaro.kids.stopmotion.MainActivity;
import com.meldaro.kids.stopmotion.R;
import com.meldaro.kids.stopmotion.db.DatabaseHelper;
import com.meldaro.kids.stopmotion.enteties.Frame;
import com.meldaro.kids.stopmotion.enteties.Project;
import com.meldaro.kids.stopmotion.preview.PreviewActivity;
import com.meldaro.kids.stopmotion.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import unnamed.EngineCache;

/**
 * The start: runs the app under Robolectric as Android does, with the host's part (MediaHost's
 * codecs, GlThread's draw calls) and nothing more. With -Dstart=calls.json it launches MainActivity
 * and plays the Dart side: each {channel, method, arguments} call is sent and its reply printed, as
 * is every call Android makes to Dart. With -Dstart=folder it makes a Project of the folder's images
 * and opens PreviewActivity on it, then does -Dactions (see README). It saves a PNG of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final Looper main = Looper.getMainLooper();
    /**
     * Memory for report: what was printed last for the dialog (empty when none was shown), the tag
     * of the last selected frame, and whether "closed" was printed.
     */
    private String lastDialog = "";
    private Object lastSelected;
    private boolean closed;

    @Test
    public void start() throws Exception {
        MediaHost.install();
        // The start property must be set; a null path makes the File constructor throw.
        File input = new File(System.getProperty("start"));
        Activity activity = input.isDirectory() ? preview(input) : calls(input);
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap throws
        // IllegalArgumentException if the width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
    }

    private Activity calls(File file) throws Exception {
        // By default Gson reads a JSON number into Object as Double. With LONG_OR_DOUBLE, 30
        // becomes Long 30, which dart() then narrows, while 30.5 stays a Double.
        Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
        List<?> calls = gson.fromJson(new FileReader(file), List.class);
        // The app's content resolver calls to the "media" authority land in this provider.
        MediaStoreHost store = Robolectric.setupContentProvider(MediaStoreHost.class, "media");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterEngine.Messenger messenger = EngineCache.get(activity).getDartExecutor().getBinaryMessenger();
        messenger.dart = (channel, method, arguments) ->
                System.out.println("to Dart: " + channel + " " + method + " " + arguments);
        for (Object item : calls) {
            Map<?, ?> call = (Map<?, ?>) item;
            // A one-element array lets the anonymous Result set the flag, since it can only
            // capture effectively final locals.
            final boolean[] answered = {false};
            System.out.println("call: " + call.get("channel") + " " + call.get("method"));
            messenger.send((String) call.get("channel"), (String) call.get("method"), dart(call.get("arguments")), new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    // A reply that names an existing file also gets its size in bytes printed.
                    boolean file = result instanceof String && new File((String) result).isFile();
                    System.out.println("reply: " + result + (file ? " (" + new File((String) result).length() + " bytes)" : ""));
                    answered[0] = true;
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    System.out.println("error: " + errorCode + " " + errorMessage);
                    answered[0] = true;
                }

                @Override
                public void notImplemented() {
                    System.out.println("not implemented");
                    answered[0] = true;
                }
            });
            // Each call waits at most 600,000 ms (ten minutes). The main looper is idled every 5
            // ms so posted work and results delivered to the main thread run. On timeout the loop
            // goes on to the next call, with no reply printed.
            for (long end = System.currentTimeMillis() + 600_000; !answered[0] && System.currentTimeMillis() < end; ) {
                shadowOf(main).idle();
                Thread.sleep(5);
            }
        }
        // Printed only if the app inserted or updated something.
        if (!store.getValues().isEmpty()) {
            System.out.println("media store: " + store.getValues() + ", bytes in " + store.getFile());
        }
        return activity;
    }

    /** What Dart's codec hands Android: whole numbers that fit 32 bits become Integer. */
    private static Object dart(Object value) {
        // A Long equals its int cast only when it lies in int range: 5 becomes Integer 5, while
        // 3000000000 stays Long.
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        } else if (value instanceof List) {
            // Lists and map values are converted recursively; map keys are left as they are, and
            // LinkedHashMap keeps their order.
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(dart(element));
            }
            return list;
        } else if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(entry.getKey(), dart(entry.getValue()));
            }
            return map;
        }
        return value;
    }

    private Activity preview(File folder) throws Exception {
        File frames = new File(AppUtils.getFrameFilePath(RuntimeEnvironment.getApplication()));
        // Each image is copied into the app's frame folder under its own name, and a Frame is
        // added with that same name.
        frames.mkdirs();
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        Project project = db.createProject();
        File[] images = folder.listFiles();
        // Names sort as strings, so "10.png" comes before "2.png" in the project's frame order.
        Arrays.sort(images);
        for (File image : images) {
            Files.copy(image.toPath(), new File(frames, image.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            project.addFrame(new Frame(image.getName()));
        }
        db.saveProject(project);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra("crrent_project", db.getProject(project.id));
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        PreviewActivity activity = controller.get();
        report(activity);
        // Actions are comma-separated, each a name or name:number, for example
        // "tap:2,delay:5,play". An empty property splits into one empty string, which the check
        // below skips.
        for (String action : System.getProperty("actions", "").split(",")) {
            if (action.isEmpty()) {
                continue;
            }
            System.out.println("action: " + action);
            String[] parts = action.split(":");
            switch (parts[0]) {
                case "tap":
                    // tap:N looks up the gallery child tagged with Integer N and clicks item N. If
                    // no child carries that tag, frame is null, but the click still goes to
                    // position N.
                    View frame = activity.findViewById(R.id.gallery).findViewWithTag(Integer.parseInt(parts[1]));
                    ((android.widget.AdapterView<?>) activity.findViewById(R.id.gallery)).performItemClick(frame, Integer.parseInt(parts[1]), 0);
                    break;
                case "play":
                    // A down and an up event at (0,0) are dispatched to the view, which reaches
                    // touch listeners as well as click handling.
                    touch(activity.findViewById(R.id.start_preview));
                    break;
                case "delay":
                    ((SeekBar) activity.findViewById(R.id.delay_seekbar)).setProgress(Integer.parseInt(parts[1]));
                    break;
                case "render":
                    touch(activity.findViewById(R.id.start_render));
                    break;
                case "buy":
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    break;
                default:
                    // Any other name is looked up as an id resource in the app's package and
                    // clicked as a menu item; getIdentifier returns 0 for an unknown name.
                    shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName()));
            }
            // Each time the condition is checked it reports first. It is true only once isRunning
            // and isWrites are both false and uiHandler has no message with what 1 queued. The
            // fields are read by reflection and the boxed booleans are unboxed.
            GlThread.play(activity.findViewById(R.id.surfaceView), () -> {
                report(activity);
                return !(Boolean) ReflectionHelpers.getField(activity, "isRunning")
                        && !(Boolean) ReflectionHelpers.getField(activity, "isWrites")
                        && !((Handler) ReflectionHelpers.getField(activity, "uiHandler")).hasMessages(1);
            });
            // Idling after play runs whatever the last step posted, so the final report sees it.
            shadowOf(main).idle();
            report(activity);
        }
        return activity;
    }

    private static void touch(View view) {
        // Both events carry the same timestamp and meta state 0.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Prints the selected frame, the delay shown, and any dialog or started screen that is new. */
    private void report(PreviewActivity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = "";
        // getLatestDialog may return null, and instanceof is false for null, so text stays empty.
        // A shown progress dialog prints, for example, "progress: msg 3/10".
        if (dialog instanceof ProgressDialog && dialog.isShowing()) {
            text = "progress: " + shadowOf((ProgressDialog) dialog).getMessage() + " "
                    + ((ProgressDialog) dialog).getProgress() + "/" + ((ProgressDialog) dialog).getMax();
        } else if (dialog instanceof AlertDialog && dialog.isShowing()) {
            text = "dialog: " + shadowOf((AlertDialog) dialog).getMessage();
        }
        // When a dialog goes away, text becomes empty and one blank line is printed.
        if (!text.equals(lastDialog)) {
            System.out.println(text);
            lastDialog = text;
        }
        android.view.ViewGroup gallery = activity.findViewById(R.id.gallery);
        for (int i = 0; i < gallery.getChildCount(); i++) {
            // A child counts as selected when it has a background. Its tag is printed only when it
            // differs from the last one printed.
            if (gallery.getChildAt(i).getBackground() != null && !gallery.getChildAt(i).getTag().equals(lastSelected)) {
                lastSelected = gallery.getChildAt(i).getTag();
                System.out.println("selected frame: " + lastSelected);
            }
        }
        // getNextStartedActivity removes the intent it returns, so each started screen is printed
        // once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started.getComponent().getClassName());
        }
        // The closed flag makes "closed" print only once, however often report runs after the
        // activity starts finishing.
        if (activity.isFinishing() && !closed) {
            System.out.println("closed");
            closed = true;
        }
    }
}
