/*
 * A read-only view that shows a start and an end moment, each as a date line and a time line, and
 * passes both to a listener on tap. Values are kept as epoch milliseconds in startDate and
 * endDate, where 0 or less means unset. setDate stores them and rewrites all four texts, and the
 * getters turn them back into Date objects or null. The view picks no dates itself; new values
 * come in only through setDate.
 */
package co.sybera.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.sybera.app.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CustomRangeDateInput extends LinearLayout {

    public TextView startDateText;
    public TextView endDateText;
    public TextView startTimeText;
    public TextView endTimeText;

    /**
     * 0 means unset; every check uses > 0, so a negative value counts as unset too.
     */
    public Long startDate = (long) 0;
    public Long endDate = (long) 0;

    public SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
    /**
     * 12-hour clock with an AM/PM marker, e.g. 13:05 shows as "01 : 05 PM".
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat("hh : mm a", Locale.US);

    public CustomRangeDateInputListener listener;


    public CustomRangeDateInput(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.date_selector_layout, this, true);

        // Views are looked up only outside edit mode, so in the layout editor the text fields stay
        // null.
        if (!isInEditMode()) {
            startDateText = findViewById(R.id.range_date_start_date_text);
            endDateText = findViewById(R.id.range_date_end_date_text);
            startTimeText = findViewById(R.id.range_date_start_time_text);
            endTimeText = findViewById(R.id.range_date_end_time_text);

            findViewById(R.id.range_date_selector_layout).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // Both Longs are unboxed into long parameters, which throws if setDate
                        // stored null.
                        listener.onRangeSelected(startDate, endDate);
                    }
                }
            });
        }
    }

    /**
     * Inflates nothing, so the text views stay null and setDate on such an instance throws
     * NullPointerException.
     */
    public CustomRangeDateInput(Context context) {
        super(context);
    }

    public Date getDateEnd() {
        // Returns a new Date on each call, or null when unset.
        if (endDate > 0) {
            Date d = new Date();
            d.setTime(endDate);
            return d;
        }
        return null;
    }

    public Date getDateStart() {
        if (startDate > 0) {
            Date d = new Date();
            d.setTime(startDate);
            return d;
        }
        return null;
    }

    public Long getEndDate() {
        return endDate;
    }

    public Long getStartDate() {
        return startDate;
    }

    /**
     * Both values must be non-null, as the > 0 checks unbox them; a side at 0 or below shows "---"
     * in both its date and time texts.
     */
    public void setDate(Long startDate, Long endDate) {
        this.startDate = startDate;
        this.endDate = endDate;

        String startDateText = "---";
        String endDateText = "---";
        String startTimeText = "---";
        String endTimeText = "---";
        if (this.startDate > 0) {
            Date start = new Date();
            start.setTime(this.startDate);
            startDateText = dateFormat.format(start);
            startTimeText = timeFormat.format(start);
        }

        if (this.endDate > 0) {
            Date end = new Date();
            end.setTime(this.endDate);
            endDateText = dateFormat.format(end);
            endTimeText = timeFormat.format(end);
        }

        this.startDateText.setText(startDateText);
        this.endDateText.setText(endDateText);
        this.startTimeText.setText(startTimeText);
        this.endTimeText.setText(endTimeText);
    }

    public void setListener(CustomRangeDateInputListener listener) {
        this.listener = listener;
    }

    public interface CustomRangeDateInputListener {
        void onRangeSelected(long startDate, long endDate);
    }

}
