/*
 * A labelled date field that opens a DatePickerDialog on tap, checks the picked day and shows it
 * as text. A click runs showDatePicker, which seeds the dialog from the text now shown. The
 * dialog's callback checks the pick against validListener or the max/min flags and, if it passes,
 * hands it to setDate(Date). That method alone stores the Calendar, rewrites the text, clears the
 * error and tells both the inherited inputListener and the OnDateSelected listener. getValue and
 * getDateString return the shown text, not the stored date.
 */
package co.sybera.app.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppUtils;
import co.sybera.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CustomDateInputWithLabel extends HInputView {

    public TextView errorLabel;
    public TextView label;
    public TextView dateText;
    /**
     * Last accepted date; null until setDate(Date) first gets a non-null value, then the same
     * Calendar is reused.
     */
    public Calendar date;
    /**
     * Used both as the text view's hint and as the label text once a date or text is set.
     */
    public String hint;

    public Calendar today;

    /**
     * Shown by setDate(String) when it is given an empty or blank string; starts as "".
     */
    public String title;

    public OnDateSelected listener;
    public DatePickerDialog datePickerDialog;

    public OnCustomLabelValidListener validListener;

    /**
     * The picker callback checks max first, so when both flags are true only the max rule applies;
     * both are ignored while validListener is set.
     */
    public boolean maxDateEnabled = false;
    public boolean minDateEnabled = false;

    /**
     * The same pattern formats the shown date and parses it back in showDatePicker, so the two
     * stay in step; month names follow the device's default locale.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

    public interface OnDateSelected {
        void onSelected(Date date);
    }

    public interface OnCustomLabelValidListener {
        /**
         * When set, its answer alone decides whether a pick is kept, and the built-in max/min
         * checks and their toasts are skipped.
         */
        boolean isValid(Date date);
    }

    public CustomDateInputWithLabel(Context context) {
        this(context, null);
    }

    public CustomDateInputWithLabel(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater mInflater = LayoutInflater.from(context);
        // Attached to this view, so the layout's children become its children and the findViewById
        // calls below find them.
        mInflater.inflate(R.layout.core_date_input, this, true);

        errorLabel = findViewById(R.id.dateinput_label_error);
        label = findViewById(R.id.dateinput_label);

        dateText = findViewById(R.id.coreview_dateinput_textview);
        dateText.setHint(getResources().getString(R.string.date_hint));
        dateText.setTextColor(getResources().getColor(R.color.default_text));

        // An empty message takes the GONE branch, so the error label starts hidden.
        setError("");

        title="";

        // In the layout editor no click handler is set, so no dialog can open there.
        if (!isInEditMode()) {
            label.setVisibility(View.VISIBLE);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker();
                }
            });
        }
    }

    public void setIsMaxDateEnable(boolean is) {
        maxDateEnabled = is;
    }

    public void setIsMinDateEnable(boolean is) {
        minDateEnabled = is;
    }

    public final void showDatePicker() {

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                try {

                    // getInstance holds the current time of day and set changes only year, month
                    // and day, so a pick of today sits a moment before the `today` read below and
                    // fails the min rule whenever any millisecond passes between the two reads.
                    Calendar picked = Calendar.getInstance();

                    picked.set(year, monthOfYear, dayOfMonth);

                    boolean success = true;
                    // Today is taken again on every pick, after the picked date, so today itself
                    // passes the max rule on a later pick as well.
                    today = Calendar.getInstance();
                    today.setTime(new Date());

                    if (validListener != null) {
                        success = validListener.isValid(picked.getTime());
                    } else {
                        if (maxDateEnabled) {
                            if (picked.getTime().after(today.getTime())) {
                                Toast.makeText(getContext(), "Tanggal harus lebih kecil dari hari ini!",
                                        Toast.LENGTH_SHORT).show();
                                success = false;
                            }
                        } else if (minDateEnabled) {
                            if (picked.getTime().before(today.getTime())) {
                                Toast.makeText(getContext(), "Tanggal harus lebih besar dari hari ini!",
                                        Toast.LENGTH_SHORT).show();
                                success = false;
                            }
                        }
                    }

                    // On a failed check the stored date, text and listeners are left as they were.
                    if (success) {
                        setDate(picked.getTime());
                    }
                }

                catch(Exception e)
                {
                    AppUtils.instance.logThrowable(e);
                }
                catch(Error e)
                {
                    AppUtils.instance.logThrowable(e);
                }
            }
        };

        try {
            // Opens the dialog on the shown day; a hint-only field (empty text) or title text
            // fails to parse and the catch opens it on today.
            Date d = dateFormat.parse(dateText.getText().toString());
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            datePickerDialog = new DatePickerDialog(getContext(), dateSetListener,
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        } catch (Exception e) {
            e.printStackTrace();
            Calendar cal = Calendar.getInstance();
            datePickerDialog = new DatePickerDialog(getContext(), dateSetListener,
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        }
        // A new dialog is built on each call; the field keeps only the latest one.
        datePickerDialog.show();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling sets a fresh click listener and disabling removes it, so a disabled field never
        // opens the picker.
        if (enabled) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker();
                }
            });
        } else {
            setOnClickListener(null);
        }
    }

    public void setListener(OnDateSelected listener) {
        this.listener = listener;
    }

    public void setHint(String hint) {
        this.hint = hint;
        // The label stays empty until setLabel, setText or setDate puts the hint into it.
        label.setText("");
        dateText.setHint(this.hint);
    }

    public void setLabel() {
        label.setText(hint);
    }

    /**
     * Writes the string without parsing and leaves date untouched, so getDate and getValue can
     * disagree afterwards.
     */
    public void setText(String date) {
        label.setText(hint);
        dateText.setText(date);
        setError("");
    }

    public void setError(String message) {
        // A null message throws here, since isEmpty is called on it; an empty one hides the label
        // with GONE so it takes no space.
        if (!message.isEmpty()) {
            errorLabel.setVisibility(View.VISIBLE);
            errorLabel.setText(message);
        } else {
            errorLabel.setVisibility(View.GONE);
        }
    }

    public void setFontSize(int type, float size) {
        dateText.setTextSize(type, size);
    }

    public void setValidListener(OnCustomLabelValidListener validListener){
        this.validListener = validListener;
    }

    public final Date getDate() {
        if (date == null) {
            return null;
        }
        // Calendar.getTime gives a new Date, so callers can't change the stored value through it.
        return date.getTime();
    }

    public final String getDateString() {
        return dateText.getText().toString();
    }

    @Override
    public final String getValue() {
        return dateText.getText().toString();
    }

    public void setmTitle(String s){
        this.title=s;
    }

    public String getmTitle(){
        return title;
    }

    public final void setDate(String dateString) {
        // Null, "" or a single space shows title and keeps the stored date; other text goes to the
        // Date(String) constructor, which throws IllegalArgumentException when it cannot read it.
        if (dateString == null || dateString.equals("") || dateString.equals(" ")) {
            setText(title);
            return;
        }
        this.setDate(new Date(dateString));
    }

    public final void setDate(Date newDate) {
        if (newDate == null) {
            return;
        }
        if (this.date == null) {
            this.date = Calendar.getInstance();
        }
        this.date.setTime(newDate);
        dateText.setText(dateFormat.format(newDate));
        dateText.setTextColor(getResources().getColor(R.color.default_text));
        setError("");
        label.setText(this.hint);
        // inputListener hears only while the view is enabled, with the key "Date" and the
        // formatted text; its throwables are logged so the OnDateSelected call below still runs.
        if (inputListener!=null && isEnabled()) if(!"Date".equals(dateFormat.format(newDate))) {
            try {
                inputListener.onInputChanged(CustomDateInputWithLabel.this, "Date", dateFormat.format(newDate));
            } catch (Exception e) {
                AppUtils.instance.logThrowable(e);
            } catch (Error e) {
                AppUtils.instance.logThrowable(e);
            }
        }

        if (listener != null) {
            // Receives the Date as passed in, time of day included, not the day-only text.
            listener.onSelected(newDate);
        }
    }

}
