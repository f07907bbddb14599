/*
 * Shows comments with the author's name and a Base64 profile picture, and filters them by author
 * name. The full list passed in is kept as items, while itemsFilter holds the rows actually shown.
 * The inner CustomFilter rebuilds itemsFilter from items and asks the adapter to redraw.
 */
package adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import zallarel.sura2.R;

import models.publish.Comment;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> implements Filterable {
    private List<Comment> items;
    /**
     * The shown list; every count, id, bind and getList call reads from here, not from items.
     */
    private ArrayList<Comment> itemsFilter;
    private CustomFilter mFilter;

    public long getItemId(int position){
        return itemsFilter.get(position).hashCode();
    }

    public int getItemCount() {
        return itemsFilter.size();
    }

    public List<Comment> getList() {
        return itemsFilter;
    }

    public static class CommentViewHolder extends RecyclerView.ViewHolder {

        public TextView nameUser;
        public TextView textComment;
        public ImageView photoUser;
        public CommentAdapter commentAdapter;

        public CommentViewHolder(View v, CommentAdapter commentAdapter) {
            super(v);
            photoUser = (ImageView) v.findViewById(R.id.picture);
            nameUser = (TextView) v.findViewById(R.id.user);
            textComment = (TextView) v.findViewById(R.id.comment);
            this.commentAdapter=commentAdapter;
        }
    }

    public CommentAdapter(List<Comment> items){
        this.items = items;
        this.itemsFilter = new ArrayList<Comment>();
        // Starts as a copy of all comments, so the list is unfiltered until the filter first runs.
        this.itemsFilter.addAll(items);
        // One filter per adapter, returned by every getFilter call.
        this.mFilter = new CustomFilter(CommentAdapter.this);
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup viewGroup, int i){
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.base_comments,viewGroup,false);
        return new CommentViewHolder(v,this);
    }

    @Override
    public void onBindViewHolder(CommentViewHolder viewHolder, int i) {
        viewHolder.nameUser.setText(itemsFilter.get(i).getUser());
        viewHolder.textComment.setText(itemsFilter.get(i).getComment());

        // A non-empty picture string is decoded from Base64 into a bitmap; otherwise default_user
        // is shown.
        if(itemsFilter.get(i).getPicture().length() > 0){
            byte[] decodedString = Base64.decode(itemsFilter.get(i).getPicture(), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            viewHolder.photoUser.setImageBitmap(decodedByte);
        }else{
            viewHolder.photoUser.setImageResource(R.drawable.default_user);
        }
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public class CustomFilter extends Filter {
        /**
         * The adapter to notify after results are published.
         */
        private CommentAdapter listAdapter;

        private CustomFilter(CommentAdapter listAdapter) {
            super();
            this.listAdapter = listAdapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the filter's worker thread, so the matches go to a new list; publishResults
            // puts them into itemsFilter on the main thread.
            final List<Comment> filtered = new ArrayList<>();
            final FilterResults results = new FilterResults();

            // An empty constraint restores every comment.
            if (constraint.length() == 0) {
                filtered.addAll(items);
            } else {
                // Matching is a case-insensitive substring test on the author name: the pattern an
                // keeps authors Ana and Juan. A constraint of only spaces trims to nothing and so
                // matches every author.
                final String filterPattern = constraint.toString().toLowerCase().trim();
                for (final Comment comment : items) {
                    if (comment.getUser().toLowerCase().contains(filterPattern)) {
                        filtered.add(comment);
                    }
                }
            }
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The shown list is refilled in place, so callers holding it from getList see the new
            // rows.
            itemsFilter.clear();
            itemsFilter.addAll((List<Comment>) results.values);
            // A full redraw follows, since rows can be removed anywhere in the list.
            this.listAdapter.notifyDataSetChanged();
        }
    }

}
