/*
 * Shows the list items of a loaded screen in a ListView, building each row's views from the item's
 * data. Each item added through add or addAll receives one shared map from view-builder type to
 * builder. getView then asks the item to build its own row, so the builders, which are inner
 * classes, can share the adapter's inflater, row layout, bitmap cache and line-view reuse helpers.
 * The adapter also listens for scrolling and taps: it tracks the visible range, runs a trailing
 * "NextPage" item when scrolling settles at the bottom, and converts tapped list positions to
 * adapter indexes. Text input rows get TextWatchers that format currency, clamp integers and copy
 * each edit back into the item's text field.
 */
package com.belsavik.mobilebenefits.adapter;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.dialogs.ChooserDialogFragment;
import com.belsavik.mobilebenefits.support.FileCache;
import com.belsavik.mobilebenefits.support.FileSlotQueue;
import com.belsavik.mobilebenefits.helper.BitmapHelper;
import com.belsavik.mobilebenefits.helper.HtmlLinks;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ChooserInputValue;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ClaimAmountByExpenseInput;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.IListItemViewBuilder;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemViewBuilderType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the adapter, click listener and scroll listener at once, so one instance must be
 * registered for all three roles for paging and clicks to work.
 */
public class ListItemAdapter extends ArrayAdapter<ListItem> implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, ScreenListCallback, ListHeaderCounter {
    /**
     * The scroll fields below are written only by onScroll and read only by onScrollStateChanged,
     * which relies on onScroll having reported the current range.
     */
    private int firstVisibleIndex;
    private int visibleItemCount;
    private int totalItemCount;
    /**
     * Set from outside through setSectionPosition and stamped as a tag on text fields that have a
     * focus listener, so the listener can tell which section the field belongs to.
     */
    private int sectionPosition;
    /**
     * Row layout inflated by every builder except ClaimAmountViewBuilder, which uses its own
     * nested layout.
     */
    private int layoutResource;
    private LayoutInflater inflater;
    /**
     * Thumbnails keyed by file path; entries are only ever added here, so each path is decoded at
     * most once while the adapter lives, unless decoding returned null.
     */
    private Map<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Built lazily by getViewBuilders on the first add and then shared by every item.
     */
    private Map<ListItemViewBuilderType, IListItemViewBuilder> viewBuilders;

    /**
     * Uses the standard list item row layout, which every builder except ClaimAmountViewBuilder
     * inflates when it has no recycled view.
     */
    public ListItemAdapter(Context context) {
        this(context, R.layout.view_lmllistitem);
    }

    /**
     * Keeps the resource id for the builders; the ArrayAdapter resource is unused for display
     * because getView is overridden.
     */
    private ListItemAdapter(Context context, int listItemViewResourceId) {
        super(context, listItemViewResourceId);

        layoutResource = listItemViewResourceId;
        inflater = LayoutInflater.from(context);
    }

