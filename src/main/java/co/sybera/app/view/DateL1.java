/*
 * A date-picking AlertDialog built in steps that reports the picked day through overridable
 * callbacks. Callers fill the public context and builder fields, call setTitle and the button
 * setters, then build, then show. build reads title, inflates the picker layout and creates the
 * dialog; the button handlers read datePicker, which build fills. Subclasses override
 * onPositiveDate and onNegativeDate to receive the day on screen when each button is pressed.
 */
package co.sybera.app.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import co.sybera.app.R;

import app.util.AppUtils;

import java.util.Calendar;
import java.util.Date;

public class DateL1{
    public Context context;
    public String title;
    public View view;
    public AlertDialog.Builder builder;
    public DatePicker datePicker;
    public AlertDialog dialog;

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void onNegativeDate(Date date){}

    public void onPositiveDate(Date date){}

    public final DateL1 build(){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        view = inflater.inflate(R.layout.core_view_datel1, null);

        datePicker=view.findViewById(R.id.l1_datepicker);

        // setTitle must run before build, since a null title throws here; an empty one leaves the
        // dialog untitled.
        if(!title.equals("")) {
            builder.setTitle(title);
        }
        builder.setView(view);


        // Buttons added to the builder after this create call are not part of this dialog.
        dialog=builder.create();
        return this;
    }

    public final DateL1 setPositiveButton(String msg) {
        builder.setPositiveButton(msg == null ? "" : msg,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {

                    // Keeps the current time of day; only year, month and day come from the
                    // picker, with months 0-based on both sides.
                    Calendar sysCurrDateTime = Calendar.getInstance();
                    sysCurrDateTime.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                    onPositiveDate(sysCurrDateTime.getTime());
                } catch (Exception e) {
                    AppUtils.instance.logMessage(Log.ERROR, "DateL1 " + e.getMessage());
                } catch (Error e) {
                    AppUtils.instance.logMessage(Log.ERROR, "DateL1 " + e.getMessage());
                }
            }
        });
        return this;
    }

    public final DateL1 setNegativeButton(String msg) {
        builder.setNegativeButton(msg == null ? "" : msg,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {

                    Calendar sysCurrDateTime = Calendar.getInstance();
                    sysCurrDateTime.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                    // Cancelling also reports the day on screen, so onNegativeDate knows what was
                    // showing.
                    onNegativeDate(sysCurrDateTime.getTime());
                } catch (Exception e) {
                    AppUtils.instance.logMessage(Log.ERROR, "DateL1 " + e.getMessage());
                } catch (Error e) {
                    AppUtils.instance.logMessage(Log.ERROR, "DateL1 " + e.getMessage());
                }
            }
        });
        return this;
    }

    public final DateL1 setTitle(String s){
        // Null becomes "" so the equals check in build cannot throw.
        this.title=s==null?"":s;
        return this;
    }

    public final void show(){

        // build must run first; dialog is null before it.
        dialog.show();
    }
}
