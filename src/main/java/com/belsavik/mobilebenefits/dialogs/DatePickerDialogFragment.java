/*
 * Shows a date picker for one input that implements IListItemInputDatePicker and stores the chosen
 * date back into that input. newInstance packs the input and a flag into the arguments.
 * onCreateDialog reads them and starts from the input's date, or today if it has none. It wraps
 * the platform DatePickerDialog so each wheel change also counts as user activity on the host.
 * When a date is set, the listener notifies whichever caller the flag selects, if that caller
 * implements DateSetCallback: the fragment just below this dialog in the fragment manager, or the
 * host activity.
 */
package com.belsavik.mobilebenefits.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.DatePickerInput;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.IListItemInputDatePicker;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.SimpleDate;

import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class DatePickerDialogFragment extends DialogFragment
{

    public interface DateSetCallback
    {
        void onDateSet();
    }

    private class DateSetListener implements DatePickerDialog.OnDateSetListener
    {
        private IListItemInputDatePicker picker;

        DateSetListener(IListItemInputDatePicker picker)
        {
            this.picker = picker;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            // The year, month and day come straight from DatePicker, whose month is zero-based.
            // SimpleDate.create receives them unchanged.
            SimpleDate createdDate = SimpleDate.create(year, month, day);
            picker.setSimpleDate(createdDate);

            if (getArguments().getBoolean("IsCalledFromFragment"))
            {
                // The second-to-last fragment is taken as the one that opened this dialog, which
                // relies on this dialog having been added last. With three fragments, size 3 gives
                // index 1, the one just before this dialog.
                List fragmentList = getFragmentManager().getFragments();

                int callerIndex = fragmentList.size() - 2;
                // Fewer than two fragments means there is no caller to notify, so the date is
                // stored without any callback.
                if (callerIndex < 0)
                {
                    return;
                }

                if (!(fragmentList.get(callerIndex) instanceof DatePickerDialogFragment.DateSetCallback))
                {
                    return;
                }

                DatePickerDialogFragment.DateSetCallback dateSetCallback = (DatePickerDialogFragment.DateSetCallback) fragmentList.get(callerIndex);
                dateSetCallback.onDateSet();
            }
            else
            {
                // Without the flag, the host activity is the caller. A host that does not
                // implement DateSetCallback still gets the date stored on the picker but no
                // notice.
                if (!(getActivity() instanceof DatePickerDialogFragment.DateSetCallback))
                {
                    return;
                }
                DatePickerDialogFragment.DateSetCallback dateSetCallback = (DatePickerDialogFragment.DateSetCallback) getActivity();
                dateSetCallback.onDateSet();
            }
        }
    }

    private class CalendarDatePickerDialog extends DatePickerDialog
    {
        DatePicker.OnDateChangedListener dateChangedListener;

        CalendarDatePickerDialog(OnDateSetListener callBack, SimpleDate simpleDate, DatePicker.OnDateChangedListener onDateChangedListener)
        {
            super(Objects.requireNonNull(getActivity()), callBack, simpleDate.getCalendar().get(Calendar.YEAR), simpleDate.getCalendar().get(Calendar.MONTH), simpleDate.getCalendar().get(Calendar.DAY_OF_MONTH));

            this.dateChangedListener = onDateChangedListener;
        }

        @Override
        public void onDateChanged(DatePicker view, int year, int month, int day)
        {
            // The base behaviour runs first. The extra listener runs after it and may be null.
            super.onDateChanged(view, year, month, day);

            if (dateChangedListener != null)
            {
                dateChangedListener.onDateChanged(view, year, month, day);
            }
        }
    }

    private class DateChangedListener implements DatePicker.OnDateChangedListener
    {
        @Override
        public void onDateChanged(DatePicker datePicker, int year, int month, int day)
        {
            // Each date change counts as user activity for the host. The call is skipped once the
            // fragment is no longer attached.
            if (getActivity() != null)
            {
                getActivity().onUserInteraction();
            }
        }
    }

    public DatePickerDialogFragment()
    {
    }

    public static DatePickerDialogFragment newInstance(IListItemInputDatePicker picker, boolean isCalledFromFragment)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable("IListItemInputDatePicker", picker);
        bundle.putBoolean("IsCalledFromFragment", isCalledFromFragment);
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    // Dialog for date entry
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A missing argument falls back to a fresh DatePickerInput, so the dialog still opens, but
        // the chosen date is stored on that new object.
        IListItemInputDatePicker picker = (IListItemInputDatePicker) getArguments().getSerializable("IListItemInputDatePicker");

        if (picker == null)
        {
            picker = new DatePickerInput();
        }

        DateSetListener callBack = new DateSetListener(picker);

        DateChangedListener dateChangedListener = new DateChangedListener();

        SimpleDate initialDate;

        if (picker.getSimpleDate() != null)
        {
            initialDate = picker.getSimpleDate();
        }
        else
        {
            initialDate = SimpleDate.today();
        }

        return new CalendarDatePickerDialog(callBack, initialDate, dateChangedListener);
    }
}
