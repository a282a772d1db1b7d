/*
 * Shows a server-described list of choices in an AlertDialog and writes the user's pick back into
 * a ChooserInputValueSet. configure must be called before the fragment is shown. onCreate closes
 * an instance that has no value set, and onCreateDialog picks a single-choice or multi-choice
 * dialog from the set's style string. A single pick marks one value as selected. When that value
 * carries its own nested set, it opens a new chooser with the same title, adapter and callback, so
 * the chain goes on until a value with no nested set is picked. A final pick, or OK in the
 * multi-choice dialog, refreshes the shared adapter so the list showing the set redraws.
 */
package com.belsavik.mobilebenefits.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.BaseAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ChooserInputValue;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ChooserInputValueSet;

import java.util.Objects;

public class ChooserDialogFragment extends DialogFragment
{
    private String title;
    private ChooserInputValueSet valueSet;
    /**
     * Optional. It stays null when the three-argument configure is used, and SingleChoiceListener
     * then skips the notification.
     */
    private ChooserCallback callback;
    /**
     * Notified after a final single pick or a multi-choice OK so the owning list redraws the
     * changed set. It is handed unchanged to every nested chooser.
     */
    private BaseAdapter adapter;

    public interface ChooserCallback
    {
        void onValueSelected(ChooserInputValue value);
    }

    /**
     * Leaves callback as it was, which is null on a new instance. One of the configure methods
     * must run before the fragment is created, because onCreate dismisses it while valueSet is
     * still null.
     */
    public void configure(String title, ChooserInputValueSet valueSet, BaseAdapter adapter)
    {
        this.title = title;
        this.valueSet = valueSet;
        this.adapter = adapter;
    }

    public void configure(String title, ChooserInputValueSet valueSet, BaseAdapter adapter, ChooserCallback callback)
    {
        this.title = title;
        this.valueSet = valueSet;
        this.adapter = adapter;
        this.callback = callback;
    }

    /**
     * The value set, adapter and callback belong to the screen that configured this dialog and
     * cannot be kept, so a dialog the system rebuilds without them closes instead of showing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (valueSet == null)
        {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The style string must match exactly. Any other value makes this return null instead of a
        // dialog.
        switch (valueSet.style)
        {
            case "SingleChoice":

                return createSingleChoiceDialog();

            case "MultiChoice":

                return createMultiChoiceDialog();

            default:

                return null;
        }
    }

    private AlertDialog createSingleChoiceDialog()
    {
        // The host is cast to ScreenActivity, so this dialog must be shown from one. The index
        // from getValue marks the row that starts out checked.
        SingleChoiceListener singleChoiceListener = new SingleChoiceListener((ScreenActivity) getActivity(), valueSet, title);

        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));

        builder.setTitle(title);
        // There are no buttons and the dialog is not cancelable, so a row tap, which dismisses it,
        // is the way it closes.
        builder.setCancelable(false);
        builder.setSingleChoiceItems(valueSet.getValueNames(), valueSet.getValue(), singleChoiceListener);

        return builder.create();
    }

    private AlertDialog createMultiChoiceDialog()
    {
        // The listener keeps the array returned by getCheckedItems and writes each toggle into it.
        // The OK listener reads that same array back through the listener.
        MultiChoiceListener multiChoiceListener = new MultiChoiceListener(valueSet.getCheckedItems());
        MultiChoiceConfirmListener confirmListener = new MultiChoiceConfirmListener((ScreenActivity) getActivity(), valueSet, multiChoiceListener);
        // Cancel does not call setCheckedItems or refresh the adapter.
        DialogInterface.OnClickListener cancelListener = (dialog, which) -> dialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));

        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, confirmListener);
        builder.setNegativeButton(android.R.string.cancel, cancelListener);
        builder.setMultiChoiceItems(valueSet.getValueNames(), valueSet.getCheckedItems(), multiChoiceListener);

        return builder.create();
    }

    private class SingleChoiceListener implements DialogInterface.OnClickListener
    {
        private ScreenActivity activity;
        private ChooserInputValueSet valueSet;
        private String title;

        SingleChoiceListener(ScreenActivity activity, ChooserInputValueSet valueSet, String title)
        {
            this.activity = activity;
            this.valueSet = valueSet;
            this.title = title;
        }

        @Override
        public void onClick(DialogInterface dialog, int i)
        {
            // The tapped dialog closes first, before any nested chooser for the picked value is
            // opened.
            dialog.dismiss();

            activity.onUserInteraction();

            // setSelectedValue records the index. The loop below also clears every value's
            // selected flag before setting the tapped one, so exactly one value in this set is
            // marked. For example, tapping row 2 of four values leaves only values.get(2).selected
            // true.
            valueSet.setSelectedValue(i);

            for( ChooserInputValue value : valueSet.values )
            {
                value.selected = false;
            }

            valueSet.values.get(i).selected = true;

            // A value with its own set means the pick is not final yet. A new chooser opens for
            // that set, and the callback and the adapter refresh wait for a pick there.
            ChooserInputValueSet nestedValueSet = valueSet.values.get(i).valueSet;

            if( nestedValueSet != null )
            {
                ChooserDialogFragment nestedDialogFragment = new ChooserDialogFragment();
                nestedDialogFragment.configure(title, nestedValueSet, adapter, callback);
                activity.showDialogFragment(nestedDialogFragment);
            }
            else
            {
                if( callback != null )
                {
                    callback.onValueSelected(valueSet.values.get(i));
                }

                adapter.notifyDataSetChanged();
            }
        }
    }

    private class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener
    {
        private boolean[] checkedItems;

        MultiChoiceListener(boolean[] checkedItems)
        {
            this.checkedItems = checkedItems;
        }

        boolean[] getCheckedItems()
        {
            return checkedItems;
        }

        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked)
        {
            // When getCheckedItems gave null, toggles are dropped and OK passes null to
            // setCheckedItems.
            if (checkedItems != null)
            {
                checkedItems[which] = isChecked;
            }
        }
    }

    private class MultiChoiceConfirmListener implements DialogInterface.OnClickListener
    {
        private ScreenActivity activity;
        private ChooserInputValueSet valueSet;
        private MultiChoiceListener checkedListener;

        MultiChoiceConfirmListener(ScreenActivity activity, ChooserInputValueSet valueSet,
                                   MultiChoiceListener checkedListener)
        {
            this.activity = activity;
            this.valueSet = valueSet;
            this.checkedListener = checkedListener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();

            activity.onUserInteraction();

            // Reads the toggles collected while the dialog was open, for example {true, false,
            // true} after ticking the first and third rows. It stores them in the set before the
            // list is refreshed.
            boolean[] values = checkedListener.getCheckedItems();

            valueSet.setCheckedItems(values);

            adapter.notifyDataSetChanged();
        }
    }
}
