/*
 * Shows photo thumbnails in a GridView, loading each one off the main thread with an AsyncTask.
 * getView makes or reuses a square ImageView and starts a ThumbnailLoadTask for the photo at that
 * position. The shared pendingTasks list lets each new task cancel any earlier one still aimed at
 * the same ImageView, so a recycled tile ends up with only the latest photo. A thumbnail that
 * fails to decode removes its photo from the list and refreshes the grid.
 */
package com.belsavik.mobilebenefits.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.BitmapHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements a GridView adapter for CameraRollItems using ThumbnailLoadTask
 * to display the thumbnails
 */
public class ThumbnailGridAdapter extends BaseAdapter {
    private Context context;
    private List<CameraRollItem> photos;
    /**
     * Tasks started and not yet finished: each task adds itself when created and removes itself in
     * onPostExecute or onCancelled.
     */
    private List<ThumbnailLoadTask> pendingTasks;

    public ThumbnailGridAdapter(Context context, List<CameraRollItem> photos) {
        this.context = context;
        this.photos = photos;
        this.pendingTasks = new ArrayList<>();
    }

    private int getTileWidth(GridView gridView) {
        return gridView.getColumnWidth();
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View oldConvertView, ViewGroup parent) {
        ImageView convertView;
        if (oldConvertView == null) {
            convertView = new ImageView(context);
            GridView gridView = (GridView)parent;
            // Column width is used for both sides, so tiles are square and fill one grid column.
            convertView.setLayoutParams(new AbsListView.LayoutParams(getTileWidth(gridView), getTileWidth(gridView)));
            convertView.setBackgroundColor(parent.getContext().getColor(R.color.cameraroll_itembackground));
        }
        else {
            convertView = (ImageView)oldConvertView;
            // Clears the old bitmap so a reused tile shows only its background until the new
            // thumbnail arrives.
            convertView.setImageBitmap(null);
        }

        // Set thumbnail
        ThumbnailLoadTask task = new ThumbnailLoadTask(convertView, position);
        // Uses AsyncTask's default executor, which on current platforms runs the tasks one at a
        // time.
        task.execute();

        return convertView;
    }

    private class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap>  {
        private ImageView imageView;
        private CameraRollItem photo;

        ThumbnailLoadTask(ImageView imageView, int position) {
            this.imageView = imageView;
            // The photo itself is kept, not its position, which shifts when a photo is removed.
            this.photo = photos.get(position);

            // Cancel any prior tasks for the same imageview
            for (ThumbnailLoadTask task : pendingTasks) {
                if (task.imageView == imageView) {
                    // Passing true interrupts a decode already under way; a cancelled task gets
                    // onCancelled instead of onPostExecute, so it never paints over the newer
                    // photo.
                    task.cancel(true);
                }
            }

            pendingTasks.add(this);
        }

        @Override
        protected Bitmap doInBackground(Void[] objects) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of each dimension, one sixteenth of the pixels, so a 4000×3000
            // photo gives a 1000×750 thumbnail.
            options.inSampleSize = 4;
            // A null result is treated in onPostExecute as a photo that cannot be shown.
            return BitmapHelper.decodeFile(new File(photo.getPath()), options);
        }

        @Override
        protected void onPostExecute(Bitmap thumbnailImage) {
            super.onPostExecute(thumbnailImage);
            if (thumbnailImage != null)
                imageView.setImageBitmap(thumbnailImage);
            else {
                // Képet nem sikerült megjeleniteni, eltávolítjuk a képek listájából
                photos.remove(photo);
                // Removing by object rather than by index keeps this correct after earlier
                // removals have shifted positions; the refresh then redraws the grid without the
                // photo.
                notifyDataSetChanged();
            }
            pendingTasks.remove(this);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Drops the cancelled task from the pending list so later scans skip it.
            pendingTasks.remove(this);
        }
    }
}
