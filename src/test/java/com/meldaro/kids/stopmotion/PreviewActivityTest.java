/*
 * Robolectric tests drive the preview screen with a real stored project. project(n) writes n blank
 * 64x48 PNG images into the frame folder and saves a project that lists them. launch passes that
 * project to the activity under the "crrent_project" extra and drains the main looper, and the
 * tests read the activity's private fields by reflection. The timing tests advance the paused main
 * looper by exact durations, so each playback step can be seen. RenderTest reuses launch, tap and
 * message through static imports.
 */
package com.meldaro.kids.stopmotion;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.content.Intent;
import android.preference.*;
import android.view.*;
import android.widget.*;

import com.google.android.gms.ads.AdView;
import com.meldaro.kids.stopmotion.db.*;
import com.meldaro.kids.stopmotion.enteties.*;
import com.meldaro.kids.stopmotion.preview.*;
import com.meldaro.kids.stopmotion.settings.*;
import com.meldaro.kids.stopmotion.utils.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    /** A stored project of n frames with their images. */
    private static Project project(int n) throws Exception {
        // The frame directory has to exist before images are written into it.
        File dir = new File(AppUtils.getFrameFilePath(RuntimeEnvironment.getApplication()));
        dir.mkdirs();
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        Project p = db.createProject();
        for (int i = 0; i < n; i++) {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(dir, i + ".png"));
            // Each frame is named after its image file, so frame i refers to i.png.
            p.addFrame(new Frame(i + ".png"));
        }
        db.saveProject(p);
        // The project is read back from the database, so the activity gets it as it was stored
        // rather than the object built here.
        return db.getProject(p.id);
    }

    static ActivityController<PreviewActivity> launch(int frames) throws Exception {
        ActivityController<PreviewActivity> c = Robolectric.buildActivity(PreviewActivity.class,
                new Intent().putExtra("crrent_project", project(frames))).setup();
        // Work posted during setup is run here, so views such as the gallery are filled before a
        // test asserts on them.
        shadowOf(getMainLooper()).idle();
        return c;
    }

    static void tap(View v) {
        // A down event followed by an up event at one point runs the view's click handling as a
        // finger tap would.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    static String message() {
        // This reads the message of the most recent alert dialog, whichever action opened it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static int selection(Activity a) {
        // The selection is the frame index that playback moves, read from the activity's private
        // project field.
        return ((Project) getField(a, "project")).getSelection();
    }

    @Test
    public void showsFramesAndTapMovesBorder() throws Exception {
        // Gallery items carry their position as a tag, and only the selected item has a
        // background, which is the border.
        Gallery g = launch(4).get().findViewById(R.id.gallery);
        assertEquals(4, g.getCount());
        assertNotNull(g.findViewWithTag(0).getBackground());
        g.performItemClick(g.findViewWithTag(2), 2, 2);
        assertNull(g.findViewWithTag(0).getBackground());
        assertNotNull(g.findViewWithTag(2).getBackground());
    }

    @Test
    public void withoutProjectSaysSoAndCloses() {
        // With no project extra, the activity finishes during create and shows a toast.
        assertTrue(Robolectric.buildActivity(PreviewActivity.class).create().get().isFinishing());
        assertEquals("Error opening project", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playStepsAtSliderDelay() throws Exception {
        PreviewActivity a = launch(4).get();
        SeekBar slider = a.findViewById(R.id.delay_seekbar);
        // Going to 0 first means that setting 3 is a real change and fires the listener, even if
        // the stored progress was already 3. Progress 3 is shown as 0.5 and stored as 0.5 seconds
        // under key_render_delay.
        slider.setProgress(0);
        slider.setProgress(3);
        assertEquals("0.5", ((TextView) a.findViewById(R.id.delay_text)).getText().toString());
        assertEquals(0.5f, PreferenceManager.getDefaultSharedPreferences(a)
                .getFloat(a.getString(R.string.key_render_delay), 0), 0);
        Gallery g = a.findViewById(R.id.gallery);
        // Playback starts from frame 2 of 4.
        g.performItemClick(g.findViewWithTag(2), 2, 2);
        ImageView play = a.findViewById(R.id.start_preview);
        // In the first pass a second tap stops playback in the middle. In the second pass playback
        // runs past the last frame. Both passes must end back at frame 2 with the play icon.
        for (boolean stopInMiddle : new boolean[] {true, false}) {
            tap(play);
            // Splitting the wait into 499 ms and 1 ms pins the step to exactly 500 ms: the
            // selection is still 2 at 499 ms and 3 at 500 ms.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(499));
            assertEquals(2, selection(a));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(3, selection(a));
            assertEquals(R.drawable.stop_big_blue, shadowOf(play.getDrawable()).getCreatedFromResId());
            if (stopInMiddle) {
                tap(play);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            // After stopping, or after running off the end of 4 frames, the selection returns to
            // where playback started.
            assertEquals(2, selection(a));
            assertEquals(R.drawable.play_big_blue, shadowOf(play.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void tapsBeforeFirstStepStopPlayAndRefuseRender() throws Exception {
        // A render tap while preview is playing must not start writing, and the second play tap
        // stops before any step, so 5 seconds later frame 0 is still selected.
        PreviewActivity a = launch(4).get();
        ImageView play = a.findViewById(R.id.start_preview);
        tap(play);
        tap(a.findViewById(R.id.start_render));
        assertFalse((Boolean) getField(a, "isWrites"));
        tap(play);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, selection(a));
        assertEquals(R.drawable.play_big_blue, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void settingsFillReachesStrategies() throws Exception {
        ActivityController<PreviewActivity> c = launch(1);
        shadowOf(c.get()).clickMenuItem(R.id.action_settings);
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        ((ListPreference) s.findPreference(s.getString(R.string.key_fitfill_list))).setValue("1");
        c.pause().resume();
        for (String strategy : new String[] {"writeStrategy", "onScreenStrategy"}) {
            assertEquals(1, (int) getField(getField(c.get(), strategy), "mode"));
        }
    }

    @Test
    public void removeAdsStoresPurchase() throws Exception {
        PreviewActivity a = launch(1).get();
        // The first child of the banner layout is an AdView while no purchase is stored.
        assertTrue(((ViewGroup) a.findViewById(R.id.banner_layout)).getChildAt(0) instanceof AdView);
        shadowOf(a).clickMenuItem(R.id.action_remove_ads);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a)
                .getBoolean(a.getString(R.string.key_start_purchase), false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void renderResultShowsDialog() throws Exception {
        PreviewActivity a = launch(1).get();
        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            // Request code 1002 with a long project id 7 under "crrent_project" gives a
            // saved-video message for RESULT_OK and a failure message for any other result.
            a.startActivityForResult(new Intent(), 1002);
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), result,
                    new Intent().putExtra("crrent_project", 7L));
            assertEquals(result == Activity.RESULT_OK ? "Your video is saved to " + AppUtils.getVideoFilePath(7)
                    : "Failed to create video", message());
        }
    }
}
