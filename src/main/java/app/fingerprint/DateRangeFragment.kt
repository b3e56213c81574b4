/*
 * Lets the user pick a date range on a range calendar and then a start and end time of day, and
 * passes the combined start and end timestamps to a registered listener. A ViewFlipper holds two
 * pages: page 0 has the calendar and the save button, and the other page has two time pickers and
 * the done button. Picked dates are kept in startMillis and endMillis, and syncTimesFromPickers
 * merges them with the pickers' hour and minute into startTimeMillis and endTimeMillis. Save
 * checks the dates before moving to the time page, and done checks the times before calling the
 * listener and leaving. The back button and the back key both step from the time page to the
 * calendar page before they leave the screen.
 */
package app.fingerprint

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TimePicker
import android.widget.ViewFlipper
import app.lock.ViewIds
import app.ui.fragment.BaseFragment2
import app.util.AppUtils
import co.sybera.app.R
import co.sybera.app.activity.MainActivity
import co.sybera.app.view.ButtonRegular
import co.sybera.app.view.TextViewNavigationBold
import co.sybera.app.view.TextViewRegular
import com.savvi.rangedatepicker.CalendarPickerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DateRangeFragment : BaseFragment2(), View.OnClickListener, MainActivity.BackPressListener {

    override fun getLayoutId(): Int = R.layout.fragment_range_date_selector

    private var listener: RangeSelectionListener? = null
    /**
     * Picked calendar dates as epoch milliseconds; null until set, and 0 means no date once
     * refreshViews or the save check has replaced null.
     */
    private var startMillis: Long? = null
    private var endMillis: Long? = null
    /**
     * Picked date combined with the picker's hour and minute, with seconds and milliseconds set to
     * zero.
     */
    private var startTimeMillis: Long? = null
    private var endTimeMillis: Long? = null
    private var restored: Boolean? = null

    private val startDateKey = "START_DATE"
    private val endDateKey = "END_DATE"
    /**
     * Day, full month name and four-digit year, using the default locale because no locale is
     * given.
     */
    private val dateFormat = SimpleDateFormat("dd MMMM yyyy")

    interface RangeSelectionListener {
        fun onRangeSelected(startTime: Long, endTime: Long)
    }

    companion object {
        /**
         * Also returned as the screen name.
         */
        var fragmentTag = "DateRangeFragments"
    }

    override fun getScreenName(): String = fragmentTag

    /**
     * Without a listener, done still runs its checks but neither reports the range nor leaves the
     * screen.
     */
    fun setListener(listener: RangeSelectionListener) {
        this.listener = listener
    }

    override fun setListeners() {
        // Registered so the activity routes the back key to handleBackPressed; it is cleared on
        // each path that leaves the screen.
        MainActivity.instance?.setBackListener(this)

        requireView().findViewById<ImageView>(ViewIds.range_date_back_btn).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.range_date_save_btn).setOnClickListener(this)
        requireView().findViewById<ButtonRegular>(ViewIds.range_date_done_btn).setOnClickListener(this)

        requireView().findViewById<CalendarPickerView>(ViewIds.range_date_calendar_view).setOnDateSelectedListener(object :
            CalendarPickerView.OnDateSelectedListener {
            // Reads the whole selection rather than the tapped date: the first and last selected
            // dates become the range ends, and a single date is both ends. On an empty selection
            // the texts show "---" but startMillis and endMillis keep their old values.
            override fun onDateSelected(date: Date?) {
                val dates = requireView().findViewById<CalendarPickerView>(ViewIds.range_date_calendar_view).getSelectedDates()

                var startDate: Date? = null
                var endDate: Date? = null
                if (!dates.isEmpty()) startDate = dates[0]
                if (dates.size > 1) {
                    endDate = dates[dates.size - 1]
                } else {
                    endDate = startDate
                }

                var start = "---"
                var end = "---"

                if (startDate != null) {
                    startMillis = startDate.time
                    start = dateFormat.format(startDate)
                }

                if (endDate != null) {
                    endMillis = endDate.time
                    end = dateFormat.format(endDate)
                }

                requireView().findViewById<TextViewRegular>(ViewIds.range_date_start_date_text).text = start
                requireView().findViewById<TextViewRegular>(ViewIds.range_date_end_date_text).text = end

                requireView().findViewById<TextViewRegular>(ViewIds.range_start_date_text).text = start
                requireView().findViewById<TextViewRegular>(ViewIds.range_end_date_text).text = end

                // The day count is the number of dates the calendar reports as selected.
                requireView().findViewById<TextViewNavigationBold>(ViewIds.range_date_days_text).text = resources.getString(R.string.days, dates.size)

                // Each new date selection puts the pickers back to a whole day, 00:00 to 23:59,
                // and recomputes the time fields.
                resetTimesAfterSelection()
            }

            override fun onDateUnselected(date: Date?) {
            }
        })
    }

    private fun resetTimesAfterSelection() {
        resetTimePickers()
    }

    /**
     * Index 0 is the calendar page, and any other index shows the time page. INVISIBLE keeps the
     * save button's space in the layout, while the done button is fully removed on page 0.
     */
    fun showPage(index: Int) {
        requireView().findViewById<ViewFlipper>(ViewIds.range_date_flipper).displayedChild = index
        if (index == 0) {
            requireView().findViewById<ImageView>(ViewIds.range_date_save_btn).visibility = View.VISIBLE
            requireView().findViewById<ButtonRegular>(ViewIds.range_date_done_btn).visibility = View.GONE

            val dates = requireView().findViewById<CalendarPickerView>(ViewIds.range_date_calendar_view).getSelectedDates()
            requireView().findViewById<TextViewNavigationBold>(ViewIds.range_date_days_text).text = resources.getString(R.string.days, dates.size)
        } else {
            requireView().findViewById<ImageView>(ViewIds.range_date_save_btn).visibility = View.INVISIBLE
            requireView().findViewById<ButtonRegular>(ViewIds.range_date_done_btn).visibility = View.VISIBLE

            requireView().findViewById<TextViewNavigationBold>(ViewIds.range_date_days_text).text = resources.getString(R.string.pick_time)
        }
    }

    /**
     * Reads startMillis and endMillis, not the time fields. For example, a start date at midnight
     * with the picker on 08:30 gives that day at 08:30:00.000. A null date falls back to the
     * current date.
     */
    fun syncTimesFromPickers() {
        var calendar = Calendar.getInstance()
        if (startMillis != null) {
            calendar.timeInMillis = startMillis!!
        }
        // hour and minute exist from API 23; older releases only offer currentHour and
        // currentMinute.
        if (Build.VERSION.SDK_INT >= 23) {
            calendar.set(Calendar.HOUR_OF_DAY, requireView().findViewById<TimePicker>(ViewIds.range_start_time_picker).hour)
            calendar.set(Calendar.MINUTE, requireView().findViewById<TimePicker>(ViewIds.range_start_time_picker).minute)
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, requireView().findViewById<TimePicker>(ViewIds.range_start_time_picker).currentHour)
            calendar.set(Calendar.MINUTE, requireView().findViewById<TimePicker>(ViewIds.range_start_time_picker).currentMinute)
        }
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        startTimeMillis = calendar.timeInMillis

        calendar = Calendar.getInstance()
        if (endMillis != null) {
            calendar.timeInMillis = endMillis!!
        }
        if (Build.VERSION.SDK_INT >= 23) {
            calendar.set(Calendar.HOUR_OF_DAY, requireView().findViewById<TimePicker>(ViewIds.range_end_time_picker).hour)
            calendar.set(Calendar.MINUTE, requireView().findViewById<TimePicker>(ViewIds.range_end_time_picker).minute)
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, requireView().findViewById<TimePicker>(ViewIds.range_end_time_picker).currentHour)
            calendar.set(Calendar.MINUTE, requireView().findViewById<TimePicker>(ViewIds.range_end_time_picker).currentMinute)
        }
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        endTimeMillis = calendar.timeInMillis
    }

    /**
     * Start goes to 00:00 and end to 23:59, so an untouched time page covers both picked days in
     * full.
     */
    fun resetTimePickers() {
        if (Build.VERSION.SDK_INT >= 23) {
            requireView().findViewById<TimePicker>(ViewIds.range_start_time_picker).hour = 0
            requireView().findViewById<TimePicker>(ViewIds.range_start_time_picker).minute = 0
            requireView().findViewById<TimePicker>(ViewIds.range_end_time_picker).hour = 23
            requireView().findViewById<TimePicker>(ViewIds.range_end_time_picker).minute = 59
        } else {
            requireView().findViewById<TimePicker>(ViewIds.range_start_time_picker).currentHour = 0
            requireView().findViewById<TimePicker>(ViewIds.range_start_time_picker).currentMinute = 0
            requireView().findViewById<TimePicker>(ViewIds.range_end_time_picker).currentHour = 23
            requireView().findViewById<TimePicker>(ViewIds.range_end_time_picker).currentMinute = 59
        }

        // Keeps startTimeMillis and endTimeMillis equal to what the pickers now show.
        syncTimesFromPickers()
    }

    /**
     * Identifies the clicked control by comparing it with each view looked up by id.
     */
    override fun onClick(v: View?) {
        if (v == requireView().findViewById<ImageView>(ViewIds.range_date_back_btn)) {
            if (requireView().findViewById<ViewFlipper>(ViewIds.range_date_flipper).displayedChild == 1) {
                showPage(0)
            } else {
                MainActivity.instance?.clearBackListener()
                requireBaseActivity().onBackPressed()
            }
        } else if (v == requireView().findViewById<ImageView>(ViewIds.range_date_save_btn)) {
            // Null dates become 0 so the check below treats them as no selection.
            if (startMillis == null) startMillis = 0
            if (endMillis == null) endMillis = 0

            if (startMillis!! > 0 && endMillis!! > 0) {
                val today = Date()
                var calendar: Calendar = Calendar.getInstance()
                // The end day is moved to 23:59:59 and compared with today's midnight, so a range
                // ending today passes and only a range whose last day is before today is rejected.
                calendar.setTimeInMillis(endMillis!!)
                calendar.set(Calendar.HOUR_OF_DAY, 23)
                calendar.set(Calendar.MINUTE, 59)
                calendar.set(Calendar.SECOND, 59)
                calendar.set(Calendar.MILLISECOND, 0)
                val endTime = calendar.timeInMillis
                calendar = Calendar.getInstance()
                calendar.time = today
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                // The selected range must not end before today
                if (endTime < calendar.timeInMillis) {
                    AppUtils.showAlert(requireBaseActivity(), resources.getString(R.string.calendar_end_not_valid))
                } else {
                    showPage(1)
                }
            } else {
                AppUtils.showAlert(requireBaseActivity(), resources.getString(R.string.calendar_empty_not_valid))
            }
        } else if (v == requireView().findViewById<ButtonRegular>(ViewIds.range_date_done_btn)) {
            // Syncs first so the checks below use the pickers' current values.
            syncTimesFromPickers()

            // Rejects an end before the start, such as a single day with start 18:00 and end
            // 09:00.
            if (endTimeMillis!! < startTimeMillis!!) {
                AppUtils.showAlert(requireBaseActivity(), resources.getString(R.string.end_time_error))
            } else {
                val today = Date()
                val calendar = Calendar.getInstance()
                calendar.time = today
                val timeNow = calendar.timeInMillis
                // Rejects an end that has already passed, such as a range ending today at 09:00
                // when it is now later.
                if (endTimeMillis!! < timeNow) {
                    AppUtils.showAlert(requireBaseActivity(), resources.getString(R.string.end_time_error2))
                } else if (listener != null) {
                    // Reports both times in epoch milliseconds, then leaves the screen the same
                    // way the back button does.
                    listener!!.onRangeSelected(startTimeMillis!!, endTimeMillis!!)
                    MainActivity.instance?.clearBackListener()
                    requireBaseActivity().onBackPressed()
                }
            }
        }
    }

    override fun handleBackPressed() {
        // Sends the back key through the back button logic, so it also steps from the time page to
        // the calendar page first.
        onClick(requireView().findViewById<ImageView>(ViewIds.range_date_back_btn))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        syncTimesFromPickers()

        // A zero date (none picked) is not saved: the sync above makes it a time on 1 January 1970.
        if (startMillis != null && startMillis!! > 0) {
            // The time-adjusted start is stored under the date key, and initData reads it back
            // into both startMillis and startTimeMillis, so the restored date keeps the picked
            // hour and minute.
            outState.putLong(startDateKey, startTimeMillis!!)
        }
        // Stored the same way as the start, under the date key.
        if (endMillis != null && endMillis!! > 0) {
            outState.putLong(endDateKey, endTimeMillis!!)
        }
        super.onSaveInstanceState(outState)
    }

    override fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            restored = true
            // Bundle.getLong returns 0 for a missing key, so a date that was not saved comes back
            // as 0, meaning no date.
            startMillis = savedInstanceState.getLong(startDateKey)
            endMillis = savedInstanceState.getLong(endDateKey)

            startTimeMillis = savedInstanceState.getLong(startDateKey)
            endTimeMillis = savedInstanceState.getLong(endDateKey)
        } else {
            restored = false
        }
    }

    /**
     * Seeds the date and time fields with the same values, so the pickers later show the hour and
     * minute of the given timestamps.
     */
    fun setSelectedRange(startMillis: Long, endMillis: Long) {
        this.startMillis = startMillis
        this.endMillis = endMillis

        startTimeMillis = startMillis
        endTimeMillis = endMillis
    }

    /**
     * Replaces nulls with 0 and then redraws the calendar and pickers from the date fields. After
     * initData or setSelectedRange these equal the time fields, so the picker times are kept.
     */
    override fun refreshViews() {
        if (restored == false) {
            restored = true
        }
        if (startMillis == null) startMillis = 0
        if (endMillis == null) endMillis = 0
        if (startTimeMillis == null) startTimeMillis = 0
        if (endTimeMillis == null) endTimeMillis = 0

        updateRangeDisplay(startMillis!!, endMillis!!)
        applyTimesToPickers(startMillis!!, endMillis!!)
    }

    /**
     * Always returns to the calendar page and clears the selection before redrawing it. Both dates
     * must be above 0; otherwise both are reset to 0, the texts show "---", and the calendar
     * scrolls to today.
     */
    fun updateRangeDisplay(startDate: Long, endDate: Long) {
        showPage(0)

        startMillis = startDate
        endMillis = endDate

        requireView().findViewById<CalendarPickerView>(ViewIds.range_date_calendar_view).clearSelectedDates()

        if (startMillis!! > 0 && endMillis!! > 0) {
            val date1 = Date()
            val date2 = Date()

            var start = "---"
            var end = "---"
            if (startMillis!! > 0) {
                date1.setTime(startMillis!!)
                start = dateFormat.format(date1)
            }
            if (endMillis!! > 0) {
                date2.setTime(endMillis!!)
                end = dateFormat.format(date2)
            }

            requireView().findViewById<TextViewRegular>(ViewIds.range_date_start_date_text).text = start
            requireView().findViewById<TextViewRegular>(ViewIds.range_date_end_date_text).text = end

            requireView().findViewById<TextViewRegular>(ViewIds.range_start_date_text).text = start
            requireView().findViewById<TextViewRegular>(ViewIds.range_end_date_text).text = end

            // Selects the start date and then the end date, and reads the selection back for the
            // day count.
            requireView().findViewById<CalendarPickerView>(ViewIds.range_date_calendar_view).selectDate(date1)

            // Compares the formatted strings, so two timestamps on the same calendar day count as
            // one date and selectDate is called only once.
            if (start != end) {
                requireView().findViewById<CalendarPickerView>(ViewIds.range_date_calendar_view).selectDate(date2)
            }

            // Scrolls so that the start of the range is visible.
            requireView().findViewById<CalendarPickerView>(ViewIds.range_date_calendar_view).scrollToDate(date1)

            val dates = requireView().findViewById<CalendarPickerView>(ViewIds.range_date_calendar_view).getSelectedDates()

            requireView().findViewById<TextViewNavigationBold>(ViewIds.range_date_days_text).text = resources.getString(R.string.days, dates.size)
        } else {
            startMillis = 0
            endMillis = 0
            requireView().findViewById<TextViewRegular>(ViewIds.range_date_start_date_text).text = "---"
            requireView().findViewById<TextViewRegular>(ViewIds.range_date_end_date_text).text = "---"

            requireView().findViewById<TextViewRegular>(ViewIds.range_start_date_text).text = "---"
            requireView().findViewById<TextViewRegular>(ViewIds.range_end_date_text).text = "---"

            requireView().findViewById<TextViewNavigationBold>(ViewIds.range_date_days_text).text = resources.getString(R.string.days, startMillis)

            requireView().findViewById<CalendarPickerView>(ViewIds.range_date_calendar_view).scrollToDate(Date())
        }
    }

    /**
     * A value of 0 or less leaves its Date at the current moment, so that picker shows the current
     * hour and minute. For example, with no range set, both pickers open at the present time.
     */
    fun applyTimesToPickers(startTime: Long, endTime: Long) {
        startTimeMillis = startTime
        endTimeMillis = endTime

        val startDate: Date = Date()
        val endDate: Date = Date()

        if (startTimeMillis!! > 0) {
            startDate.setTime(startTimeMillis!!)
        }
        if (endTimeMillis!! > 0) {
            endDate.setTime(endTimeMillis!!)
        }

        val startCalendar: Calendar = Calendar.getInstance()
        startCalendar.setTime(startDate)
        val startHour = startCalendar.get(Calendar.HOUR_OF_DAY)
        val startMinute = startCalendar.get(Calendar.MINUTE)

        // Same API 23 split as in syncTimesFromPickers.
        if (Build.VERSION.SDK_INT >= 23) {
            requireView().findViewById<TimePicker>(ViewIds.range_start_time_picker).hour = startHour
            requireView().findViewById<TimePicker>(ViewIds.range_start_time_picker).minute = startMinute
        } else {
            requireView().findViewById<TimePicker>(ViewIds.range_start_time_picker).currentHour = startHour
            requireView().findViewById<TimePicker>(ViewIds.range_start_time_picker).currentMinute = startMinute
        }

        val endCalendar: Calendar = Calendar.getInstance()
        endCalendar.setTime(endDate)
        val endHour = endCalendar.get(Calendar.HOUR_OF_DAY)
        val endMinute = endCalendar.get(Calendar.MINUTE)
        if (Build.VERSION.SDK_INT >= 23) {
            requireView().findViewById<TimePicker>(ViewIds.range_end_time_picker).hour = endHour
            requireView().findViewById<TimePicker>(ViewIds.range_end_time_picker).minute = endMinute
        } else {
            requireView().findViewById<TimePicker>(ViewIds.range_end_time_picker).currentHour = endHour
            requireView().findViewById<TimePicker>(ViewIds.range_end_time_picker).currentMinute = endMinute
        }
    }

    /**
     * The calendar spans from ten years before now to ten years after, in range selection mode.
     */
    override fun onViewCreated(view: View) {
        val nextYear = Calendar.getInstance()
        nextYear.add(Calendar.YEAR, 10)

        val lastYear = Calendar.getInstance()
        lastYear.add(Calendar.YEAR, -10)

        val calendarView = view.findViewById<CalendarPickerView>(ViewIds.range_date_calendar_view)
        calendarView.init(lastYear.time, nextYear.time).inMode(CalendarPickerView.SelectionMode.RANGE)

        val deactivatedDates = ArrayList<Int>()

        view.findViewById<CalendarPickerView>(ViewIds.range_date_calendar_view).deactivateDates(deactivatedDates)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Reset each time the activity is created. refreshViews sets it back to true.
        restored = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
