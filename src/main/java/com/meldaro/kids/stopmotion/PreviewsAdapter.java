/*
 * Supplies a Gallery with one square ImageView per project frame: getCount and getItem read the
 * project, and getView sizes each view from dp constants and the screen density, then loads the
 * frame's file through decode. decode reads the image bounds first and then decodes a subsampled
 * bitmap. A view handed back for reuse is configured again in full, so nothing carries over from
 * its old position.
 */
package com.meldaro.kids.stopmotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.meldaro.kids.stopmotion.db.DatabaseHelper;
import com.meldaro.kids.stopmotion.enteties.Project;
import com.meldaro.kids.stopmotion.utils.AppUtils;

import java.io.File;

/**
 * The frames of a project for the gallery: one image per frame, decoded from the frames folder at
 * about the item's size. Each item's tag is its frame index; the padding leaves room for the
 * selection border.
 */
public class PreviewsAdapter extends BaseAdapter {
    /**
     * Both sizes are in dp and become pixels on each getView call; at density 2, 80 dp gives 160
     * px and 4 dp gives 8 px.
     */
    private static final int ITEM_SIZE_DP = 80;
    private static final int BORDER_DP = 4;

    private final Context context;
    private final Project project;

    public PreviewsAdapter(Context context, Project project, DatabaseHelper databaseHelper) {
        this.context = context;
        this.project = project;
    }

    @Override
    public int getCount() {
        return project.getFramesCount();
    }

    @Override
    public Object getItem(int position) {
        return project.getFrame(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, the same value getView stores as the view's tag.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is an ImageView; anything else is replaced by a new
        // one.
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        float density = context.getResources().getDisplayMetrics().density;
        int size = Math.round(ITEM_SIZE_DP * density);
        int border = Math.round(BORDER_DP * density);
        view.setLayoutParams(new Gallery.LayoutParams(size, size));
        view.setPadding(border, border, border, border);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setCropToPadding(true);
        // The decode target is the full item size, not the size left inside the padding.
        view.setImageBitmap(decode(AppUtils.getFrameFilePath(context) + File.separator
                + project.getFrame(position).name, size));
        view.setTag(position);
        return view;
    }

    private static Bitmap decode(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The shorter side divided by the item size, at least 1: a 1920x1080 image at 160 px gives
        // 1080 / 160 = 6, which BitmapFactory may round down to a power of two.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / size);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
