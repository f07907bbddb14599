/*
 * Supplies company names to a spinner-style list from the list passed in, building a new black
 * TextView for the closed view and for each drop-down row.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import models.Company;

/**
 * Declared without a type argument; getItem below still returns Company.
 */
public class CompanyAdapter extends ArrayAdapter {
    private Context context;
    private List<Company> values;

    public CompanyAdapter(Context context, int resource, List<Company> values) {
        super(context, resource, values);
        this.context = context;
        this.values = values;
    }

    public int getCount(){
        return values.size();
    }

    public Company getItem(int position){
        return values.get(position);
    }

    public List<Company> getItems() { return values; }

    /**
     * Ids equal positions, so they shift if the list is reordered.
     */
    public long getItemId(int position){
        return position;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        // No view is reused; each call builds its label anew with text size 14.
        TextView label = new TextView(context);
        label.setTextSize(14);
        label.setTextColor(Color.BLACK);
        label.setText(values.get(position).getName());

        return label;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView label = new TextView(context);
        // Drop-down rows are padded 10, 20, 5 and 20 pixels (left, top, right, bottom) and keep
        // the default text size.
        label.setPadding(10, 20, 5, 20);
        label.setTextColor(Color.BLACK);
        label.setText(values.get(position).getName());

        return label;
    }
}