    /**
     * screenLists must hold at least one list, since get(0) on an empty list throws
     * IndexOutOfBoundsException.
     */
    @Override
    public void onScreenListsLoaded(List<ScreenList> screenLists) {
        // only the items of the first list are displayed
        replaceItems(screenLists.get(0).listItems);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only records the range; the decision to load more waits until scrolling stops, in
        // onScrollStateChanged.
        this.firstVisibleIndex = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Runs when scrolling settles with the last row on screen, that is when first visible plus
        // visible count equals total. If the final item has the "NextPage" style, its click
        // behavior runs without a tap. The visibleItemCount check skips the callback before
        // anything is laid out, and the count check a list that shows only its header rows.
        if (this.visibleItemCount > 0 && this.getCount() > 0
                && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && this.firstVisibleIndex + this.visibleItemCount == this.totalItemCount) {
            // getCount counts adapter items only, while totalItemCount is the ListView's count and
            // can include header rows. With 2 headers and 10 items, first 5 plus 7 visible equals
            // 12, so the check passes and index 9 is read.
            int listEndIndex = this.getCount() - 1;
            ListItem lastItem = this.getItem(listEndIndex);

            // Fires every time scrolling settles at the bottom while the last item still has the
            // NextPage style.
            if ("NextPage".equals(lastItem.style))
                lastItem.executeOnClickBehavior();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position from the ListView is a list position; performItemClick converts it to an
        // adapter index before looking up the item.
        this.performItemClick(parent, position);
    }

    @Override
    public void add(ListItem item) {
        // The builder map must be attached before the item can be displayed, because getView asks
        // the item to build its own view; add and addAll are the paths in this class that attach
        // it.
        this.attachViewBuilders(item);
        super.add(item);
    }

    @Override
    public void addAll(Collection<? extends ListItem> items) {
        // Routed through add rather than super.addAll so each item gets the builder map.
        for (ListItem item : items) {
            this.add(item);
        }
    }

    @Override
    public int getViewTypeCount() {
        // One view type per enum constant, even for DatePickerInput and ChooserInput, which share
        // a builder, so the ListView only recycles a view into a row of the same type.
        return ListItemViewBuilderType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Ordinals run from 0 to count minus 1, the range the ListView requires of view types.
        return this.getItem(position).getListItemViewBuilderType().ordinal();
    }

    @Override
    public View getView(int position, View recycledView, ViewGroup container) {
        // The item chooses its builder from the map attached in add and passes itself, position
        // and recycled view on to it.
        return this.getItem(position).buildView(position, recycledView, container);
    }

    /* --- HEADER COUNTER INTERFACE --- */

    @Override
    public int getFirstErrorPosition(ListView listView) {
        // Keys are list positions and the LinkedHashMap keeps adapter order, so the helper
        // receives items in display order with positions the ListView can use directly.
        LinkedHashMap<Integer, ListItem> itemPositions = this.mapItemPositions(listView);
        return ListPositionHelper.findFirstErrorPosition(itemPositions);
    }

    /* --- HELPER METHODS --- */

    private void attachViewBuilders(ListItem item) {
        // Every item receives the same map instance, so the builders are shared rather than
        // created per item.
        item.setListItemViewBuilderTypeToViewBuilderMap(this.getViewBuilders());
    }

    private Map<ListItemViewBuilderType, IListItemViewBuilder> getViewBuilders() {
        // Built once; the builders hold no per-row state, so one instance of each can serve every
        // row.
        if (this.viewBuilders == null) {
            Map<ListItemViewBuilderType, IListItemViewBuilder> viewBuilders = new HashMap<>();

            viewBuilders.put(ListItemViewBuilderType.Actions,
                    new ActionsViewBuilder());
            viewBuilders.put(ListItemViewBuilderType.Lines,
                    new LinesViewBuilder());
            viewBuilders.put(ListItemViewBuilderType.HtmlContent,
                    new HtmlContentViewBuilder());
            viewBuilders.put(ListItemViewBuilderType.TextFieldInput,
                    new TextFieldInputViewBuilder());
            viewBuilders.put(ListItemViewBuilderType.ClaimAmountByExpenseInput,
                    new ClaimAmountViewBuilder(this));
            viewBuilders.put(ListItemViewBuilderType.AttributedLine,
                    new AttributedLineViewBuilder());

            // One instance serves both chooser-style types because they are laid out by the same
            // steps.
            ChooserInputViewBuilder chooserInputViewBuilder = new ChooserInputViewBuilder();

            viewBuilders.put(ListItemViewBuilderType.DatePickerInput,
                    chooserInputViewBuilder);
            viewBuilders.put(ListItemViewBuilderType.ChooserInput,
                    chooserInputViewBuilder);

            this.viewBuilders = viewBuilders;
        }

        return this.viewBuilders;
    }

    private LinkedHashMap<Integer, ListItem> mapItemPositions(AdapterView<?> listView) {
        LinkedHashMap<Integer, ListItem> itemPositions = new LinkedHashMap<>();
        int itemIndex = 0;

        // Stops at the first null item, so no item after a null receives a position.
        while (itemIndex < this.getCount()) {
            ListItem item = this.getItem(itemIndex);

            if (null == item)
                break;

            // Adapter indexes and list positions can differ, so each index goes through
            // ListPositionHelper before it becomes a key.
            int position = ListPositionHelper.toListPosition(listView, itemIndex);
            itemPositions.put(position, item);
            itemIndex++;
        }

        return itemPositions;
    }

    /* --- LINE HELPER METHODS --- */

    private void markNextPageLoading(Line line) {
        // Runs at the start of bindLine, before the value type is read, so a converted line is
        // classified by its converted state. Only the two names matched without regard to case are
        // turned into a loading line with the localized loading text.
        if (line == null || line.name == null)
            return;

        if (line.name.equalsIgnoreCase("Older Transactions") || line.name.equalsIgnoreCase("Older Expenses")){
            ResourceHelper.convertToNextPageLoadingLine(line, super.getContext().getString(R.string.all_loading));
        }
    }

    private View recycleLineView(List<View> recycledViews, boolean allowTextWrap) {
        // A recycled view is taken only if its name TextView's ellipsize matches this mode: null
        // for wrapping lines, MARQUEE otherwise. That setting is the marker of which of the two
        // line layouts the view came from.
        TextUtils.TruncateAt requiredEllipsize = allowTextWrap ? null : TextUtils.TruncateAt.MARQUEE;
        View recycledLineView = null;

        for (int i = 0; i < recycledViews.size(); i++) {
            View convertView = recycledViews.get(i);

            TextView nameTextView = convertView.findViewById(R.id.textview_lmlline_name);

            // Children without the name view, such as action rows, are never reused and are
            // dropped with the rest of the list.
            if (nameTextView != null) {
                TextUtils.TruncateAt actualEllipsize = nameTextView.getEllipsize();

                if (actualEllipsize == requiredEllipsize) {
                    recycledLineView = convertView;
                    // Removing the chosen view keeps it from being handed to two lines; the break
                    // follows at once, so the shifted indexes are never read.
                    recycledViews.remove(i);
                    break;
                }
            }
        }

        if (recycledLineView == null) {
            int newLineViewLayoutResourceId = allowTextWrap ? R.layout.view_lmlline_wrap : R.layout.view_lmlline;
            // Inflated with no parent, so linesParent.addView later gives it default LinearLayout
            // params.
            recycledLineView = this.inflater.inflate(newLineViewLayoutResourceId, null);
        }

        return recycledLineView;
    }

    /**
     * Maps a tag to its icon drawable; a name matching no case returns -1, and bindLine then sets
     * no icon.
     */
    private int iconForAction(String actionName) {
        int resourceId = -1;

        switch (actionName) {
            case "Phone":
                resourceId = R.drawable.lmlline_phone;
                break;
            case "Email":
                resourceId = R.drawable.lmlline_email;
                break;
            case "Add":
                resourceId = R.drawable.lmlline_add;
                break;
            case "Help":
                resourceId = R.drawable.lmlline_help;
                break;
            case "Chooser":
                resourceId = R.drawable.lmlline_chooser;
                break;
            case "Delete":
                resourceId = R.drawable.lmlline_delete;
                break;
            case "Pay":
                resourceId = R.drawable.lmlline_pay;
                break;
            case "Edit":
                resourceId = R.drawable.lmlline_edit;
                break;
            case "CheckMark":
                resourceId = R.drawable.lmlline_checkmark;
                break;
            case "Undo":
                resourceId = R.drawable.lmlline_undo;
                break;
        }

        return resourceId;
    }

    /**
     * With valueImageTag "Unknown" the line shows text if value is non-null and nothing otherwise;
     * "Loading" shows a progress bar; any other tag is treated as an image, either a preview or an
     * action icon.
     */
    private LineValueType getLineValueType(Line line) {
        LineValueType type = LineValueType.Image;

        if (!"Unknown".equals(line.valueImageTag)) {
            if ("Loading".equals(line.valueImageTag))
                type = LineValueType.ProgressBar;
        } else {
            if (line.value != null)
                type = LineValueType.Text;
            else
                type = LineValueType.None;
        }

        return type;
    }

    /**
     * Fills one line view from a Line. Exactly one of the value text, image or progress bar is
     * shown, none for a None value, and the name view is laid out to the left of the chosen one.
     * interactive changes only how a Title name is tinted.
     */
    private void bindLine(View lineView, Line line, FileSlotQueue.FileSlot fileSlot, boolean interactive) {
        markNextPageLoading(line);
        TextView nameTextView = lineView.findViewById(R.id.textview_lmlline_name);
        TextView valueTextView = lineView.findViewById(R.id.textview_lmlline_value);
        ImageView valueImageView = lineView.findViewById(R.id.imageview_lmlline);
        ProgressBar progressBar = lineView.findViewById(R.id.progressbar_lmlline);
        int leftTextViewId;

        // All three value views start hidden, because a recycled view may still show the previous
        // line's value.
        valueTextView.setVisibility(View.GONE);
        valueImageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        LineValueType type = this.getLineValueType(line);

        switch (type) {
            case Text:
                valueTextView.setVisibility(View.VISIBLE);
                valueTextView.setText(line.value);
                // Tinting is applied in order and the last call wins: tertiary by default,
                // secondary for Title, error for Emphasis.
                ThemeColorizer.tintTertiaryText(valueTextView);

                if ("Title".equals(line.style)) {
                    ThemeColorizer.tintSecondaryText(valueTextView);
                }

                if ("Emphasis".equals(line.style)) {
                    ThemeColorizer.tintErrorText(valueTextView);
                }

                leftTextViewId = valueTextView.getId();
                break;
            case ProgressBar:
                progressBar.setVisibility(View.VISIBLE);
                leftTextViewId = progressBar.getId();
                break;
            case Image:
                if ("PreviewImage".equals(line.valueImageTag)) {
                    // The preview is read from the file the cache holds for the item's slot, and
                    // the path is also the bitmap cache key.
                    String filename = FileCache.getInstance(this.getContext()).
                            getFileForSlot(fileSlot, FileSlotQueue.create()).getPath();
                    Bitmap value;

                    // A null thumbnail is not cached, so decoding is tried again on the next bind
                    // of that line.
                    if (this.bitmapCache.containsKey(filename)) {
                        value = this.bitmapCache.get(filename);
                    } else {
                        value = BitmapHelper.loadThumbnail(new File(filename));

                        if (value != null) {
                            this.bitmapCache.put(filename, value);
                        }
                    }

                    valueImageView.setImageBitmap(value);
                } else {
                    int resourceId = iconForAction(line.valueImageTag);

                    // Only a known action name sets and tints an icon.
                    if (-1 != resourceId) {
                        valueImageView.setImageResource(resourceId);
                        ThemeColorizer.tintImageColorFilter(valueImageView);
                    }
                }

                valueImageView.setVisibility(View.VISIBLE);
                leftTextViewId = valueImageView.getId();
                break;
            default:
                leftTextViewId = valueTextView.getId();
                break;
        }

        int nameTextViewWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;
        int nameTextViewHeight = RelativeLayout.LayoutParams.MATCH_PARENT;
        // Fresh params replace whatever rules a previous binding put on this recycled name view,
        // so a stale LEFT_OF anchor cannot remain.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(nameTextViewWidth, nameTextViewHeight);

        params.addRule(RelativeLayout.LEFT_OF, leftTextViewId);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        nameTextView.setLayoutParams(params);
        nameTextView.setText(line.name);
        ThemeColorizer.tintTertiaryText(nameTextView);

        // Title first gets the primary tint; if the row is clickable, tintTextView then overrides
        // it. Emphasis gets the error tint.
        if ("Title".equals(line.style)){
            ThemeColorizer.tintPrimaryText(nameTextView);
        }

        if ("Title".equals(line.style) && interactive) {
            ThemeColorizer.tintTextView(nameTextView);
        } else if ("Emphasis".equals(line.style)) {
            ThemeColorizer.tintErrorText(nameTextView);
        }
    }

    /**
     * Shows a value on the right of an already bound line, as the chooser builder does with the
     * current selection. The name is pinned left and the value placed right of it, and the image
     * and progress bar are hidden.
     */
    private void bindLineValue(View lineView, String value) {
        TextView nameTextView = lineView.findViewById(R.id.textview_lmlline_name);
        TextView valueTextView = lineView.findViewById(R.id.textview_lmlline_value);
        ImageView valueImageView = lineView.findViewById(R.id.imageview_lmlline);
        ProgressBar progressBar = lineView.findViewById(R.id.progressbar_lmlline);

        valueTextView.setText(value);
        ThemeColorizer.tintSecondaryText(valueTextView);
        valueTextView.setVisibility(View.VISIBLE);

        int valueTextViewWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;
        int valueTextViewHeight = RelativeLayout.LayoutParams.MATCH_PARENT;
        RelativeLayout.LayoutParams valueTextViewLayout = new RelativeLayout.LayoutParams(valueTextViewWidth,
                valueTextViewHeight);

        valueTextViewLayout.addRule(RelativeLayout.RIGHT_OF, R.id.textview_lmlline_name);
        // The 10 here is raw pixels, not dp, so the gap's visual size changes with screen density.
        valueTextViewLayout.setMargins(10, 0, 0, 0);
        valueTextViewLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        valueTextViewLayout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        valueTextView.setLayoutParams(valueTextViewLayout);

        valueImageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        int nameTextViewWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;
        int nameTextViewHeight = RelativeLayout.LayoutParams.MATCH_PARENT;
        RelativeLayout.LayoutParams nameTextViewLayout = new RelativeLayout.LayoutParams(nameTextViewWidth,
                nameTextViewHeight);

        nameTextViewLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        nameTextViewLayout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        nameTextView.setLayoutParams(nameTextViewLayout);

        // The name width is capped only when a value is shown, leaving room for the value beside
        // it.
        if (!value.isEmpty()) {
            int maxWidthInDp = 150;
            float scale = this.getContext().getResources().getDisplayMetrics().density;
            // At density 2.0, 150 dp becomes 300 px; the cast drops any fraction.
            int maxWidthInPx = (int) (maxWidthInDp * scale);

            nameTextView.setMaxWidth(maxWidthInPx);
        }
    }

    /**
     * A null lines list adds nothing, and recycled line views not taken here are simply discarded.
     */
    private void addLines(ListItem listItem, LinearLayout linesParent, List<View> recycledLineViews) {
        if (listItem.lines != null){
            for (Line line : listItem.lines) {
                View lineView = this.recycleLineView(recycledLineViews, line.getLineWrap());
                // The item's file slot locates preview images, and its clickability decides the
                // Title tint.
                this.bindLine(lineView, line, listItem.getFileSlot(), listItem.getIsClickable());

                linesParent.addView(lineView);
            }
        }
    }

    /* --- EVENT HANDLING HELPER METHODS --- */

    private void performItemClick(AdapterView<?> parent, int itemPosition) {
        // Converts the list position first, since the list may hold header rows the adapter does
        // not count.
        int itemIndex = ListPositionHelper.toAdapterPosition(parent, itemPosition);
        ListItem item = this.getItem(itemIndex);

        item.executeOnClickBehavior();
    }

    private void replaceItems(List<ListItem> items) {
        // The final notify redraws the list even when items is empty and addAll adds nothing.
        this.clear();
        this.addAll(items);
        this.notifyDataSetChanged();
    }

    /**
     * Package-private so code outside this class can tell the adapter its section before rows are
     * built.
     */
    void setSectionPosition(int sectionPosition) {
        this.sectionPosition = sectionPosition;
    }

    private int getSectionPosition() {
        return sectionPosition;
    }

    /**
     * Always returns a new list; a null input yields an empty list and null entries are dropped.
     */
    private List<String> nonNullStrings(List<String> strings) {
        List<String> validStrings = new ArrayList<>();

        if (strings != null) {
            for (String string : strings) {
                if (string != null) {
                    validStrings.add(string);
                }
            }
        }

        return validStrings;
    }

    /**
     * Returns null unless the item both wants its error shown and has one; callers add the view
     * only when it is non-null.
     */
    private View buildValidationErrorView(ListItem item) {
        View validationErrorMessageLineView = null;

        if (item.getShouldShowValidationErrorMessage() && item.getHasInputValidationErrorMessage()) {
            validationErrorMessageLineView = this.inflater.inflate(R.layout.view_lmllinevalidationerror,
                    null);

            TextView messageTextView = validationErrorMessageLineView
                    .findViewById(R.id.textview_lmllinevalidationerror_message);
            messageTextView.setText(item.getInputValidationErrorMessage());
            ThemeColorizer.tintErrorText(messageTextView);
        }

        return validationErrorMessageLineView;
    }

    /* --- INTERNAL ENUMERATIONS --- */

    private enum LineValueType {
        /**
         * One constant for each way bindLine can show a line's value.
         */
        Text, Image, ProgressBar, None
    }

    /* --- INTERNAL CLASSES --- */

    private class ActionsViewBuilder implements IListItemViewBuilder {
        /**
         * Rebuilds the row as a single line of one or two buttons taken from the item's actions.
         * The old children are removed and not reused.
         */
        @Override
        public FrameLayout buildView(ListItem listItem, int position, View recycledViewOfUnknownType,
                                     ViewGroup parent) {

            if (recycledViewOfUnknownType == null) {
                recycledViewOfUnknownType = inflater.inflate(layoutResource, parent, false);
            }

            FrameLayout container = (FrameLayout) recycledViewOfUnknownType;
            LinearLayout linesParent = container
                    .findViewById(R.id.linearlayout_lmllistitem_lines);
            List<View> recycledLineViews = new ArrayList<>();

            for (int i = 0; i < linesParent.getChildCount(); i++) {
                recycledLineViews.add(linesParent.getChildAt(i));
            }

            linesParent.removeAllViews();

            if (listItem.Actions.size() > 2) {
                // more than two actions are not displayed
            } else {
                // One action gets the one-button layout; any other count up to two, including
                // zero, gets the two-button layout, and with zero no button is set.
                int viewResourceId = listItem.Actions.size() == 1 ? R.layout.view_lmllineactionsone
                        : R.layout.view_lmllineactionstwo;
                View newActionsLineView = inflater.inflate(viewResourceId, null);
                linesParent.addView(newActionsLineView);

                for (int i = 0; i < listItem.Actions.size(); i++) {
                    final Action action = listItem.Actions.get(i);
                    // Action 0 goes to the first button and action 1 to the second; the loop never
                    // goes past index 1 because larger lists are skipped above.
                    int actionButtonId = i == 0 ? R.id.button_lmllineactions_action1 : R.id.button_lmllineactions_action2;
                    MaterialButton actionButton = newActionsLineView
                            .findViewById(actionButtonId);

                    ThemeColorizer.tintRaisedButton(actionButton);
                    actionButton.setText(action.name);

                    // Behaviors are matched without regard to case; a behavior matching none of
                    // the three leaves its button with no click listener.
                    if (action.behavior.equalsIgnoreCase("Submit")) {
                        actionButton.setOnClickListener(action.onClickListener);
                    }

                    if (action.behavior.equalsIgnoreCase("SubmitAfterConfirmation")) {
                        // Shows the action's confirmation texts; Cancel just closes the dialog,
                        // and only the positive button runs the action's dialog listener.
                        actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder mApplyDialog = new AlertDialog.Builder(
                                        v.getContext());
                                mApplyDialog.setTitle(action.confirmationHeader);
                                mApplyDialog.setMessage(action.confirmationMessage);
                                mApplyDialog.setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                dialog.cancel();
                                            }
                                        });

                                mApplyDialog.setPositiveButton(action.confirmationButtonName,
                                        action.onDialogInterfaceClickListener);

                                mApplyDialog.create().show();
                            }
                        });
                    }

                    // Also hides the action bar's Up arrow when the row is built; the cast
                    // requires the adapter's context to be a NavigationActivity.
                    if (action.behavior.equalsIgnoreCase("Ok")){
                        ((NavigationActivity)ListItemAdapter.this.getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        actionButton.setOnClickListener(action.onClickListener);
                    }
                }
            }

            return container;
        }
    }

    private class LinesViewBuilder implements IListItemViewBuilder {
        /**
         * Lays out any validation error row first, then either the claim-submitted message or the
         * item's ordinary lines.
         */
        @Override
        public FrameLayout buildView(ListItem listItem, int position, View recycledViewOfUnknownType,
                                     ViewGroup parent) {

            if (recycledViewOfUnknownType == null) {
                recycledViewOfUnknownType = inflater.inflate(layoutResource, parent, false);
            }

            FrameLayout container = (FrameLayout) recycledViewOfUnknownType;
            LinearLayout linesParent = container
                    .findViewById(R.id.linearlayout_lmllistitem_lines);
            List<View> recycledLineViews = new ArrayList<>();

            for (int i = 0; i < linesParent.getChildCount(); i++) {
                recycledLineViews.add(linesParent.getChildAt(i));
            }

            linesParent.removeAllViews();
            View validationErrorMessageLineView = buildValidationErrorView(listItem);

            if (validationErrorMessageLineView != null) {
                linesParent.addView(validationErrorMessageLineView);
            }

            // The submitted message shows a green eligibility icon and, centered below it, the
            // name of the item's second line, so such an item needs at least two lines.
            if("ClaimSubmittedMessage".equals(listItem.content)){
                ImageView productCategoryIconImageView = new ImageView(getContext());
                productCategoryIconImageView.setImageDrawable(getContext().getDrawable(R.drawable.producteligibilityinfo_eligible));
                productCategoryIconImageView.setColorFilter(getContext().getColor(R.color.primary_green));
                linesParent.addView(productCategoryIconImageView);

                TextView messageView = new TextView(getContext());
                messageView.setText(listItem.lines.get(1).name);
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                // Centers the text view horizontally inside the vertical lines container.
                tvParams.gravity = Gravity.CENTER_HORIZONTAL;

                messageView.setLayoutParams(tvParams);
                linesParent.addView(messageView);
            } else {
                addLines(listItem, linesParent, recycledLineViews);
            }

            return container;
        }
    }

    private class HtmlContentViewBuilder implements IListItemViewBuilder {
        /**
         * Puts the item's HTML into one wrapping line view; its list tags are rewritten by
         * HtmlLinks before Html.fromHtml parses the result.
         */
        @Override
        public FrameLayout buildView(ListItem listItem, int position, View recycledViewOfUnknownType,
                                     ViewGroup parent) {

            if (recycledViewOfUnknownType == null) {
                recycledViewOfUnknownType = inflater.inflate(layoutResource, parent, false);
            }

            FrameLayout container = (FrameLayout) recycledViewOfUnknownType;
            LinearLayout linesParent = container
                    .findViewById(R.id.linearlayout_lmllistitem_lines);
            List<View> recycledLineViews = new ArrayList<>();

            for (int i = 0; i < linesParent.getChildCount(); i++) {
                recycledLineViews.add(linesParent.getChildAt(i));
            }

            linesParent.removeAllViews();
            // FROM_HTML_MODE_COMPACT separates block elements with single newlines rather than
            // blank lines.
            Spanned html = Html.fromHtml(HtmlLinks.replaceListTags(listItem.htmlContent), Html.FROM_HTML_MODE_COMPACT);
            // true asks for the wrapping layout, so long HTML text is not cut to one line.
            View lineView = ListItemAdapter.this.recycleLineView(recycledLineViews, true);
            TextView nameTextView = lineView.findViewById(R.id.textview_lmlline_name);
            int nameTextViewWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;
            int nameTextViewHeight = RelativeLayout.LayoutParams.MATCH_PARENT;
            // Fresh params clear any LEFT_OF rule bindLine may have left on this recycled view,
            // letting the text take the full width.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(nameTextViewWidth, nameTextViewHeight);

            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            nameTextView.setLayoutParams(params);
            nameTextView.setText(html);

            TextView valueTextView = lineView.findViewById(R.id.textview_lmlline_value);
            ImageView valueImageView = lineView.findViewById(R.id.imageview_lmlline);
            ProgressBar progressBar = lineView.findViewById(R.id.progressbar_lmlline);

            valueTextView.setVisibility(View.GONE);
            valueImageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            linesParent.addView(lineView);

            return container;
        }
    }

    private class TextFieldInputViewBuilder implements IListItemViewBuilder {
        /**
         * Builds the error row, then the item's lines, then a newly inflated text field. Because
         * the field is new on each bind, watchers and listeners from earlier binds never pile up
         * on it.
         */
        @Override
        public FrameLayout buildView(ListItem listItem, int position, View recycledViewOfUnknownType,
                                     ViewGroup parent) {

            if (recycledViewOfUnknownType == null) {
                recycledViewOfUnknownType = inflater.inflate(layoutResource, parent, false);
            }

            FrameLayout container = (FrameLayout) recycledViewOfUnknownType;
            LinearLayout linesParent = container
                    .findViewById(R.id.linearlayout_lmllistitem_lines);
            List<View> recycledLineViews = new ArrayList<>();

            for (int i = 0; i < linesParent.getChildCount(); i++) {
                recycledLineViews.add(linesParent.getChildAt(i));
            }

            linesParent.removeAllViews();
            View validationErrorMessageLineView = buildValidationErrorView(listItem);

            if (validationErrorMessageLineView != null) {
                linesParent.addView(validationErrorMessageLineView);
            }
            addLines(listItem, linesParent, recycledLineViews);

            View textFieldLineView = inflater.inflate(R.layout.view_lmllinetextfield, null);
            TextInputLayout textInputLayout = textFieldLineView
                    .findViewById(R.id.textinputlayout_lmllinetextfield);
            // A required field gets the required indicator appended to its hint.
            String labelForTextField = listItem.input.required
                    ? listItem.input.textField.hint + getContext().getString(R.string.all_requiredfieldindicator)
                    : listItem.input.textField.hint;

            textInputLayout.setHint(labelForTextField);

            boolean isPasswordField = "MaskedUnmaskable".equals(listItem.input.textField.format);
            // Only MaskedUnmaskable gets the visibility toggle; MaskedPermanently is masked below
            // but has no toggle.
            textInputLayout.setPasswordVisibilityToggleEnabled(isPasswordField);

            TextInputEditText textFieldEditText = textFieldLineView
                    .findViewById(R.id.textinputedittext_lmllinetextfield);

            // The saved text is set before any watcher is attached, so it is neither reformatted
            // nor written back to the item during the bind.
            textFieldEditText.setText(listItem.input.getDisplayString());
            textFieldEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

            View.OnFocusChangeListener focusChangeListener = listItem.getOnFocusChangeListener();

            if (focusChangeListener != null) {
                // The tags let the shared focus listener find this field's section and row.
                textFieldEditText.setTag(R.id.keyAdapterSectionPosition, getSectionPosition());
                textFieldEditText.setTag(R.id.keyItemPositionWithinAdapter, position);
                textFieldEditText.setOnFocusChangeListener(focusChangeListener);
            }

            // Text fields are capped at maxLength only when it is positive; Integer fields are
            // capped at 11 characters; other formats get no length filter. setFilters replaces any
            // filters the layout defined.
            int maxLength = listItem.input.textField.maxLength;
            List<InputFilter> filters = new ArrayList<>();

            if ("Text".equals(listItem.input.textField.format)) {
                if (maxLength > 0){
                    filters.add(new InputFilter.LengthFilter(maxLength));
                }
            }

            if ("Integer".equals(listItem.input.textField.format)) {
                int integerInputMaxLength = 11;
                filters.add(new InputFilter.LengthFilter(integerInputMaxLength));
            }

            textFieldEditText.setFilters(filters.toArray(new InputFilter[filters.size()]));

            // Currency and Integer get a number keyboard; Text gets plain text, made multi-line
            // when maxLength exceeds 200; both masked formats get password input. For example,
            // Text with maxLength 500 gets TYPE_CLASS_TEXT, the multi-line flag and the
            // autocapitalization flags.
            int inputType = InputType.TYPE_CLASS_TEXT;

            if ("Currency".equals(listItem.input.textField.format) || "Integer".equals(listItem.input.textField.format)) {
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            } else if ("Text".equals(listItem.input.textField.format)) {
                if(200 < listItem.input.textField.maxLength) {
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                }
                // OR'd after the multi-line choice so the autocapitalization flags are added on
                // top of it.
                inputType = inputType | listItem.input.textField.getAutocapitalizationInputType();

            } else if ("MaskedUnmaskable".equals(listItem.input.textField.format) || "MaskedPermanently".equals(listItem.input.textField.format)) {
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }

            textFieldEditText.setInputType(inputType);

            List<TextWatcher> watchers = new ArrayList<>();
            TextFieldValueWatcher valueWatcher = new TextFieldValueWatcher(listItem);

            if ("Currency".equals(listItem.input.textField.format)){
                watchers.add(new CurrencyWatcher());
                // Lets digits, dot, comma and dollar sign through, so the text CurrencyWatcher
                // formats can be edited.
                textFieldEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,$"));
            } else if ("Integer".equals(listItem.input.textField.format)) {
                // The cast to int drops any fraction from the bounds the watcher clamps to.
                watchers.add(new IntegerRangeWatcher((int)listItem.input.textField.minValue, (int)listItem.input.textField.maxValue));
            }

            // The value watcher is attached last, so it sees the text after the formatting
            // watchers have rewritten it.
            watchers.add(valueWatcher);

            for (TextWatcher watcher : watchers){
                textFieldEditText.addTextChangedListener(watcher);
            }

            linesParent.addView(textFieldLineView);
            return container;
        }
    }

    private class AttributedLineViewBuilder implements IListItemViewBuilder {
        /**
         * Shows the first line's name as centered text with clickable links; the context must be a
         * ScreenActivity, which HtmlLinks receives.
         */
        @Override
        public FrameLayout buildView(ListItem listItem, int position, View recycledViewOfUnknownType,
            ViewGroup parent) {

            if (recycledViewOfUnknownType == null) {
                recycledViewOfUnknownType = inflater.inflate(layoutResource, parent, false);
            }

            FrameLayout container = (FrameLayout) recycledViewOfUnknownType;
            LinearLayout linesParent = container
                    .findViewById(R.id.linearlayout_lmllistitem_lines);
            List<View> recycledLineViews = new ArrayList<>();

            for (int i = 0; i < linesParent.getChildCount(); i++) {
                recycledLineViews.add(linesParent.getChildAt(i));
            }

            linesParent.removeAllViews();
            String firstLineName = ResourceQuery.getFirstLineName(listItem);
            CharSequence clickableLink = HtmlLinks.toClickableLinks(firstLineName, (ScreenActivity)(ListItemAdapter.this.getContext()));
            View lineView = ListItemAdapter.this.recycleLineView(recycledLineViews, true);
            TextView nameTextView = lineView.findViewById(R.id.textview_lmlline_name);

            int nameTextViewWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;
            int nameTextViewHeight = RelativeLayout.LayoutParams.MATCH_PARENT;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(nameTextViewWidth, nameTextViewHeight);

            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            nameTextView.setLayoutParams(params);
            nameTextView.setText(clickableLink);
            nameTextView.setGravity(Gravity.CENTER);
            // LinkMovementMethod is what lets taps on link spans in the TextView run.
            nameTextView.setMovementMethod(LinkMovementMethod.getInstance());

            TextView valueTextView = lineView.findViewById(R.id.textview_lmlline_value);
            ImageView valueImageView = lineView.findViewById(R.id.imageview_lmlline);
            ProgressBar progressBar = lineView.findViewById(R.id.progressbar_lmlline);

            valueTextView.setVisibility(View.GONE);
            valueImageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            linesParent.addView(lineView);

            return container;
        }
    }

    private class ChooserInputViewBuilder implements IListItemViewBuilder {
        /**
         * Shows each line with the required indicator appended when the input is required, then
         * writes the joined current choices as the value of the last line.
         */
        @Override
        public FrameLayout buildView(ListItem listItem, int position, View recycledViewOfUnknownType,
                                     ViewGroup parent) {

            if (recycledViewOfUnknownType == null) {
                recycledViewOfUnknownType = inflater.inflate(layoutResource, parent, false);
            }

            FrameLayout container = (FrameLayout) recycledViewOfUnknownType;
            LinearLayout linesParent = container
                    .findViewById(R.id.linearlayout_lmllistitem_lines);
            List<View> recycledLineViews = new ArrayList<>();

            for (int i = 0; i < linesParent.getChildCount(); i++) {
                recycledLineViews.add(linesParent.getChildAt(i));
            }

            linesParent.removeAllViews();
            View validationErrorMessageLineView = buildValidationErrorView(listItem);

            if (validationErrorMessageLineView != null) {
                linesParent.addView(validationErrorMessageLineView);
            }

            // Unlike addLines, this loop assumes lines is non-null.
            for (Line line : listItem.lines) {
                View lineView = ListItemAdapter.this.recycleLineView(recycledLineViews, line.getLineWrap());
                ListItemAdapter.this.bindLine(lineView, line, listItem.getFileSlot(), listItem.getIsClickable());

                if (listItem.input != null && listItem.input.required) {
                    TextView nameTextView = lineView.findViewById(R.id.textview_lmlline_name);

                    nameTextView.append(getContext().getString(R.string.all_requiredfieldindicator));
                }

                linesParent.addView(lineView);
            }

            // The list is joined with the localized separator after nulls are dropped; ["Dental",
            // null, "Vision"] becomes "Dental", the separator, then "Vision".
            List<String> inputDisplayStrings = listItem.input.getDisplayStrings();
            List<String> nonNullInputDisplayStrings = nonNullStrings(inputDisplayStrings);
            String inputDisplayString = TextUtils.join(
                    ListItemAdapter.super.getContext().getString(R.string.all_multichoiceseparator),
                    nonNullInputDisplayStrings);
            // The value goes onto the last child added, so the item needs at least one line for
            // this child to be a line view.
            View lastListItemLineView = linesParent.getChildAt(linesParent.getChildCount() - 1);

            ListItemAdapter.this.bindLineValue(lastListItemLineView, inputDisplayString);

            return container;
        }
    }

    private class ClaimAmountViewBuilder implements IListItemViewBuilder {
        /**
         * Handed to ChooserDialogFragment when the category picker opens.
         */
        private final ListItemAdapter adapter;

        /**
         * Short US date style, a month/day/two-digit-year pattern, used for both date hints.
         */
        private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);

        ClaimAmountViewBuilder(ListItemAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * One ClaimAmountViewBuilder serves every claim row, so each row's listeners pass that
         * row's claim input and views to updateTotalAmount and selectCategory.
         */
        private void updateTotalAmount(ClaimAmountByExpenseInput claimInput, TextView totalAmountView){
            totalAmountView.setText(claimInput.getTotalAmount());
        }

        private void selectCategory(ClaimAmountByExpenseInput claimInput, TextView categoryHintView, TextView totalAmountView,
                                    ChooserInputValue value) {
            // The choice is stored on the claim input, so it outlives this row's views and is
            // shown again when the row is rebuilt.
            claimInput.currentlySelectedValue = value;
            categoryHintView.setText(value.name);
            updateTotalAmount(claimInput, totalAmountView);
        }

        @Override
        public FrameLayout buildView(ListItem listItem, int position, View recycledViewOfUnknownType,
            ViewGroup parent) {
            // The row is rebuilt from scratch: old children are removed and a new claim line is
            // inflated each time, so listeners from an earlier bind do not remain.
            ClaimAmountByExpenseInput claimInput = listItem.input.claimAmountByExpenseInput;
            FrameLayout container;

            if (recycledViewOfUnknownType == null) {
                recycledViewOfUnknownType = inflater.inflate(R.layout.view_lmlnestedlistitem, parent, false);
            }
            container = (FrameLayout) recycledViewOfUnknownType;

            LinearLayout linesParent = container.findViewById(R.id.linearlayout_lmllistitem_lines);
            linesParent.removeAllViews();
            View lineView = inflater.inflate(R.layout.view_lmlclaimamountbyexpense, parent, false);

            ViewGroup startDateLayout = lineView.findViewById(R.id.layoutStartDate);
            TextView startDateErrorView = lineView.findViewById(R.id.errorStartDate);
            TextView startDateView = lineView.findViewById(R.id.textStartDate);
            TextView startDateHintView = lineView.findViewById(R.id.hintStartDate);

            ViewGroup endDateLayout = lineView.findViewById(R.id.layoutEndDate);
            TextView endDateErrorView = lineView.findViewById(R.id.errorEndDate);
            TextView endDateView = lineView.findViewById(R.id.textEndDate);
            TextView endDateHintView = lineView.findViewById(R.id.hintEndDate);

            ViewGroup categoryLayout = lineView.findViewById(R.id.layoutCategoryAndType);
            TextView categoryErrorView = lineView.findViewById(R.id.errorCategoryAndType);
            TextView categoryView = lineView.findViewById(R.id.textCategoryAndType);
            TextView categoryHintView = lineView.findViewById(R.id.hintCategoryAndType);

            ViewGroup amountLayout = lineView.findViewById(R.id.layoutAmount);
            TextView amountView = lineView.findViewById(R.id.textAmount);
            TextView totalAmountView = lineView.findViewById(R.id.hintAmount);

            TypedValue outValue = new TypedValue();
            // Resolves the theme's selectable background, which the three tappable rows use below.
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

            // set up validation error displays
            startDateErrorView.setVisibility(View.GONE);
            endDateErrorView.setVisibility(View.GONE);
            categoryErrorView.setVisibility(View.GONE);

            // For each field, a missing required value shows the generic not-specified message
            // first; otherwise a server error stored under that field's key is shown; otherwise
            // the error stays hidden. Nothing is shown unless the item asks for its errors to be
            // displayed.
            if(listItem.getShouldShowValidationErrorMessage()){
                if (!claimInput.isStartDateSelected() && claimInput.startDateRequired) {
                    startDateErrorView.setText(R.string.screen_validationnotspecified);
                    startDateErrorView.setVisibility(View.VISIBLE);
                } else if (!listItem.serverValidationErrors.containsKey("ClaimOptionDateOfService")) {
                    startDateErrorView.setVisibility(View.GONE);
                } else {
                    startDateErrorView.setText(listItem.serverValidationErrors.get("ClaimOptionDateOfService"));
                    startDateErrorView.setVisibility(View.VISIBLE);
                }

                if (!claimInput.isEndDateSelected() && claimInput.endDateRequired) {
                    endDateErrorView.setText(R.string.screen_validationnotspecified);
                    endDateErrorView.setVisibility(View.VISIBLE);
                } else if (!listItem.serverValidationErrors.containsKey("ClaimOptionEndDateOfService")) {
                    endDateErrorView.setVisibility(View.GONE);
                } else {
                    endDateErrorView.setText(listItem.serverValidationErrors.get("ClaimOptionEndDateOfService"));
                    endDateErrorView.setVisibility(View.VISIBLE);
                }

                if (claimInput.currentlySelectedValue == null && claimInput.categoryAndTypeRequired) {
                    categoryErrorView.setText(R.string.screen_validationnotspecified);
                    categoryErrorView.setVisibility(View.VISIBLE);
                } else if (!listItem.serverValidationErrors.containsKey("ClaimOptionCategoryAndType")) {
                    categoryErrorView.setVisibility(View.GONE);
                } else {
                    categoryErrorView.setText(listItem.serverValidationErrors.get("ClaimOptionCategoryAndType"));
                    categoryErrorView.setVisibility(View.VISIBLE);
                }
            }

            // set up start date
            startDateView.setText(claimInput.startDateName);
            if(claimInput.startDateRequired){
                startDateView.append(getContext().getString(R.string.all_requiredfieldindicator));
            }
            // Shows the chosen date in the short format, or the default text until a date is
            // picked.
            startDateHintView.setText(claimInput.isStartDateSelected()
                            ? dateFormat.format(claimInput.getStartDate().getTimeInMillis())
                            : claimInput.startDateDefaultDisplayString);
            // The picker opens at the stored start date, so getStartDate must return a Calendar
            // even before a date is chosen. Calendar and DatePickerDialog both count months from
            // 0, so the month passes through unchanged.
            startDateLayout.setOnClickListener(view -> {
                DatePickerDialog datePicker = new DatePickerDialog(
                        getContext(),
                        (pickerView, year, month, dayOfMonth) -> {
                            Calendar selectedDate = Calendar.getInstance();
                            // set keeps the time of day from getInstance, so only the date fields
                            // come from the picker.
                            selectedDate.set(year, month, dayOfMonth);

                            claimInput.setStartDate(selectedDate);
                            startDateHintView.setText(dateFormat.format(selectedDate.getTimeInMillis()));
                            // The total is recomputed after every date change, using the row's own
                            // claim input and total view.
                            updateTotalAmount(claimInput, totalAmountView);
                        },
                        claimInput.getStartDate().get(Calendar.YEAR),
                        claimInput.getStartDate().get(Calendar.MONTH),
                        claimInput.getStartDate().get(Calendar.DAY_OF_MONTH));
                datePicker.show();
            });
            // set background as ripple
            startDateLayout.setBackgroundResource(outValue.resourceId);

            // set up end date
            endDateView.setText(claimInput.endDateName);
            if(claimInput.endDateRequired){
                endDateView.append(getContext().getString(R.string.all_requiredfieldindicator));
            }
            endDateHintView.setText(claimInput.isEndDateSelected()
                    ? dateFormat.format(claimInput.getEndDate().getTimeInMillis())
                    : claimInput.endDateDefaultDisplayString);
            // Mirrors the start date setup for the end date, including the zero-based month and
            // the total update.
            endDateLayout.setOnClickListener(view -> {
                DatePickerDialog datePicker = new DatePickerDialog(
                        getContext(),
                        (pickerView, year, month, dayOfMonth) -> {
                            Calendar selectedDate = Calendar.getInstance();
                            selectedDate.set(year, month, dayOfMonth);

                            claimInput.setEndDate(selectedDate);
                            endDateHintView.setText(dateFormat.format(selectedDate.getTimeInMillis()));
                            updateTotalAmount(claimInput, totalAmountView);
                        },
                        claimInput.getEndDate().get(Calendar.YEAR),
                        claimInput.getEndDate().get(Calendar.MONTH),
                        claimInput.getEndDate().get(Calendar.DAY_OF_MONTH));
                datePicker.show();
            });
            // set background as ripple
            endDateLayout.setBackgroundResource(outValue.resourceId);

            // set up category and type
            categoryView.setText(claimInput.categoryAndTypeName);
            if(claimInput.categoryAndTypeRequired){
                categoryView.append(getContext().getString(R.string.all_requiredfieldindicator));
            }
            // Walks categories and then their types; the last type flagged selected under a
            // selected category replaces currentlySelectedValue on every bind.
            for (ChooserInputValue categoryValue : claimInput.categoryAndTypeInput.valueSet.values) {
                if (categoryValue.selected) {
                    for (ChooserInputValue typeValue : categoryValue.valueSet.values) {
                        if (typeValue.selected) {
                            claimInput.currentlySelectedValue = typeValue;
                            updateTotalAmount(claimInput, totalAmountView);
                        }
                    }
                }
            }

            categoryHintView.setText(claimInput.currentlySelectedValue != null
                            ? claimInput.currentlySelectedValue.name
                            : claimInput.categoryAndTypeDefaultDisplayString);
            categoryLayout.setOnClickListener(view -> {
                ChooserDialogFragment categorySelector = new ChooserDialogFragment();
                // The dialog gets no title argument, the category value set and the adapter; the
                // chosen value comes back through selectCategory for this row.
                categorySelector.configure(null,
                        claimInput.categoryAndTypeInput.valueSet,
                        adapter,
                        value -> selectCategory(claimInput, categoryHintView, totalAmountView, value));
                ((ScreenActivity)getContext()).showDialogFragment(categorySelector);
            });
            // set background as ripple
            categoryLayout.setBackgroundResource(outValue.resourceId);

            // set up amount
            amountView.setText(claimInput.amountInput.hint);
            // The total appears only once both dates and a category are set; until then the
            // default text is shown and the row has an empty click handler with a ripple.
            if (claimInput.isStartDateSelected() && claimInput.isEndDateSelected() && claimInput.currentlySelectedValue != null) {
                updateTotalAmount(claimInput, totalAmountView);
            } else {
                totalAmountView.setText(claimInput.amountInput.defaultValue);
                amountLayout.setOnClickListener(view -> {});
                // set background as ripple
                amountLayout.setBackgroundResource(outValue.resourceId);
            }

            linesParent.addView(lineView);

            return container;
        }
    }

    /**
     * Formats typed digits as US dollars in cents. Typing 1 gives "$0.01"; then typing 2 gives
     * "$0.012", whose digits 0012 make 12 cents, "$0.12". A total of zero or no digits clears the
     * field.
     */
    private class CurrencyWatcher implements TextWatcher {
        /**
         * The flag stops the recursive afterTextChanged that s.replace and s.clear trigger from
         * formatting again.
         */
        boolean updating = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s){
            if (!updating) {
                updating = true;
                // Every non-digit, including the dollar sign and commas from the previous format,
                // is removed before parsing.
                String cleanString = s.toString().replaceAll("\\D", "");

                double parsed = 0.0;

                try {
                    // An empty digit string makes parseDouble throw, and the catch clears the
                    // field.
                    parsed = Double.parseDouble(cleanString)/100;
                    if (0d < parsed) {
                        String formatted = NumberFormat.getCurrencyInstance(Locale.US).format(parsed);
                        s.replace(0, s.length(), formatted);
                    } else {
                        s.clear();
                    }
                } catch (NumberFormatException e) {
                    s.clear();
                }
                updating = false;
            }
        }
    }

    /**
     * Keeps an Integer field within the given bounds and shows it with US digit grouping.
     */
    private class IntegerRangeWatcher implements TextWatcher {
        int minValue = 0;
        int maxValue = 0;
        boolean updating = false;

        IntegerRangeWatcher(int minValue, int maxValue){
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s){
            if (!updating) {
                int parsed = 0;
                updating = true;
                // Stripping non-digits also removes a minus sign, so negative numbers cannot be
                // entered. Too many digits for an int makes parseInt throw, and the field is
                // cleared.
                String cleanString = s.toString().replaceAll("\\D", "");

                try {
                    parsed = Integer.parseInt(cleanString);

                    // Out-of-range values are clamped, not rejected. With a range of 1 to 100,
                    // typing "250" becomes "100" and typing "0" becomes "1". A value with fewer
                    // digits than the minimum is left as typed, since more digits may follow: with
                    // a range of 10 to 99, typing "5" stays "5" on the way to "50".
                    if (parsed < minValue && cleanString.length() >= String.valueOf(minValue).length()) {
                        parsed = minValue;
                    } else if (parsed > maxValue) {
                        parsed = maxValue;
                    }
                    // US grouping turns 12345 into "12,345"; the commas are stripped again on the
                    // next edit.
                    String formatted = NumberFormat.getIntegerInstance(Locale.US).format(parsed);
                    s.replace(0, s.length(), formatted);
                } catch (NumberFormatException e) {
                    s.clear();
                }
                updating = false;
            }
        }
    }

    /**
     * Copies every text change, formatted text included, into the item's text field value, so the
     * item holds what the field shows.
     */
    private class TextFieldValueWatcher implements TextWatcher {
        private ListItem item;

        TextFieldValueWatcher(ListItem item) {
            this.item = item;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            String value = s.toString();

            // Runs after the formatting watchers, so a currency field stores text such as "$0.12"
            // rather than the raw digits.
            this.item.input.textField.setValue(value);
        }
    }

}
