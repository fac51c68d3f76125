/*
 * Shows a project's frames in a vertical gallery and plays them back as a timed preview, or
 * renders them into a video through the same renderer. The renderer holds one strategy at a time:
 * onScreenStrategy draws the selected frame to the surface, and writeStrategy produces the file.
 * Playback, progress polling and the end-of-render dialogs all pass through uiHandler messages.
 * The flags isRunning and isWrites keep preview and rendering from overlapping. project's
 * selection is shared state: the gallery, the border highlight and the on-screen texture all
 * follow it.
 */
package com.meldaro.kids.stopmotion.preview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.meldaro.kids.stopmotion.CameraPreviewFragment;
import com.meldaro.kids.stopmotion.PreviewsAdapter;
import com.meldaro.kids.stopmotion.R;
import com.meldaro.kids.stopmotion.db.DatabaseHelper;
import com.meldaro.kids.stopmotion.enteties.Project;
import com.meldaro.kids.stopmotion.render.OnScreenStrategy;
import com.meldaro.kids.stopmotion.render.VideoGLSurfaceView;
import com.meldaro.kids.stopmotion.render.VideoRenderer;
import com.meldaro.kids.stopmotion.render.WriteStrategy;
import com.meldaro.kids.stopmotion.settings.SettingsActivity;
import com.meldaro.kids.stopmotion.utils.AppUtils;
import com.meldaro.kids.stopmotion.utils.Dialogs;
import com.meldaro.kids.stopmotion.utils.L;
import com.meldaro.kids.stopmotion.views.VerticalFlingGallery;

public class PreviewActivity extends Activity {

    /**
     * Message codes handled by uiHandler; UPDATE_PROGRESS is protected while the others are
     * private.
     */
    private static final int PLAY_PREVIEW = 1;
    private static final int STOP_PREVIEW = 2;
    private static final int STOP_WRITES = 3;
    private static final int STOP_WRITES_ERROR = 4;
    protected static final int UPDATE_PROGRESS = 5;

    /**
     * Milliseconds of playback allowed without the full version, compared in
     * lengthMoreThanOneMinute against delay times frame count.
     */
    public static final int FREE_TIME_LIMIT = 30000;

