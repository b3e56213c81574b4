/*
 * Draws each item with one row layout for both the closed spinner and its dropdown list, reusing a
 * recycled row when one is given. Blank items show a dash, and the last row hides its divider.
 */
package app.lock.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.sybera.app.R;

import java.util.ArrayList;

public class SpinnerRowAdapter extends ArrayAdapter<String> {

    public ArrayList<String> items;
    public LayoutInflater inflater;

    public SpinnerRowAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        //for inflated layout
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
    return getRowView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    return getRowView(position, convertView, parent);
    }

    public View getRowView(int position, View convertView, ViewGroup parent){
        // Inflated with the parent for layout parameters but not attached, since the spinner adds
        // the row itself.
        if (convertView == null) {
            convertView = inflater.inflate( R.layout.spinner_row_view, parent, false);
        }

        TextView txtTitle = convertView.findViewById(R.id.spinner_row_text);
        View divider = convertView.findViewById(R.id.spinner_divider);

        // Empty or whitespace-only items show "-". Items must not be null, or trim throws.
        if (items.get(position).trim().isEmpty()) {
            txtTitle.setText("-");
        } else {
            txtTitle.setText(items.get(position));
        }

        // INVISIBLE, not GONE, keeps the last row's divider space while hiding it. Other rows need
        // the VISIBLE branch too, because a recycled view may come from the last row.
        if(position == items.size()-1) {
            divider.setVisibility(View.INVISIBLE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }

        return convertView;


    }//end getRowView
}
