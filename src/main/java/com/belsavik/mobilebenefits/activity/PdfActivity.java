/*
 * Displays a local PDF file page by page. The file path arrives as an intent extra. onCreate opens
 * a read-only descriptor and a PdfRenderer on it, and a RecyclerView adapter draws pages from that
 * renderer. If opening fails, a dialog whose only button finishes the activity is shown instead.
 * The options menu can hand the same file to another app through a chooser, and onDestroy closes
 * the descriptor and renderer.
 */
package com.belsavik.mobilebenefits.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.Logger;
import com.belsavik.mobilebenefits.adapter.PdfPageAdapter;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.dialogs.ErrorMessageDialog;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.support.AnalyticsManager;
import com.belsavik.mobilebenefits.support.Intents;

import java.io.File;
import java.io.IOException;

public class PdfActivity extends NavigationActivity {
	private static final String TAG = PdfActivity.class.getSimpleName();
	/**
	 * Intent extra key for the file path; createIntent writes it and onCreate reads it.
	 */
	protected static final String ExtraFilePath = "FilePath";
	/**
	 * Handles shared from openRenderer through the adapter to onDestroy. They stay null when
	 * opening fails early.
	 */
	private ParcelFileDescriptor fileDescriptor;
	private PdfRenderer pdfRenderer;
	/**
	 * Kept so the menu action can share the same file the renderer reads.
	 */
	private File file;

	/**
	 * The path must name a readable PDF; otherwise the activity shows its error dialog.
	 */
	public static Intent createIntent(Context context, String filePath) {
		Intent intent = new Intent(context, PdfActivity.class);
		intent.putExtra(ExtraFilePath, filePath);
		return intent;
	}

	/**
	 * Determines whether the specified mime type can be opened by PdfActivity.
	 *
	 * @param mimeType the mime type of the file to be opened
	 * @return true if PdfActivity can open the specified file type.
	 */
	public static boolean isPdf(String mimeType) {
		// An exact, case-sensitive match: null, "APPLICATION/PDF" or a type with parameters
		// returns false.
		return "application/pdf".equals(mimeType);
	}

	/**
	 * Performs a PDF rendering.
	 */
	private void openPdf(String filePath) {
		// Both checked failures are logged and swallowed, leaving pdfRenderer null so the else
		// branch below shows the error.
		try {
			openRenderer(filePath);
		} catch (IOException | SecurityException exception) {
			Logger.warn(TAG, "Can't open PDF file", exception);
		}

		if (pdfRenderer != null) {
			RecyclerView recyclerViewPdf = findViewById(R.id.pinchrecyclerview_pdf);

			LinearLayoutManager manager = new LinearLayoutManager(this);
			DividerItemDecoration decoration = new DividerItemDecoration(this, manager.getOrientation());
			PdfPageAdapter pdfPageAdapter = new PdfPageAdapter(this, pdfRenderer);

			recyclerViewPdf.setLayoutManager(manager);
			// The list's own size does not depend on its pages, which lets it skip relayout when
			// the adapter changes.
			recyclerViewPdf.setHasFixedSize(true);
			recyclerViewPdf.addItemDecoration(decoration);
			recyclerViewPdf.setAdapter(pdfPageAdapter);
		} else {
			AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
			errorDialog.setTitle(R.string.all_titleerror);
			errorDialog.setMessage(R.string.all_cannotopenfileerrormessage);
			errorDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> finish());
			// The dialog cannot be cancelled, so the only way out is OK, which finishes the
			// activity.
			errorDialog.setCancelable(false);
			errorDialog.create().show();
		}
	}

	private void openRenderer(String filePath) throws IOException {
		file = new File(filePath);
		// This throws if the file is missing or unreadable. If it succeeds but the renderer
		// constructor then throws, the descriptor stays set and onDestroy still closes it.
		fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

		if (fileDescriptor != null) {
			pdfRenderer = new PdfRenderer(fileDescriptor);
		}
	}

	private void closeRenderer() throws IOException {
		// Each handle is checked because either may be null after a failed open or when no path
		// extra was given.
		if (fileDescriptor != null) {
			fileDescriptor.close();
		}
		if (pdfRenderer != null) {
			pdfRenderer.close();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AnalyticsManager.getInstance().trackScreenByKey("Document");

		setContentView(R.layout.activity_pdf);

		setToolbarTitle(Intents.getScreenTitle(this));

		// Without the extra nothing is opened and no error dialog appears, so the page stays
		// empty.
		if (getIntent().hasExtra(ExtraFilePath)) {
			openPdf(getIntent().getStringExtra(ExtraFilePath));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pdf, menu);
		ThemeColorizer.tintMenu(menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			closeRenderer();
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.menu_open_pdf) {
			Intent intent = Intents.createFileIntent(this, file, "application/pdf", false);

			// Checking for a handler first avoids an empty chooser. With none, a dialog reports
			// that no external viewer is available.
			if (Intents.canResolve(this, intent)) {
				startActivityForResult(Intents.createFileChooser(this, intent), 123);
			} else {
				ErrorMessageDialog errorMessageDialog = new ErrorMessageDialog();
				errorMessageDialog.setMessage(getString(R.string.pdf_errornoexternalviewers));
				showDialogFragment(errorMessageDialog);
			}
			// Returning true marks the item as handled, so the base class does not also act on it.
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}
}