    private VerticalFlingGallery gallery;
    private Project project;
    private VideoGLSurfaceView surfaceView;
    private VideoRenderer gameRenderer;
    private ImageView startPreview;
    private ImageView startRender;
    /**
     * Mutually exclusive modes: isRunning while the timed preview steps through frames, isWrites
     * from startWrites until stopWrites.
     */
    private boolean isRunning = false;
    private boolean isWrites = false;
    /**
     * Last writer state seen by the progress poll, so the dialog's message and maximum are reset
     * only when the state changes.
     */
    private WriteStrategy.State currentWriteState;
    private ProgressDialog progressDialog;
    private OnScreenStrategy onScreenStrategy;
    private WriteStrategy writeStrategy;
    private AdView adView;
    /**
     * Set by stopWrites on success so that the STOP_WRITES handler can show the new video's path.
     */
    private String lastVideoFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_preview);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle("Preview");

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Creating video");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);

        // The project arrives as a serializable extra under the key "crrent_project"; without it
        // the screen shows a toast and finishes, skipping all view setup below.
        if (getIntent() != null && getIntent().getExtras() != null) {
            project = (Project) getIntent().getExtras().getSerializable("crrent_project");
        }
        if (project == null) {
            Toast.makeText(this, "Error opening project", Toast.LENGTH_LONG).show();
            finish();
        } else {
            gallery = (VerticalFlingGallery) findViewById(R.id.gallery);
            gallery.setFlingEnabled(false);

            // Set the adapter to show the pictures
            PreviewsAdapter adapter = new PreviewsAdapter(this, project,
                    new DatabaseHelper(this));
            gallery.setAdapter(adapter);
            gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each gallery item's tag holds its frame index as an Integer, which
                    // updateBorder also uses to find the highlighted view.
                    project.setSelection((Integer) view.getTag());
                    // The on-screen texture is reloaded only when no video is being written.
                    if (!isWrites)
                        onScreenStrategy.loadNewTexture();
                    updateBorder();
                }
            });

            startPreview = (ImageView) findViewById(R.id.start_preview);
            startRender = (ImageView) findViewById(R.id.start_render);
            startPreview.setOnTouchListener(new CameraPreviewFragment.DarkOnTouchListener(new Runnable() {
                @Override
                public void run() {
                    if (!isWrites) {
                        if (isRunning) {
                            // Pending steps are dropped before stopping, so a queued PLAY_PREVIEW
                            // cannot advance the selection after the stop restores it.
                            uiHandler.removeMessages(PLAY_PREVIEW);
                            uiHandler.sendEmptyMessage(STOP_PREVIEW);
                        } else {
                            // Set before the first step, so a tap in its delay stops the run and
                            // render waits.
                            isRunning = true;
                            uiHandler.sendEmptyMessageDelayed(PLAY_PREVIEW, getDelay());
                        }
                    }
                }
            }));

            startRender.setOnTouchListener(new CameraPreviewFragment.DarkOnTouchListener(new Runnable() {
                @Override
                public void run() {
                    // Rendering is refused while a preview is playing or a render is already in
                    // progress.
                    if (!isRunning && !isWrites)
                        startWrites();
                }
            }));

            // An empty project leaves the selection untouched and highlights nothing.
            if (project.getFramesCount() > 0) {
                project.setSelection(0);
                gallery.setSelection(project.getSelection(), true);
                updateBorder();
            }

            initOpenGlView();
            // Strategies are created after the renderer exists and before the START_WRITES check,
            // because startWrites hands writeStrategy to gameRenderer.
            writeStrategy = new WriteStrategy(this, 1280, 720, 0);
            onScreenStrategy = new OnScreenStrategy(this, surfaceView);
            gameRenderer.setRenderStrategy(onScreenStrategy);

            if (!AppUtils.isFullVersion(this))
                initAdMobView();

            // The START_WRITES extra lets the caller open this screen and begin rendering straight
            // away, under the same guards as the render button.
            if (getIntent() != null && getIntent().getExtras() != null) {
                boolean startWrites = getIntent().getExtras().getBoolean(
                        "com.meldaro.kids.stopmotion.START_WRITES", false);
                if (startWrites)
                    startWrites();
            }
        }
    }

    /**
     * Called from onStart, it loads the stored delay in seconds into the writer and the seek bar,
     * then keeps all three in step as the user drags. Progress maps to 0.2 + progress/10 seconds,
     * so a stored 0.5 gives progress round(0.3*10) = 3.
     */
    private void updateSeekbar() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        float value = preferences.getFloat(getString(R.string.key_render_delay), 0.5f);
        writeStrategy.setInterval(value);
        SeekBar delaySeekBar = (SeekBar) findViewById(R.id.delay_seekbar);
        final TextView durationText = (TextView) findViewById(R.id.delay_text);
        durationText.setText(String.valueOf(value));
        delaySeekBar.setProgress(Math.round((value - 0.2f) * 10));
        delaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Rounding to one decimal removes float noise, so progress 3 gives exactly 0.5
                // rather than something like 0.50000006.
                float value = Math.round((0.2f + progress / 10f) * 10) / 10f;
                writeStrategy.setInterval(value);
                durationText.setText(String.valueOf(value));
                preferences.edit().putFloat(getString(R.string.key_render_delay), value).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void initAdMobView() {
        // The banner is built and loaded once; a second call does nothing.
        if (adView == null) {
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdSize(AdSize.BANNER);
            ((LinearLayout) findViewById(R.id.banner_layout)).addView(adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Converts the stored delay in seconds to milliseconds, falling back to 0.3 s (300 ms) when
     * nothing is stored; preview steps and the free-length check both use it.
     */
    private long getDelay() {
        return Math.round(1000 * PreferenceManager.getDefaultSharedPreferences(this).getFloat(
                getString(R.string.key_render_delay), 0.3f));
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity. Its
     * messages drive preview steps, progress polling and the end-of-render dialogs.
     */
    final android.os.Handler uiHandler = new android.os.Handler() {
        // -1 means no preview is in progress; otherwise it holds the frame the preview started
        // from, so that stopping returns there.
        int initialSelection = -1;

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case PLAY_PREVIEW:
                    // Only the first step of a run switches the renderer to on-screen drawing,
                    // swaps the button icon and records the starting frame.
                    if (initialSelection == -1) {
                        isRunning = true;
                        gameRenderer.setRenderStrategy(onScreenStrategy);
                        startPreview.setImageResource(R.drawable.stop_big_blue);
                        initialSelection = project.getSelection();
                        onScreenStrategy.loadNewTexture();
                    }
                    // Each step advances one frame and schedules the next after getDelay. With 5
                    // frames starting at index 2, steps show 3 and then 4; the next step finds 4
                    // is not below 4 and stops, which restores 2.
                    if (project.getSelection() < project.getFramesCount() - 1) {
                        project.setSelection(project.getSelection() + 1);
                        gallery.setSelection(project.getSelection(), true);
                        onScreenStrategy.loadNewTexture();
                        updateBorder();
                        sendEmptyMessageDelayed(PLAY_PREVIEW, getDelay());
                    } else
                        sendEmptyMessage(STOP_PREVIEW);
                    break;
                // This is reached both from a tap on the button and from the last frame. Resetting
                // initialSelection to -1 lets the next PLAY_PREVIEW run its setup again.
                case STOP_PREVIEW:
                    isRunning = false;
                    startPreview.setImageResource(R.drawable.play_big_blue);
                    // A stop before the first step has no selection to return to.
                    if (initialSelection != -1)
                        project.setSelection(initialSelection);
                    gallery.setSelection(project.getSelection(), true);
                    updateBorder();
                    initialSelection = -1;
                    break;
                // The dialog is polled every 500 ms, reading progress from writeStrategy. While
                // generating, the maximum is the frame count; while finishing it is 100. The loop
                // ends only when stopWrites removes pending UPDATE_PROGRESS messages.
                case UPDATE_PROGRESS:
                    if (currentWriteState != writeStrategy.getCurrentState()) {
                        switch (writeStrategy.getCurrentState()) {
                            case GENERATING:
                                progressDialog.setIndeterminate(false);
                                progressDialog.setMessage("Generating...");
                                progressDialog.setMax(project.getFramesCount());
                                break;
                            case FINISHING:
                                progressDialog.setIndeterminate(false);
                                progressDialog.setMessage("Finishing...");
                                progressDialog.setMax(100);
                                break;
                        }
                        currentWriteState = writeStrategy.getCurrentState();
                    }
                    progressDialog.setProgress(writeStrategy.getProgress());
                    sendEmptyMessageDelayed(UPDATE_PROGRESS, 500);
                    break;
                // Both end cases reload the on-screen texture, so the surface shows the selected
                // frame again after writing.
                case STOP_WRITES:
                    Dialogs.showVideoCreatedDialog(PreviewActivity.this, lastVideoFilePath);
                    onScreenStrategy.loadNewTexture();
                    break;
                case STOP_WRITES_ERROR:
                    Dialogs.showInfoDialog(PreviewActivity.this, "Error", "Failed to create video");
                    onScreenStrategy.loadNewTexture();
                    break;
            }
        }
    };

    private void updateBorder() {
        // Clears the highlight on every child the gallery currently holds, then marks the one
        // tagged with the selected index. If that frame has no view on screen, nothing is
        // highlighted.
        for (int i = 0; i < gallery.getChildCount(); i++) {
            gallery.getChildAt(i).setBackground(null);
        }
        View selectedView = gallery.findViewWithTag(project.getSelection());
        if (selectedView != null)
            selectedView.setBackgroundResource(R.drawable.item_selected);
    }

    /**
     * Ends a render: it returns the renderer to on-screen drawing, closes the dialog and stops the
     * progress poll. Result 0 counts as success and keeps the path; any other value shows the
     * error dialog. The dialogs are posted to uiHandler rather than shown here.
     */
    public void stopWrites(int result, String lastVideoPath) {
        isWrites = false;
        gameRenderer.setRenderStrategy(onScreenStrategy);
        progressDialog.dismiss();
        uiHandler.removeMessages(UPDATE_PROGRESS);
        if (result == 0) {
            lastVideoFilePath = lastVideoPath;
            uiHandler.sendEmptyMessage(STOP_WRITES);
        } else {
            uiHandler.sendEmptyMessage(STOP_WRITES_ERROR);
        }
    }

    private void initOpenGlView() {
        // Setup the surface view
        surfaceView = (VideoGLSurfaceView) findViewById(R.id.surfaceView);
        // The renderer is built for this project and this surface, and it starts without a
        // strategy until onCreate assigns onScreenStrategy.
        gameRenderer = new VideoRenderer(this,
                project, surfaceView, false);
        surfaceView.setRenderer(gameRenderer);
    }

    @Override
    protected void onPause() {
        super.onPause();
        surfaceView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        surfaceView.onResume();
        // A render still in progress gets its dialog shown again when the screen returns.
        if (isWrites)
            progressDialog.show();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // The fit/fill setting is stored as a string list value and parsed to an int, with "0"
        // when unset. It is applied to both strategies so that preview and video use the same
        // mode.
        int mode = Integer.parseInt(settings.getString(getString(R.string.key_fitfill_list), "0"));
        writeStrategy.setMode(mode);
        onScreenStrategy.setMode(mode);
        onScreenStrategy.loadNewTexture();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_render) {
            if (!isRunning && !isWrites)
                startWrites();
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.action_remove_ads) {
            doPurchase();
        }

        return true;
    }

    private void doPurchase() {
        // Records the purchase request as a preference and closes this screen.
        PreferenceManager.getDefaultSharedPreferences(PreviewActivity.this).edit().putBoolean(getString(R.string.key_start_purchase), true).commit();
        finish();
    }

    public void startWrites() {
        // A missing or empty project only shows an explanation; nothing is started.
        if (project == null || project.getFramesCount() <= 0)
        {
            Dialogs.showInfoDialog(this, null, "In order to create video you need to make at least one frame");
            return;
        }

        // The free version refuses projects longer than FREE_TIME_LIMIT. For example, a 500 ms
        // delay with 61 frames gives 30500 ms, so the limit dialog with a purchase action appears,
        // while 60 frames (exactly 30000 ms) are allowed.
        if (!AppUtils.isFullVersion(this) && lengthMoreThanOneMinute())
            Dialogs.show30SecLimitDialog(PreviewActivity.this, new Runnable() {
                @Override
                public void run() {
                    doPurchase();
                }
            }
            );
        else {
            isWrites = true;
            gameRenderer.setRenderStrategy(writeStrategy);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgress(0);
            progressDialog.setMax(project.getFramesCount());
            progressDialog.setMessage("Preparing...");
            progressDialog.show();
            // The starting state is recorded so that the first poll changes the dialog only once
            // the writer reaches a different state.
            currentWriteState = writeStrategy.getCurrentState();
            uiHandler.sendEmptyMessageDelayed(UPDATE_PROGRESS, 500);
        }
    }

    private boolean lengthMoreThanOneMinute() {
        // The product is compared as a long, in milliseconds of total playback at the current
        // delay.
        return getDelay() * project.getFramesCount() > FREE_TIME_LIMIT;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1002 is handled. The long extra under "crrent_project" defaults to 1
        // when absent and is passed to AppUtils.getVideoFilePath.
        if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                String videoUrl = AppUtils.getVideoFilePath(data.getLongExtra("crrent_project", 1));
                Dialogs.showVideoCreatedDialog(PreviewActivity.this, videoUrl);
            } else {
                Dialogs.showInfoDialog(this, "Error", "Failed to create video");
                L.e("Error rendering video");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.preview, menu);
        // The remove-ads item is hidden once the full version is present.
        if (AppUtils.isFullVersion(this))
            menu.findItem(R.id.action_remove_ads).setVisible(false);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The delay controls are refreshed on every start, so a value changed in settings is
        // picked up when returning to this screen.
        updateSeekbar();
    }
}
