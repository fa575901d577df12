/*
 * Shows a date picker dialog seeded with a stored year, month and day. OK broadcasts the chosen
 * date as a day.month.year string and then closes, while Cancel only closes. onCreateView wires
 * both buttons, inflates the picker into the base dialog's content area, tints its dividers
 * through setDividerColor and only then seeds it from the fields.
 */
package ru.dordevia.bytrain.v2.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

import ru.dordevia.bytrain.v2.R;

public class DatePickerDialogFragment extends BaseDialogFragment {

    public static final String TAG = DatePickerDialogFragment.class.getName();
    /**
     * These are the initial values passed to DatePicker.init, with the month zero-based as the
     * picker expects; the no-argument constructor leaves all three at 0.
     */
    private int year;
    private int month;
    private int day;
    private DatePicker date;
    private Button cancelBtn;
    private Button okBtn;

    public DatePickerDialogFragment() {
    }

    public DatePickerDialogFragment(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    protected int getTitleId() {
        return R.string.birth_date_title;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, viewGroup, savedInstanceState);
        cancelBtn = (Button) view.findViewById(R.id.left_button);
        okBtn = (Button) view.findViewById(R.id.right_button);

        okBtn.setText(R.string.ok);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int year = date.getYear();
                // The picker's month is zero-based, so 1 is added. For example, 5 March 2000 gives
                // 5, 3 and 2000 and the extra "5.3.2000", with no zero padding.
                int month = date.getMonth() + 1;
                int day = date.getDayOfMonth();

                context.sendBroadcast(new Intent(
                        "ru.dordevia.byTrain.v2.action.birth.date.chosen")
                        .putExtra(
                                "ru.dordevia.byTrain.v2.extra.birth.date",
                                day + "." + month + "." + year));

                dismiss();
            }
        });

        cancelBtn.setText(R.string.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // inflate with a non-null root attaches the layout to contentContainer and returns that
        // container, so the picker is found by searching it. The OK listener reads date only on
        // click, which comes after this assignment.
        date = (DatePicker)inflater.inflate(R.layout.date_piker, contentContainer).findViewById(R.id.birth_date_piker);
        setDividerColor(date, context.getResources().getColor(R.color.transparent_green));
        date.init(year, month, day, null);

        return view;
    }

    // Recolors the selection divider of each NumberPicker inside the DatePicker via reflection
    private void setDividerColor(DatePicker datePicker, int color) {

        try {
            // This assumes the picker's first child holds, as its own first child, the row of
            // spinner NumberPickers. A different layout makes the casts throw, and the catch below
            // then leaves the default dividers.
            LinearLayout mSpinners = (LinearLayout) ((LinearLayout) datePicker.getChildAt(0)).getChildAt(0);

            Field[] pickerFields = NumberPicker.class.getDeclaredFields();
            for (Field pf : pickerFields) {
                if (pf.getName().equals("mSelectionDivider")) {
                    pf.setAccessible(true);
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    for (int i = 0; i < mSpinners.getChildCount(); i++)
                        pf.set((NumberPicker) mSpinners.getChildAt(i), colorDrawable);
                    // The method stops after the matching field; if no field has that name, the
                    // loop ends and nothing changes.
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
