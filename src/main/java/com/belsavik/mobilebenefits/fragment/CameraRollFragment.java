/*
 * Lists JPEG, PNG and GIF images stored under DCIM folders, newest first, in a thumbnail grid, and
 * copies the one the user confirms to the output path of the hosting CameraRollActivity.
 * setupGridView loads the list that both the grid adapter and itemSelected index into. A confirmed
 * copy finishes the activity with RESULT_OK. A failed copy shows an error dialog whose button
 * finishes the activity.
 */
package com.belsavik.mobilebenefits.fragment;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.belsavik.mobilebenefits.activity.CameraRollActivity;
import com.belsavik.mobilebenefits.adapter.CameraRollItem;
import com.belsavik.mobilebenefits.adapter.ThumbnailGridAdapter;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.MimeFiles;
import com.belsavik.mobilebenefits.listeners.ItemClickListener;
import com.belsavik.mobilebenefits.support.FileCache;
import com.belsavik.mobilebenefits.support.PermissionHelper;

import java.io.File;
import java.util.ArrayList;

public class CameraRollFragment extends BaseFragment {
    private ArrayList<CameraRollItem> mCameraRollItems;

    /**
     * Asks the media store for the file path and MIME type of each matching image, sorted by date
     * taken with the newest first. Columns 0 and 1 follow the projection order. A query with no
     * matches gives an empty list.
     */
    private ArrayList<CameraRollItem> getCameraRollItems() {
        String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE };
        String selection = MediaStore.Images.Media.DATA + " like '%/DCIM/%' AND (" +
            MediaStore.Images.Media.MIME_TYPE + " = 'image/jpeg' OR " +
            MediaStore.Images.Media.MIME_TYPE + " = 'image/png' OR " +
            MediaStore.Images.Media.MIME_TYPE + " = 'image/gif')";

        Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
            selection, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");

        ArrayList<CameraRollItem> items = new ArrayList<>();

        while (cursor.moveToNext()) {
            String data = cursor.getString(0);
            String mimeType = cursor.getString(1);

            items.add(new CameraRollItem(data, mimeType));
        }

        cursor.close();

        return items;
    }

    @Override
    public String getAnalyticsScreenKey() {
        return "ImageGallery";
    }

    /**
     * Uses three columns when the landscape_only resource flag is set, and two otherwise.
     */
    private int getGridViewColumnCount(){
        if (this.getResources().getBoolean(R.bool.landscape_only)) {
            return 3;
        }
        return 2;
    }

    /**
     * index is a position in mCameraRollItems, so setupGridView must already have run. The copy
     * runs only after the user presses yes. Pressing no just dismisses the dialog.
     */
    public void itemSelected(final int index) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setMessage(((CameraRollActivity) getActivity()).getConfirmationMessage());
        dialogBuilder.setPositiveButton(getString(R.string.all_dialogyes), (dialog, which) -> saveImageAndFinishSuccessfully(mCameraRollItems.get(index)));
        dialogBuilder.setNegativeButton(getString(R.string.all_dialogno), null);
        dialogBuilder.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cameraroll, container, false);

        // Without read permission it is requested, and the grid is set up from the activity's
        // permission result; until then mCameraRollItems stays null.
        if (PermissionHelper.checkOrRequestPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            setupGridView(view);
        }

        return view;
    }

    /**
     * The target path is the activity's outputUri path with an extension added for the item's MIME
     * type. If the copy fails, the error dialog cannot be cancelled, and its OK button finishes
     * the activity without setting a result.
     */
    private void saveImageAndFinishSuccessfully(CameraRollItem item) {
        CameraRollActivity activity = (CameraRollActivity) getActivity();
        String outputFile = activity.outputUri.getPath();
        String outputFileWithExtension = MimeFiles.addMimeExtension(outputFile, item.getMimeType());

        if (FileCache.copyFile(new File(item.getPath()), new File(outputFileWithExtension))) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

            dialogBuilder.setTitle(getString(R.string.all_titleerror));
            dialogBuilder.setMessage(getString(R.string.cameraroll_dialogerrormessage));
            dialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> getActivity().finish());
            dialogBuilder.setCancelable(false);
            dialogBuilder.show();
        }
    }

    /**
     * The item list is stored in the field before the adapter is built on it, so later taps
     * resolve against the same list the grid shows.
     */
    public void setupGridView(View view) {
        mCameraRollItems = getCameraRollItems();
        GridView gridView = view.findViewById(R.id.gridview_cameraroll);
        gridView.setNumColumns(getGridViewColumnCount());
        gridView.setAdapter(new ThumbnailGridAdapter(getContext(), mCameraRollItems));
        gridView.setOnItemClickListener(new ItemClickListener(this));
    }
}
