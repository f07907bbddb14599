/*
 * Lists chat conversations with a filter on the sender name; tapping a row opens ChatActivity for
 * that conversation. items is the caller's own list, kept by reference, and holds every message.
 * itemsFilter is a copy that the RecyclerView shows, and counting, binding, clicks and getList all
 * read it. CustomFilter rebuilds itemsFilter from items, so changes made only to itemsFilter last
 * until the next filter run.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import zallarel.sura2.ChatActivity;
import zallarel.sura2.R;

import models.Message;
import models.Singleton;

public class MessageAdapter extends  RecyclerView.Adapter<MessageAdapter.MessageViewHolder>  implements Filterable  {

    private List<Message> items;
    private ArrayList<Message> itemsFilter;
    private android.content.Context context;
    private CustomFilter mFilter;

    public MessageAdapter(List<Message> items, Context context) {
        this.context = context;
        this.items = items;
        itemsFilter = new ArrayList<>();
        // Copies items so the whole list shows before any filtering.
        itemsFilter.addAll(items);
        mFilter = new CustomFilter(this);
    }

    /**
     * Also empties the caller's list, because items is that list. No notify call follows, unlike
     * addAll.
     */
    public void clear() {
        items.clear();
        itemsFilter.clear();

    }

    /**
     * Replaces rather than appends: both lists are cleared, refilled and the whole view redrawn.
     */
    public void addAll(List<Message> list) {
        clear();
        items.addAll(list);
        itemsFilter.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Appends to both lists and notifies the last index of itemsFilter, for example index 3 when
     * it now holds 4. The new item shows even if it would fail the current filter.
     */
    public void addMessage(Message item) {
        items.add(item);
        itemsFilter.add(item);
        notifyItemInserted(itemsFilter.size()-1);
    }

    @Override
    public int getItemCount() {
        return itemsFilter.size();
    }

    public List<Message> getList(){
        return itemsFilter;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.base_message, viewGroup, false);
        return new MessageViewHolder(view, context,this);
    }

    /**
     * Removes only from itemsFilter; the entry stays in items, so the next filter run brings it
     * back.
     */
    public void removeItem(int position) {
        itemsFilter.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, itemsFilter.size());
    }

    @Override
    public void onBindViewHolder(MessageAdapter.MessageViewHolder viewHolder, int i) {
        // photoUser picks one of three sources. A non-empty value without "Image" is
        // Base64-decoded on this thread and handed to Glide as a bitmap. A value containing
        // "SocialContent/ImageProfile" is a path appended to the service base URL. Anything else
        // shows default_user. A value like "SocialContent/ImageProfile/a.jpg" contains "Image", so
        // it skips the first branch and takes the second.
        if (itemsFilter.get(i).getPhotoUser().length() > 0 && !itemsFilter.get(i).getPhotoUser().contains("Image")) {
            byte[] decodedString = Base64.decode(itemsFilter.get(i).getPhotoUser(), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            Glide.with(context)
                    .load(decodedByte)
                    .apply(new RequestOptions().dontAnimate().error(R.drawable.default_user))
                    .into(viewHolder.photoUser);
        } else if (itemsFilter.get(i).getPhotoUser().contains("SocialContent/ImageProfile")){
            Glide.with(context)
                    .load("https://legends-service.example/WebAPI/" + itemsFilter.get(i).getPhotoUser())
                    .apply(new RequestOptions().dontAnimate().error(R.drawable.default_user))
                    .into(viewHolder.photoUser);
        } else {
            viewHolder.photoUser.setImageResource(R.drawable.default_user);
        }
        viewHolder.nameUser.setText(itemsFilter.get(i).getNameUser());
        viewHolder.message.setText(itemsFilter.get(i).getMessage());
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public class CustomFilter extends Filter {

        private MessageAdapter listAdapter;

        private CustomFilter(MessageAdapter listAdapter) {
            this.listAdapter = listAdapter;
        }

        /**
         * Builds the matches in a new list on the filter's thread, and publishResults puts them
         * into itemsFilter on the main thread and redraws. The match is a case-insensitive
         * substring of the user name. An empty constraint restores every item. A constraint of
         * only spaces trims to "", which every name contains.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final List<Message> filtered = new ArrayList<>();
            final FilterResults results = new FilterResults();
            if (constraint.length() == 0) {
                filtered.addAll(items);
            } else {
                final String filterPattern = constraint.toString().toLowerCase().trim();
                for (final Message message : items) {
                    if (message.getNameUser().toLowerCase().contains(filterPattern)) {
                        filtered.add(message);
                    }
                }
            }
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread and swaps the contents of itemsFilter in place, so callers
            // of getList keep the same list object.
            itemsFilter.clear();
            itemsFilter.addAll((List<Message>) results.values);
            listAdapter.notifyDataSetChanged();
        }
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView photoUser;
        public TextView nameUser;
        public TextView message;
        public Context context;
        MessageAdapter messageAdapter;

        MessageViewHolder(View itemView, Context ctx, MessageAdapter ua) {
            super(itemView);
            photoUser = (ImageView) itemView.findViewById(R.id.picture);
            nameUser = (TextView) itemView.findViewById(R.id.user);
            message = (TextView) itemView.findViewById(R.id.message);

            this.context = ctx;
            messageAdapter = ua;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reads from itemsFilter, so the position maps to the row as shown under the current
            // filter.
            Message item = messageAdapter.itemsFilter.get(getAdapterPosition());

            goToChat(item.getId(), item.getPhotoUser(), item.getNameUser(), item.getKey());
        }

        /**
         * Stores the photo in the Singleton rather than in the Intent, then starts ChatActivity
         * with the user id, name and chat key as extras.
         */
        void goToChat(int userTo, String userPhoto, String userName, String chatKey) {
            Singleton.getInstance().setPhotoChat(userPhoto);
            Intent chatAc = new Intent(context, ChatActivity.class);
            chatAc.putExtra("UserTo", userTo);
            chatAc.putExtra("NameUser", userName);
            chatAc.putExtra("id_chat", chatKey);
            context.startActivity(chatAc);
        }
    }
}
