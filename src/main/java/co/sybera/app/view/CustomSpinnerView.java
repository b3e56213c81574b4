/*
 * Builds a vertical pair of a label and an AppCompatSpinner in code, without inflating a layout.
 * setArray splits the array into the label text and the list of choices, keeps that list in items
 * and gives it to a new SpinnerRowAdapter. The selection callback, setSelection and
 * getSelectedItem all index that same items list by spinner position, so items and the adapter's
 * data must stay in step.
 */
package co.sybera.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;

import app.lock.ui.SpinnerRowAdapter;
import co.sybera.app.R;

import java.util.ArrayList;

/**
 * Labelled drop-down. The array given to setArray holds the title at index 0, shown as the label,
 * and the choices after it, so choice i of the spinner is entry i + 1 of the array.
 */
public class CustomSpinnerView extends LinearLayout {

    public TextViewRegular label;
    public AppCompatSpinner spinner;
    /**
     * Starts empty so setSelection and getSelectedItem have a list to check before setArray runs.
     * setArray replaces it with a fresh copy rather than filling it.
     */
    public ArrayList<String> items = new ArrayList<>();

    public SpinnerOnClickListener listener;

    public interface SpinnerOnClickListener {
        void onItemSelected(int position, String value);
    }

    public CustomSpinnerView(Context context) {
        this(context, null);
    }

    public CustomSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        label = new TextViewRegular(context, null);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        spinner = new AppCompatSpinner(context);
        addView(spinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onItemSelected(position, items.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void setArray(ArrayList<String> array) {
        label.setText(array.isEmpty() ? "" : array.get(0));
        // Math.min covers an empty array: subList(0, 0) gives no choices, where a start of 1 past
        // the end would throw. Example: ["City", "A", "B"] makes items ["A", "B"].
        items = new ArrayList<>(array.subList(Math.min(1, array.size()), array.size()));
        spinner.setAdapter(new SpinnerRowAdapter(getContext(), R.layout.spinner_row_view, items));
    }

    public void setListener(SpinnerOnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Selects choice index (entry index + 1 of the array). An index outside the choices is
     * ignored.
     */
    public void setSelection(int index) {
        if (index >= 0 && index < items.size()) {
            spinner.setSelection(index);
        }
    }

    /** The chosen entry, or null while there are no choices. */
    public String getSelectedItem() {
        int position = spinner.getSelectedItemPosition();
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }
}
