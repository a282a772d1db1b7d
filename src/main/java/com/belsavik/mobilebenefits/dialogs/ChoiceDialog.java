/*
 * Shows a titled list of labelled options and runs the listener of whichever option is tapped. A
 * caller calls configure before showing the dialog. onCreate closes a rebuilt dialog that has lost
 * its choices, and onCreateDialog turns the choice list into row labels and a single click
 * handler.
 */
package com.belsavik.mobilebenefits.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class ChoiceDialog extends DialogFragment {
    private String title;
    private ArrayList<Choice> choices;
    private boolean showCancel;

    public static class Choice {
        private String label;
        private DialogInterface.OnClickListener listener;

        public Choice(String label, DialogInterface.OnClickListener listener) {
            this.label = label;
            this.listener = listener;
        }

        DialogInterface.OnClickListener getListener() {
            return listener;
        }

        String getLabel() {
            return label;
        }
    }

    /**
     * Stores the given list object as it is, without copying it. When showCancel is set,
     * onCreateDialog appends the Cancel entry to that same list.
     */
    public void configure(String title, ArrayList<Choice> choices, boolean showCancel) {
        this.title = title;
        this.choices = choices;
        this.showCancel = showCancel;
    }

    /**
     * The choices' listeners belong to the screen that configured this dialog and cannot be kept, so
     * a dialog the system rebuilds without them closes instead of showing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(choices == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The Cancel entry goes after the caller's choices. Its listener does nothing, because
        // tapping any list item already closes the dialog.
        if(showCancel) {
            String cancelText = getActivity().getString(android.R.string.cancel);
            choices.add(new Choice(cancelText, (dialog, which) -> {
                // Do nothing
            }));
        }

        // Labels are copied in list order, so the position the builder reports for a tap is also
        // the index into choices. For example, with three choices plus Cancel, tapping the last
        // row gives which = 3 and runs Cancel's listener.
        String[] choiceLabels = new String[choices.size()];
        for(int i = 0; i < choices.size(); ++i) {
            choiceLabels[i] = choices.get(i).getLabel();
        }

        return new AlertDialog.Builder(getActivity())
                .setItems(choiceLabels, (dialog, which) -> {
                    choices.get(which).getListener().onClick(dialog, which);
                })
                .setTitle(title)
                .create();
    }
}
