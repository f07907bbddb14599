/*
 * Lists the users being followed, each with a photo, name, email and a checkbox, and lets the user
 * filter them by text and tick several of them. `items` holds the full list and `itemsFilter`
 * holds the rows on screen; every position-based lookup reads `itemsFilter`. `CustomFilter` builds
 * a match list from `items` and then copies it into `itemsFilter`. The ticked user ids are kept as
 * strings in one set that is shared by the adapter and every view holder; `getSelected` returns
 * that set.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zallarel.sura2.R;

import models.social.Followed;

public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.UsersViewHolder> implements Filterable {
    int _iduser;
    private List<Followed> items;
    private ArrayList<Followed> itemsFilter;
    private Context context;
    private CustomFilter mFilter;


    private Set<String> selected;

    public ShareAdapter(List<Followed> items, Context context, int iduser) {
        _iduser=iduser;
        this.items = items;
        this.context = context;
        this.itemsFilter = new ArrayList<Followed>();
        // A separate copy is made so that filtering can clear and refill the shown list without
        // touching the full list it searches.
        this.itemsFilter.addAll(items);
        mFilter = new CustomFilter(ShareAdapter.this);
        selected = new HashSet<String>();
        
        
    }
    /**
     * Neither list change triggers a redraw; the next `addAll` or filter result is what redraws
     * the view.
     */
    public void clear(){
        items.clear();
        itemsFilter.clear();
    }
    public void addAll(List<Followed> list){
        items.addAll(list);
        itemsFilter.addAll(list);
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        // The count comes from the filtered list, so while a query is active, positions 0..n-1 map
        // to the matches only.
        return itemsFilter.size();
    }

    public List<Followed> getList(){
        return itemsFilter;
    }

    @Override
    public UsersViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.base_user_share, viewGroup, false);
        return new UsersViewHolder(view, context, this, _iduser, selected);
    }

    @Override
    public void onBindViewHolder(UsersViewHolder viewHolder, int i) {

        // An empty image string shows the default user drawable instead of trying to decode zero
        // bytes.
        if (itemsFilter.get(i).getImagen().length() > 0) {
            byte[] array = Base64.decode(itemsFilter.get(i).getImagen(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
            viewHolder.imagen.setImageBitmap(bitmap);
        } else {
            viewHolder.imagen.setImageResource(R.drawable.default_user);
        }
        viewHolder.titulo.setText(itemsFilter.get(i).getTitulo());
        viewHolder.correo.setText(itemsFilter.get(i).getCorreo());
        // Selected ids are stored as strings
        if (selected.contains("" + itemsFilter.get(i).getUserId())) {
            viewHolder.select.setChecked(true);
        } else {
            viewHolder.select.setChecked(false);
        }

    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public class CustomFilter extends Filter {
        private ShareAdapter listAdapter;
        private CustomFilter(ShareAdapter listAdapter) {
            super();
            this.listAdapter = listAdapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence query) {
            // The matches are built in a new list here, off the main thread. publishResults
            // puts them into the shown list.
            final List<Followed> filtered = new ArrayList<>();
            final FilterResults results = new FilterResults();
            if (query.length() == 0) {
                filtered.addAll(items);
            } else {
                // Both the pattern and the fields are lowercased, and the pattern is trimmed, so "
                // Ana " matches a name such as "Mariana" in any letter case. Each user is added at
                // most once, even when both the name and the email match.
                final String filterPattern = query.toString().toLowerCase().trim();
                for (final Followed followed : items) {
                    if (followed.getTitulo().toLowerCase().contains(filterPattern) || followed.getCorreo().toLowerCase().contains(filterPattern)) {
                        filtered.add(followed);
                    }
                }
            }
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The shown list is refilled here, on the main thread, then redrawn.
            itemsFilter.clear();
            itemsFilter.addAll((List<Followed>) results.values);
            listAdapter.notifyDataSetChanged();
        }
    }

    public static class UsersViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView imagen;
        public TextView titulo;
        public TextView correo;
        int _iduser;
        public CheckBox select;
        public Context contextActivity;
        public ShareAdapter userAppAdapter;
        Set<String> selected;

        public UsersViewHolder(View itemView, Context context, ShareAdapter userAdapter, int iduser, Set<String> selected) {
            super(itemView);
            _iduser = iduser;
            imagen = (ImageView) itemView.findViewById(R.id.field_photo);
            titulo = (TextView) itemView.findViewById(R.id.fieldName);
            correo = (TextView) itemView.findViewById(R.id.fieldEmail);
            select = (CheckBox) itemView.findViewById(R.id.checkSelected);
            contextActivity = context;
            userAppAdapter = userAdapter;
            this.selected = selected;
            titulo.setOnClickListener(this);
            imagen.setOnClickListener(this);
            // The listener looks up the user by the row's current position in `itemsFilter`, so
            // the id it adds or removes belongs to the user on that row even while a filter is
            // active.
            select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Followed item = userAppAdapter.itemsFilter.get(getAdapterPosition());
                    if (isChecked) {
                        selected.add("" + item.getUserId());
                    } else {
                        selected.remove("" + item.getUserId());
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            // Tapping the photo or the name toggles the checkbox. `setChecked` also fires the
            // change listener, which updates the set too; since adding or removing the same string
            // twice has no further effect, the set ends up the same.
            Followed item = userAppAdapter.itemsFilter.get(getAdapterPosition());
            if (v.getId() == imagen.getId()) {
                if (select.isChecked()) {
                    select.setChecked(false);
                    selected.remove("" + item.getUserId());
                } else {
                    select.setChecked(true);
                    selected.add("" + item.getUserId());
                }
            }
            if (v.getId() == titulo.getId()) {
                if (select.isChecked()) {
                    select.setChecked(false);
                    selected.remove("" + item.getUserId());
                } else {
                    select.setChecked(true);
                    selected.add("" + item.getUserId());
                }
            }
        }

    }
    /**
     * The live set is returned, not a copy, so it reflects later ticks; its entries are user ids
     * as strings, for example "42".
     */
    public Set<String> getSelected(){
        return selected;
    }
}
