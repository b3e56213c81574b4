// Stand-in for com.savvi.rangedatepicker.CalendarPickerView (the savvi range date picker), which no
// registry here serves. Written from the app's callers: a small month calendar that draws plainly.
// It is set up with a date range (the last day exclusive) in RANGE mode, the one mode the app uses;
// days of the week can be deactivated; a tap selects a day (the first tap starts a range and the
// next later day ends it), and the arrows in the title row page through the months.
package com.savvi.rangedatepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This view draws one month at a time and pages with the title-row arrows; the library's
 * CalendarPickerView, built on Square's TimesSquare, is a list that scrolls through every month in
 * the range.
 */
public class CalendarPickerView extends View {

    public enum SelectionMode {
        RANGE
    }

    public interface OnDateSelectedListener {
        void onDateSelected(Date date);

        void onDateUnselected(Date date);
    }

    public class FluentInitializer {

        /**
         * The mode argument is ignored here: the calendar always behaves as in RANGE mode. In the
         * library, inMode sets the selection mode that later taps follow.
         */
        public FluentInitializer inMode(SelectionMode mode) {
            clearSelectedDates();
            return this;
        }
    }

    private static final int SELECTED_COLOR = 0xFF3F51B5;
    private static final int RANGE_COLOR = 0xFFC5CAE9;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat titleFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

    private final List<Calendar> selected = new ArrayList<>();
    private final List<Integer> deactivatedDays = new ArrayList<>();
    private Calendar minDate;
    private Calendar maxDate;
    /** First day of the month shown. */
    private final Calendar shown = today();
    private OnDateSelectedListener listener;

    public CalendarPickerView(Context context) {
        this(context, null);
    }

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shown.set(Calendar.DAY_OF_MONTH, 1);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The library rejects a null bound or a minDate after maxDate with IllegalArgumentException;
     * this stub makes no such check.
     */
    public FluentInitializer init(Date minDate, Date maxDate) {
        this.minDate = day(minDate);
        this.maxDate = day(maxDate);
        selected.clear();
        scrollToDate(new Date());
        return new FluentInitializer();
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    /** The selected days in order: every day from the first to the last of a range. */
    public List<Date> getSelectedDates() {
        List<Date> dates = new ArrayList<>();
        if (selected.size() == 2) {
            Calendar c = (Calendar) selected.get(0).clone();
            while (!c.after(selected.get(1))) {
                dates.add(c.getTime());
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else {
            for (Calendar c : selected) {
                dates.add(c.getTime());
            }
        }
        return dates;
    }

    /**
     * A date before minDate or not before maxDate gives false here; the library's selectDate
     * throws IllegalArgumentException for a date outside the range and returns false only for one
     * it cannot select.
     */
    public boolean selectDate(Date date) {
        Calendar c = day(date);
        if (!isSelectable(c)) {
            return false;
        }
        select(c);
        scrollToDate(date);
        return true;
    }

    public void scrollToDate(Date date) {
        Calendar c = day(date);
        shown.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
        invalidate();
    }

    public void clearSelectedDates() {
        selected.clear();
        invalidate();
    }

    /** Days of the week (Calendar.SUNDAY ... Calendar.SATURDAY) that cannot be selected. */
    public void deactivateDates(ArrayList<Integer> deactivatedDates) {
        deactivatedDays.clear();
        deactivatedDays.addAll(deactivatedDates);
        invalidate();
    }

    /** A later day ends a started range; any other day starts a new one. */
    private void select(Calendar c) {
        if (selected.size() != 1 || !c.after(selected.get(0))) {
            selected.clear();
        }
        selected.add(c);
        invalidate();
    }

    private boolean isSelectable(Calendar c) {
        if (minDate != null && c.before(minDate)) {
            return false;
        }
        if (maxDate != null && !c.before(maxDate)) {
            return false;
        }
        return !deactivatedDays.contains(c.get(Calendar.DAY_OF_WEEK));
    }

    private static Calendar today() {
        return day(new Date());
    }

    private static Calendar day(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private boolean isSelected(Calendar c) {
        if (selected.size() == 2) {
            return !c.before(selected.get(0)) && !c.after(selected.get(1));
        }
        return selected.contains(c);
    }

    // Layout: seven columns; a title row, a row of weekday names, then six week rows, all one row
    // high (the weekday row two thirds of one). Rows are as high as columns are wide, or lower
    // when the view is given less height.

    private float cell() {
        return getWidth() / 7f;
    }

    private float row() {
        return Math.min(cell(), getHeight() / (6 + 5 / 3f));
    }

    private float gridTop() {
        return row() * 5 / 3;
    }

    /** Column of the 1st of the shown month. */
    private int firstColumn() {
        return (shown.get(Calendar.DAY_OF_WEEK) - shown.getFirstDayOfWeek() + 7) % 7;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = (int) (320 * getResources().getDisplayMetrics().density);
        }
        int height = Math.round(width / 7f * (6 + 5 / 3f));
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cell();
        float row = row();
        textPaint.setTextSize(row * 0.4f);
        float textOffset = (textPaint.descent() + textPaint.ascent()) / 2;

        textPaint.setColor(Color.BLACK);
        textPaint.setFakeBoldText(true);
        canvas.drawText(titleFormat.format(shown.getTime()), getWidth() / 2f, row / 2 - textOffset, textPaint);
        canvas.drawText("<", cell / 2, row / 2 - textOffset, textPaint);
        canvas.drawText(">", getWidth() - cell / 2, row / 2 - textOffset, textPaint);
        textPaint.setFakeBoldText(false);

        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        textPaint.setColor(Color.GRAY);
        for (int col = 0; col < 7; col++) {
            int dayOfWeek = (shown.getFirstDayOfWeek() - 1 + col) % 7 + 1;
            canvas.drawText(weekdays[dayOfWeek], cell * col + cell / 2, row * 4 / 3 - textOffset, textPaint);
        }

        Calendar c = (Calendar) shown.clone();
        int first = firstColumn();
        int days = shown.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= days; d++) {
            c.set(Calendar.DAY_OF_MONTH, d);
            int index = first + d - 1;
            float cx = cell * (index % 7) + cell / 2;
            float cy = gridTop() + row * (index / 7) + row / 2;
            boolean isSelected = isSelected(c);
            if (isSelected) {
                boolean end = selected.contains(c);
                fillPaint.setColor(end ? SELECTED_COLOR : RANGE_COLOR);
                canvas.drawCircle(cx, cy, Math.min(cell, row) * 0.42f, fillPaint);
            }
            textPaint.setColor(isSelected && selected.contains(c) ? Color.WHITE
                    : isSelectable(c) ? Color.BLACK : Color.LTGRAY);
            canvas.drawText(String.valueOf(d), cx, cy - textOffset, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        float cell = cell();
        float row = row();
        float x = event.getX();
        float y = event.getY();
        if (y < row) {
            if (x < cell * 2) {
                shown.add(Calendar.MONTH, -1);
                invalidate();
            } else if (x > getWidth() - cell * 2) {
                shown.add(Calendar.MONTH, 1);
                invalidate();
            }
            return true;
        }
        if (y < gridTop()) {
            return true;
        }
        int index = (int) ((y - gridTop()) / row) * 7 + (int) (x / cell);
        int d = index - firstColumn() + 1;
        if (d < 1 || d > shown.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return true;
        }
        Calendar c = (Calendar) shown.clone();
        c.set(Calendar.DAY_OF_MONTH, d);
        if (isSelectable(c)) {
            select(c);
            if (listener != null) {
                listener.onDateSelected(c.getTime());
            }
        }
        return true;
    }
}
