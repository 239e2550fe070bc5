package com.dalvavik.imood.ui.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.dalvavik.imood.R;

/**
 * A simple dialog containing an {@link android.widget.NumberPicker}.
 */
public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private final NumberPicker mNumberPicker;
    private final OnNumberSetListener mCallBack;
    private boolean mTitleNeedsUpdate = true;

    /**
     * The listener interface for receiving number picked events. The class
     * that is interested in processing a number picked event implements this
     * interface, and the object created with that class is passed to the
     * {@link NumberPickerDialog} constructor. When the positive button is
     * clicked, that object's appropriate method is invoked.
     * 
     */
    public interface OnNumberSetListener {

        /**
         * On number set.
         * 
         * @param number the selected number
         */
        void onNumberSet(int number);
    }

    /**
     * Instantiates a new number picker dialog.
     * 
     * @param context a context
     * @param callBack a callback called on success
     * @param minValue current minimum value
     * @param maxValue current maximum value
     * @param value current value
     */
    public NumberPickerDialog(Context context, OnNumberSetListener callBack, int minValue, int maxValue, int value) {
        // A theme of 0 makes AlertDialog resolve its default alert dialog theme from the context.
        this(context, 0, callBack, minValue, maxValue, value);
    }

    /**
     * Instantiates a new number picker dialog.
     * 
     * @param context a context
     * @param theme a theme
     * @param callBack a callback called on success
     * @param minValue current minimum value
     * @param maxValue current maximum value
     * @param value current value
     */
    public NumberPickerDialog(Context context, int theme, OnNumberSetListener callBack, int minValue, int maxValue, int value) {
        super(context, theme);
        setTitle(R.string.reminder_quantity);
        mCallBack = callBack;
        // The dialog's own context carries the resolved theme, so the texts and the inflated
        // layout use that theme rather than the caller's.
        Context ctx = getContext();
        // Both buttons report to onClick, which acts only on the positive one; either button still
        // dismisses the dialog.
        setButton(DialogInterface.BUTTON_POSITIVE, ctx.getText(R.string.set), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getText(R.string.cancel), this);
        setIcon(0);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.number_picker_dialog, null);
        setView(view);
        mNumberPicker = (NumberPicker) view.findViewById(R.id.number_picker);
        // Set the range before the value: NumberPicker clamps the value to the current range, and
        // it throws if either bound is negative. Setting the value last keeps it from being
        // clamped against the old range.
        mNumberPicker.setMinValue(minValue);
        mNumberPicker.setMaxValue(maxValue);
        mNumberPicker.setValue(value);
    }

    /**
     * Handle the dialog's positive button click.
     * 
     * @param dialog The dialog being clicked.
     * @param which Which button was clicked.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE) {
            tryNotifyNumberSet();
        }
    }

    /**
     * Updates the dialog values.
     * 
     * @param minValue current minimum value
     * @param maxValue current maximum value
     * @param value current value
     */
    public void updateDialog(int minValue, int maxValue, int value) {
        // Same order as in the constructor; a narrowed range clamps the current value.
        mNumberPicker.setMinValue(minValue);
        mNumberPicker.setMaxValue(maxValue);
        mNumberPicker.setValue(value);
    }
    /**
     * Notifies the caller of the dialog about the selected value.
     */
    private void tryNotifyNumberSet() {
        // With no callback, the positive button only closes the dialog.
        if (mCallBack != null) {
            // Clearing focus commits a value still being typed into the picker before it is read.
            mNumberPicker.clearFocus();
            mCallBack.onNumberSet(mNumberPicker.getValue());
        }
    }
}
