/*
 * Shows the receipts from the hosting activity's screen in a two-column grid grouped under date
 * headers, and lets the user add, view, remove or relabel them. onCreateView builds the adapter
 * from the screen's first list, reads the upload URI from the "ReceiptOrganizerDetails" list and
 * wires the add button. Tapping a receipt goes to itemSelected: with no actionType query parameter
 * it opens an actions dialog, and with "add" it downloads the image, writes it as JPEG to the
 * caller's EXTRA_OUTPUT file and finishes with RESULT_OK. Each network action first gets an access
 * token or endpoint from IdpRegistry, then runs through RestRequestTask, whose inner callbacks
 * dismiss the loading dialog, reload the screen and show a message or an error. The image targets
 * use progressLayout, which is only assigned once onCreateView has run.
 */
package com.belsavik.mobilebenefits.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belsavik.mobilebenefits.activity.ReceiptOrganizerActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.adapter.ReceiptOrganizerAdapter;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.dialogs.ChoiceDialog;
import com.belsavik.mobilebenefits.dialogs.CustomAlertDialog;
import com.belsavik.mobilebenefits.dialogs.LoadingDialogFragment;
import com.belsavik.mobilebenefits.dialogs.ResourceMessageDialog;
import com.belsavik.mobilebenefits.helper.BitmapHelper;
import com.belsavik.mobilebenefits.helper.GlideHeaders;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.network.ResultCallbackBase;
import com.belsavik.mobilebenefits.network.ResultHolder;
import com.belsavik.mobilebenefits.network.RestRequestTask;
import com.belsavik.mobilebenefits.support.AnalyticsManager;
import com.belsavik.mobilebenefits.support.FileCache;
import com.belsavik.mobilebenefits.support.IdpRegistry;
import com.belsavik.mobilebenefits.support.Intents;
import com.belsavik.mobilebenefits.support.StartupState;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ReceiptLabelDto;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ReceiptOrganizerFragment extends BaseFragment {

    /**
     * Key of the extra that carries the chosen receipt's URI in the result intent returned in
     * "add" mode.
     */
    public static final String EXTRA_SELECTED_LIST_ITEM_URI = "SelectedListItemUri";
    /**
     * Name of the list-item line holding a receipt's label, found with
     * ResourceQuery.getFirstLineByName.
     */
    private static final String LABEL = "Label";
    /**
     * Name of the line whose value is the URI that an empty-body POST goes to in order to remove
     * the receipt.
     */
    private static final String REMOVE = "RemoveReceiptUri";
    /**
     * Set in onCreateView only when the details list has a "ReceiptOrganizerAdd" item; while it is
     * null the add button is not shown, and onActivityResult uses it as the upload URI.
     */
    private String addReceiptUri;
    /**
     * Overlay shown while a receipt image downloads; it is assigned at the end of onCreateView.
     */
    FrameLayout progressLayout;
    /**
     * Name of the line whose value is the URI the edited label is posted to.
     */
    private static final String UPDATE = "UpdateLabelUri";
    /**
     * Only the presence of this line is checked, which marks a receipt as used; its value is never
     * read.
     */
    private static final String USED = "Used";

    /**
     * Base Glide target for receipt downloads; each subclass supplies onResourceReady, and a
     * failed load hides the overlay and shows the generic error.
     */
    abstract class CustomImageTarget extends CustomTarget<Bitmap> {

        @Override
        public void onLoadCleared(Drawable placeholder) {
            // No resources are held by this target.
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            // Hides the overlay that was shown before the download so it does not stay up under
            // the error dialog.
            progressLayout.setVisibility(View.GONE);
            showErrorDialog(getString(R.string.all_genericerrormessage));
        }
    }

    /**
     * Loads the receipt image as a Bitmap, with auth headers built from the access token, and
     * delivers it to target; the disk cache strategy NONE keeps the image out of Glide's disk
     * cache.
     */
    private void downloadImage(String accessToken, ListItem selectedListItem, CustomTarget<Bitmap> target) {
        LazyHeaders.Builder headersBuilder = GlideHeaders.createGlideHeaders(Objects.requireNonNull(getContext()), accessToken);
        RequestBuilder glideRequest = Glide.with(getContext())
                .asBitmap()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);
        // The request model is the item's full URI string together with the headers, so each
        // receipt URI gets its own request.
        glideRequest.load(new GlideUrl(selectedListItem.getUri().toString(), headersBuilder.build()));
        glideRequest.into(target);
    }

    /**
     * Returns the actionType query parameter of the activity's data URI, or null when the URI has
     * no such parameter.
     */
    private String getActionType() {
        Uri dataUri = Intents.getDataUri(Objects.requireNonNull(getActivity()));
        return dataUri.getQueryParameter("actionType");
    }

    /**
     * Routes a tap on a receipt: a null action type opens the actions dialog, "add" returns the
     * image to the caller, and any other value does nothing.
     */
    private void itemSelected(final ListItem selectedListItem) {
        if (getActionType() == null) {
            showReceiptActionsDialog(selectedListItem);
        } else if (getActionType().equals("add")) {
            // Nothing is started when the activity is already finishing.
            if (!Objects.requireNonNull(getActivity()).isFinishing()) {
                IdpRegistry.getInstance().fetchAccessToken(Objects.requireNonNull(getContext()), (accessToken, failed) -> {
                    if(failed) {
                        showErrorDialog(getString(R.string.all_genericerrormessage));
                    } else {
                        // The overlay is shown only once a token was obtained, so a token failure
                        // shows the error without it.
                        progressLayout.setVisibility(View.VISIBLE);
                        downloadImage(accessToken, selectedListItem, new CustomImageTarget() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                progressLayout.setVisibility(View.GONE);
                                // The bitmap is re-encoded as JPEG and written to the path the
                                // caller passed in MediaStore.EXTRA_OUTPUT on the activity's
                                // intent.
                                byte[] jpegBytes = BitmapHelper.toJpegBytes(resource);
                                Uri outputUri = Objects.requireNonNull(getActivity()).getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                                FileCache.writeBytes(new File(outputUri.getPath()), jpegBytes);
                                Intent intent = new Intent();
                                // The result carries the receipt's URI as well as the written
                                // file, and the activity finishes right after setting it.
                                intent.putExtra(EXTRA_SELECTED_LIST_ITEM_URI, selectedListItem.getUri());
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                getActivity().finish();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * With camera roll enabled the user picks gallery or camera in a choice dialog; otherwise the
     * camera opens at once. Both paths start the activity with request code 125, which
     * onActivityResult checks before uploading.
     */
    private void onAddReceiptPressed() {
        DialogInterface.OnClickListener onClickTakePictureListener = (dialog, which) -> openCamera();
        // The gallery intent comes from the activity and goes through its temp file, as the camera
        // intent does.
        DialogInterface.OnClickListener onClickCameraRollListener = (dialog, which) ->
                startActivityForResult(((ReceiptOrganizerActivity)Objects.requireNonNull(getActivity())).getCameraRollIntentUsingTempFile(), 125);
        if(StartupState.getInstance().getScreenSettings().cameraRollEnabled) {
            //camera roll is enabled
            ArrayList<ChoiceDialog.Choice> choiceList = new ArrayList<>();
            choiceList.add(new ChoiceDialog.Choice(getString(R.string.singlechoicelistdialog_uploadphotos), onClickCameraRollListener));
            choiceList.add(new ChoiceDialog.Choice(getString(R.string.singlechoicelistdialog_uploadcamera), onClickTakePictureListener));
            ChoiceDialog choiceDialogFragment = new ChoiceDialog();
            choiceDialogFragment.configure(getString(R.string.singlechoicelistdialog_receiptuploadtitle), choiceList, true);
            ((ReceiptOrganizerActivity)Objects.requireNonNull(getActivity())).showDialogFragment(choiceDialogFragment);
        } else {
            //camera roll is disabled
            openCamera();
        }

    }

    /**
     * Starts the activity's camera intent, which uses a temp file, with the request code 125 that
     * onActivityResult checks for.
     */
    private void openCamera() {
        Intent intent = ((ReceiptOrganizerActivity)Objects.requireNonNull(getActivity())).getCameraIntentUsingTempFile();
        startActivityForResult(intent, 125);
    }

    /**
     * Shows a loading dialog, resolves the endpoint for uri, then posts an empty body to it;
     * RemoveReceiptRequestCallback handles the reply.
     */
    private void removeReceipt(String uri) {
        LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment.newInstance(getString(R.string.loading_removingreceipt));
        ((ReceiptOrganizerActivity)Objects.requireNonNull(getActivity())).showDialogFragment(loadingDialogFragment);

        // The callback is bound to the current activity before the endpoint fetch starts.
        RemoveReceiptRequestCallback<ConsumerLoginResult, ReceiptOrganizerActivity> requestCallback = new RemoveReceiptRequestCallback<>((ReceiptOrganizerActivity)getActivity());
        IdpRegistry.getInstance().fetchEndpoint(getActivity(), uri, (endpoint, failed) -> {
            if(failed) {
                showErrorDialog(getString(R.string.all_genericerrormessage));
            } else {
                // The reply is parsed as ConsumerLoginResult, and the callback's failure path
                // reads its message.
                RestRequestTask.postEmptyBody(uri, ConsumerLoginResult.class, true, requestCallback, endpoint);
            }
        });
    }

    /**
     * Shows an error dialog with the generic error title and the given message, through the
     * activity's dialog-fragment helper.
     */
    private void showErrorDialog(String message) {
        ResourceMessageDialog errorDialog = new ResourceMessageDialog();
        errorDialog.configure(R.string.all_titleerror, message, null);
        ReceiptOrganizerActivity activity = ((ReceiptOrganizerActivity)Objects.requireNonNull(getActivity()));
        activity.showDialogFragment(errorDialog);
    }

    /**
     * Builds the per-receipt choice dialog: View and Remove always, plus an add or edit label
     * choice when labels are enabled in the screen settings.
     */
    private void showReceiptActionsDialog(final ListItem selectedListItem) {
        // View downloads the image with a fresh access token, writes it as JPEG into FileCache's
        // current file, and opens that file with the activity's displayFile as image/jpeg with
        // code 123.
        DialogInterface.OnClickListener viewReceipt = (dialogInterface,options) -> {
            IdpRegistry.getInstance().fetchAccessToken(Objects.requireNonNull(getContext()), (accessToken, failed) -> {
                if(failed) {
                    showErrorDialog(getString(R.string.all_genericerrormessage));
                } else {
                    progressLayout.setVisibility(View.VISIBLE);
                    downloadImage(accessToken, selectedListItem, new CustomImageTarget() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            progressLayout.setVisibility(View.GONE);
                            byte[] jpegBytes = BitmapHelper.toJpegBytes(resource);
                            File newFile = FileCache.getInstance(getActivity()).getCurrentFile();
                            FileCache.writeBytes(newFile, jpegBytes);
                            ((ReceiptOrganizerActivity)Objects.requireNonNull(getActivity())).displayFile(newFile, "image/jpeg",
                                    123);

                        }
                    });
                }
            });
        };
        // Remove asks for confirmation first; only the yes button calls removeReceipt with the
        // receipt's REMOVE line value.
        DialogInterface.OnClickListener removeReceipt = (dialogInterface, options) -> {
            DialogInterface.OnClickListener onClickRemoveReceipt = (dialog, which) ->
                    removeReceipt(ResourceQuery.getFirstLineByName(selectedListItem, REMOVE).value);
            CustomAlertDialog removeReceiptDialog = new CustomAlertDialog();
            removeReceiptDialog.configure(
                    getString(R.string.receiptorganizer_removereceiptdialogtitle),
                    getString(R.string.receiptorganizer_removereceiptdialogmessage),
                    onClickRemoveReceipt,
                    getString(R.string.all_dialogyes),
                    getString(R.string.all_dialogno));
            ((ReceiptOrganizerActivity)Objects.requireNonNull(getActivity())).showDialogFragment(removeReceiptDialog);
        };
        ArrayList<ChoiceDialog.Choice> choiceList = new ArrayList<>();
        choiceList.add(new ChoiceDialog.Choice(getString(R.string.singlechoicelistdialog_actionview), viewReceipt));
        choiceList.add(new ChoiceDialog.Choice(getString(R.string.singlechoicelistdialog_actionremove), removeReceipt));

        // The label choice and its dialog are built only when the screen settings enable receipt
        // labels.
        if (StartupState.getInstance().getScreenSettings().receiptOrganizerLabelsEnabled) {
            Line labelLine = ResourceQuery.getFirstLineByName(selectedListItem, LABEL);
            // A missing label line counts as an empty label, which picks the "add label" text; for
            // example an existing label "Pharmacy" picks the "edit label" text and fills the field
            // with "Pharmacy".
            String currentLabel = labelLine != null ? labelLine.value : "";
            int labelTextId = TextUtils.isEmpty(currentLabel) ?
                    R.string.receiptorganizer_addlabeltext : R.string.receiptorganizer_editlabeltext;
            String label = getString(labelTextId);
            DialogInterface.OnClickListener editReceiptLabel = (dialog, which) -> {
                    // The max length is read from the settings when the choice is clicked and
                    // enforced by a LengthFilter, so with a limit of 20 the field stops taking
                    // input after 20 characters.
                    int labelMaxCharacters = StartupState.getInstance().getScreenSettings().receiptOrganizerLabelMaxLength;
                    View dialogView = View.inflate(getContext(), R.layout.view_receiptorganizerlabel,
                            null);
                    EditText editText = dialogView.findViewById(R.id.edittext_receiptorganizerlabel);
                    editText.setText(currentLabel);
                    InputFilter inputFilter = new InputFilter.LengthFilter(labelMaxCharacters);
                    editText.setFilters(new InputFilter[]{inputFilter});
                    AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
                    builder.setTitle(label);
                    builder.setView(dialogView);
                    DialogInterface.OnClickListener postLabelListener = (labelDialog, labelWhich) -> {
                        // The update URI comes from the receipt's UPDATE line and is used both to
                        // resolve the endpoint and as the POST target.
                        String postLabelUri = ResourceQuery.getFirstLineByName(selectedListItem, UPDATE).value;
                        IdpRegistry.getInstance().fetchEndpoint(getActivity(), postLabelUri, (endpoint, failed) -> {
                            // An endpoint failure here goes through the activity's handling of
                            // unsuccessful requests with a generic error, not through
                            // showErrorDialog.
                            if(failed) {
                                ScreenActivity activity = (ScreenActivity)getActivity();
                                ResultHolder errorResult = new ResultHolder<>();
                                errorResult.setGenericError();
                                activity.handleObjectFromUnsuccessfulRequest(errorResult);
                            } else {
                                // The body is a ReceiptLabelDto serialized to JSON with Moshi,
                                // holding the field's text as typed, which may be empty.
                                String receiptLabelDtoJson = new com.squareup.moshi.Moshi.Builder().build().adapter(ReceiptLabelDto.class)
                                        .toJson(new ReceiptLabelDto(editText.getText().toString()));
                                // The JSON string is sent as bytes in the platform default
                                // charset, which is UTF-8 on Android.
                                RestRequestTask.postBytesWithCredentials(postLabelUri, receiptLabelDtoJson.getBytes(),
                                        ConsumerLoginResult.class, true,
                                        new UpdateReceiptRequestCallback<>((ReceiptOrganizerActivity)getActivity()), endpoint);
                            }
                        });
                    };
                    builder.setPositiveButton(android.R.string.ok, postLabelListener);

                    // Cancel adds no work of its own; the AlertDialog button just closes the
                    // dialog and nothing is posted.
                    DialogInterface.OnClickListener cancelCreateLabel = (labelDialog, labelWhich) -> {
                    };
                    builder.setNegativeButton(android.R.string.cancel, cancelCreateLabel);
                    builder.show();
            };

            // The label choice is added after View and Remove, so it appears third.
            choiceList.add(new ChoiceDialog.Choice(label, editReceiptLabel));
        }

        ChoiceDialog choiceDialogFragment = new ChoiceDialog();
        choiceDialogFragment.configure(getString(R.string.singlechoicelistdialog_receipttitle), choiceList, true);
        ((ReceiptOrganizerActivity)Objects.requireNonNull(getActivity())).showDialogFragment(choiceDialogFragment);
    }

    /**
     * Handles only request code 125 with RESULT_OK: it shows a loading dialog, takes the captured
     * image from the activity and uploads it to addReceiptUri. Cancelled picks and other codes,
     * such as 123 from viewing, are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (125 == requestCode && resultCode == Activity.RESULT_OK) {
            LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment.newInstance(getString(R.string.loading_uploadingreceipt));
            ((ReceiptOrganizerActivity)Objects.requireNonNull(getActivity())).showDialogFragment(loadingDialogFragment);

            File imageFile = ((ReceiptOrganizerActivity)getActivity()).getCapturedImage();

            // The callback is created before the endpoint fetch and bound to the current activity.
            AddReceiptRequestCallback<ConsumerLoginResult, ReceiptOrganizerActivity> receiptRequestCallback = new AddReceiptRequestCallback<>((ReceiptOrganizerActivity)getActivity());
            IdpRegistry.getInstance().fetchEndpoint(getActivity(), addReceiptUri, (endpoint, failed) -> {
                if(failed) {
                    showErrorDialog(getString(R.string.all_genericerrormessage));
                } else {
                    RestRequestTask.uploadFile(addReceiptUri, imageFile, ConsumerLoginResult.class, true, receiptRequestCallback, null, endpoint);
                }
            });
        }
    }

    /**
     * Fills the adapter, finds the upload URI, sets up the grid and the add button, and assigns
     * progressLayout, which the download targets depend on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_receiptorganizer, container, false);

        final ReceiptOrganizerAdapter adapter = new ReceiptOrganizerAdapter();
        Screen receiptOrganizerScreen = ((ReceiptOrganizerActivity)Objects.requireNonNull(getActivity())).getScreen();
        AnalyticsManager.getInstance().trackRawScreen(receiptOrganizerScreen.analyticsScreenName);
        // Receipts come only from the screen's first list, so the screen needs at least one list.
        List<ListItem> listItems = (receiptOrganizerScreen.lists.get(0)).listItems;
        if(listItems.isEmpty()) {
            TextView noReceiptsAvailableTextView = view.findViewById(R.id.textview_receiptorganizer_noreceiptsavailable);
            noReceiptsAvailableTextView.setVisibility(View.VISIBLE);
        } else {
            // A header is added whenever a receipt's first-line valueImageTag differs from the
            // previous receipt's, so receipts must arrive grouped by date to get one header per
            // date; tags A, A, B, A give headers A, B, A.
            String previousTag = null;
            for (ListItem listItem : listItems) {
                String receiptDate = (listItem.lines.get(0)).valueImageTag;
                // previousTag starts null, so the first receipt always gets a header.
                if(!receiptDate.equals(previousTag)) {
                    adapter.addItem(new ReceiptOrganizerAdapter.HeaderItem(receiptDate));
                }
                Line usedLine = ResourceQuery.getFirstLineByName(listItem, USED);
                // A receipt is marked used when it has a USED line at all.
                final boolean used = usedLine != null;
                Line labelLine = ResourceQuery.getFirstLineByName(listItem, LABEL);
                // The label is empty when labels are disabled or the receipt has no LABEL line.
                String label = StartupState.getInstance().getScreenSettings().receiptOrganizerLabelsEnabled && labelLine != null ?
                        labelLine.value : "";
                adapter.addItem(
                        new ReceiptOrganizerAdapter.ReceiptItem(listItem.getUri(), () ->
                                itemSelected(listItem), used, label));
                previousTag = receiptDate;
            }
        }

        // The upload URI is the uri of the first "ReceiptOrganizerAdd" item in the first
        // "ReceiptOrganizerDetails" list; if either is missing, addReceiptUri keeps its value.
        ScreenList listAdd = ResourceQuery.getFirstList("ReceiptOrganizerDetails", receiptOrganizerScreen);
        if(listAdd != null) {
            ListItem receiptListItem = ResourceQuery.getFirstListItemByContent("ReceiptOrganizerAdd", listAdd.listItems);
            if(receiptListItem != null) {
                addReceiptUri = receiptListItem.uri;
            }
        }

        // Two columns; the span lookup gives header rows the full span count, so header 0 fills a
        // row and receipts 1 and 2 share the next one.
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(),2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isHeader(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_receiptorganizer);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        FloatingActionButton fab = view.findViewById(R.id.floatingactionbutton_receiptorganizer_add);
        fab.setOnClickListener(v -> onAddReceiptPressed());
        ThemeColorizer.tintFab(fab);

        // The button is shown only when an upload URI was found; otherwise it keeps the visibility
        // set in the layout.
        if (addReceiptUri != null) {
            fab.show();
        }

        progressLayout = view.findViewById(R.id.framelayout_receiptorganizer_progressindicator);
        progressLayout.setOnClickListener(v -> {
            // Consumes clicks so the views beneath the progress indicator cannot be reached.
        });

        return view;
    }

    /**
     * Remove reply handler: success dismisses the loading dialog, reloads the screen so the list
     * is rebuilt, and shows the removal message; failure shows the server's message from
     * loginResult in an error dialog.
     */
    private class RemoveReceiptRequestCallback<T, A extends ScreenActivity> extends ResultCallbackBase<T, A> {

        RemoveReceiptRequestCallback(A activity) {
            super(activity);
        }

        @Override
        public void handleGetDataIsSuccessful(ResultHolder<T> resultHolder, A activity) {
            ((ScreenActivity)Objects.requireNonNull(ReceiptOrganizerFragment.this.getActivity())).dismissDialog();
            ((ScreenActivity)ReceiptOrganizerFragment.this.getActivity()).reloadScreen();
            activity.showMessage(ReceiptOrganizerFragment.this.getString(R.string.receiptorganizer_removesuccessfulmessage));
        }

        @Override
        public void handleGetDataIsUnsuccessful(ResultHolder<T> resultHolder, A activity) {
            String message = resultHolder.loginResult.getMessage();
            ReceiptOrganizerFragment.this.showErrorDialog(message);
        }
    }

    /**
     * Upload reply handler: it works like the remove handler, but on success it also deletes
     * FileCache's current file before reloading the screen and shows the upload message.
     */
    private class AddReceiptRequestCallback<T, A extends ScreenActivity> extends ResultCallbackBase<T, A> {

        AddReceiptRequestCallback(A activity) {
            super(activity);
        }

        @Override
        public void handleGetDataIsSuccessful(ResultHolder<T> resultHolder, A activity) {
            ((ScreenActivity)Objects.requireNonNull(ReceiptOrganizerFragment.this.getActivity())).dismissDialog();
            FileCache.getInstance(activity).deleteCurrent();
            ((ScreenActivity)ReceiptOrganizerFragment.this.getActivity()).reloadScreen();
            activity.showMessage(ReceiptOrganizerFragment.this.getString(R.string.receiptorganizer_uploadsuccessfulmessage));
        }

        @Override
        public void handleGetDataIsUnsuccessful(ResultHolder<T> resultHolder, A activity) {
            String message = resultHolder.loginResult.getMessage();
            ReceiptOrganizerFragment.this.showErrorDialog(message);
        }
    }

    /**
     * Label reply handler: success dismisses the dialog and reloads the screen, then shows the
     * server's own message rather than a string resource.
     */
    private class UpdateReceiptRequestCallback<T, A extends ScreenActivity> extends ResultCallbackBase<T, A> {

        UpdateReceiptRequestCallback(A activity) {
            super(activity);
        }

        @Override
        public void handleGetDataIsSuccessful(ResultHolder<T> resultHolder, A activity) {
            ((ScreenActivity)Objects.requireNonNull(ReceiptOrganizerFragment.this.getActivity())).dismissDialog();
            ((ScreenActivity)ReceiptOrganizerFragment.this.getActivity()).reloadScreen();
            activity.showMessage(resultHolder.loginResult.getMessage());
        }

        @Override
        public void handleGetDataIsUnsuccessful(ResultHolder<T> resultHolder, A activity) {
            String message = resultHolder.loginResult.getMessage();
            ReceiptOrganizerFragment.this.showErrorDialog(message);
        }
    }
}
