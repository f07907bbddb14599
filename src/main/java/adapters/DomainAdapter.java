/*
 * Supplies the views for a drop-down list of Domain objects. The closed view and every drop-down
 * row are each a new black TextView showing getDomain() of the item at that position, and
 * convertView is never reused. Count, item and id come straight from the list passed to the
 * constructor, with the position used as the id.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import models.Domain;

public class DomainAdapter extends ArrayAdapter<Domain> {
    private Context context;
    private List<Domain> values;

    public DomainAdapter(Context context, int textViewResourceId, List<Domain> values) {
        super(context, textViewResourceId, values);
        this.context = context;
        this.values = values;
    }

    public int getCount(){
        return values.size();
    }
    public Domain getItem(int position){
        return values.get(position);
    }
    public long getItemId(int position){
        return position;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = new TextView(context);
        label.setTextSize(14);
        label.setTextColor(Color.BLACK);
        label.setText(values.get(position).getDomain());
        return label;
    }

    public List<Domain> getItems() {
        return values;
    }

    public View getDropDownView(int position, View convertView,ViewGroup parent) {
        TextView label = new TextView(context);
        // Drop-down rows get padding but keep the default text size, while getView sets size 14
        // and adds no padding.
        label.setPadding(10,20,5,20);
        label.setTextColor(Color.BLACK);
        label.setText(values.get(position).getDomain());
        return label;
    }
}
