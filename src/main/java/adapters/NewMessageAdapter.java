/*
 * Lists followed users, searchable by title or email, for starting a new chat. items is the
 * caller's list, kept by reference. itemsFilter is the displayed copy that counting, binding and
 * clicks read, and CustomFilter rebuilds it on the main thread in publishResults. The user id
 * given to the constructor passes into every UsersViewHolder, where SaveUserFollow sends it as
 * UserId in a follow or unfollow POST. Tapping a row stores the user's image in the Singleton and
 * opens ChatActivity with that user's id and title.
 */
package adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zallarel.sura2.ChatActivity;
import zallarel.sura2.R;

import models.MiHelper;
import models.PrefManager;
import models.Singleton;
import models.social.Followed;

import org.json.JSONObject;

public class NewMessageAdapter extends RecyclerView.Adapter<NewMessageAdapter.UsersViewHolder> implements Filterable {

    private List<Followed> items;
    private ArrayList<Followed> itemsFilter;
    private android.content.Context context;
    private CustomFilter mFilter;
    /**
     * The id sent as UserId by SaveUserFollow; each holder gets its own copy when created.
     */
    private int _iduser;

    public NewMessageAdapter(List<Followed> items, Context context, int iduser) {
        this.context = context;
        _iduser = iduser;
        this.items = items;
        itemsFilter = new ArrayList<>();
        itemsFilter.addAll(items);
        mFilter = new CustomFilter(this);
    }

    /**
     * Empties the caller's list too and notifies nothing, so the view updates only after a later
     * notify such as the one in addAll.
     */
    public void clear() {
        items.clear();
        itemsFilter.clear();

    }

    /**
     * Appends to both lists without clearing first, unlike MessageAdapter.addAll. Calling it twice
     * with the same list shows each user twice unless clear runs in between.
     */
    public void addAll(List<Followed> list) {
        items.addAll(list);
        itemsFilter.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return itemsFilter.size();
    }

    public List<Followed> getList(){
        return itemsFilter;
    }

    @Override
    public UsersViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.base_new_message, viewGroup, false);
        return new UsersViewHolder(view, context,this,_iduser);
    }

    @Override
    public void onBindViewHolder(UsersViewHolder viewHolder, int i) {

        // A non-empty image string is Base64-decoded and set directly as a bitmap on the main
        // thread. An empty one shows default_user. Title and email then fill the two text fields.
        if(itemsFilter.get(i).getImagen().length() > 0) {
            byte[] decodedString = Base64.decode(itemsFilter.get(i).getImagen(), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            viewHolder.imagen.setImageBitmap(decodedByte);
        }
        else{
            viewHolder.imagen.setImageResource(R.drawable.default_user);
        }
        viewHolder.titulo.setText(itemsFilter.get(i).getTitulo());
        viewHolder.correo.setText(itemsFilter.get(i).getCorreo());
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public class CustomFilter extends Filter {

        private NewMessageAdapter listAdapter;

        private CustomFilter(NewMessageAdapter listAdapter) {
            this.listAdapter = listAdapter;
        }

        /**
         * Case-insensitive substring match on title or email, built in a new list off the main
         * thread; publishResults puts it into itemsFilter. An empty constraint restores the full
         * list.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final List<Followed> filtered = new ArrayList<>();
            final FilterResults results = new FilterResults();
            if (constraint.length() == 0) {
                filtered.addAll(items);
            } else {
                final String filterPattern = constraint.toString().toLowerCase().trim();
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
            // Replaces the contents of itemsFilter in place and redraws all rows.
            itemsFilter.clear();
            itemsFilter.addAll((List<Followed>) results.values);
            listAdapter.notifyDataSetChanged();
        }
    }

    public static class UsersViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView imagen;
        public TextView titulo;
        public TextView correo;
        RelativeLayout relativeLayout;
        public Context contextActivity;
        public NewMessageAdapter userAppAdapter;
        int _iduser;


        public UsersViewHolder(View itemView, Context ca, NewMessageAdapter ua, int iduser) {
            super(itemView);
            _iduser=iduser;
            imagen = (ImageView) itemView.findViewById(R.id.field_photo);
            titulo = (TextView) itemView.findViewById(R.id.fieldName);
            correo = (TextView) itemView.findViewById(R.id.fieldEmail);
            relativeLayout = (RelativeLayout) itemView.findViewById(R.id.item);
            contextActivity = ca;
            userAppAdapter = ua;
            // Only the whole row layout gets the click listener, so onClick's id check always
            // matches it.
            relativeLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // The item is looked up in itemsFilter, so the position matches the row as currently
            // filtered.
            Followed item = userAppAdapter.itemsFilter.get(getAdapterPosition());

            if (v.getId()==relativeLayout.getId()){
                GoToMessage(item.getUserId(), item.getImagen(), item.getTitulo());
            }
        }

        public void GoToMessage(int userId, String imagen, String titulo){
            Intent intent = new Intent(contextActivity, ChatActivity.class);
            intent.putExtra("UserTo", userId);
            Singleton.getInstance().setPhotoChat(imagen);
            intent.putExtra("NameUser", titulo);
            // FLAG_ACTIVITY_NEW_TASK lets the start work even when contextActivity is not an
            // Activity. No chat key extra is added, unlike the message list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            contextActivity.startActivity(intent);
        }

        /**
         * Posts a follow change for userIdFollow on behalf of _iduser, with IsFollow sent as the
         * text "true" or "false". A successful reply is ignored.
         */
        public void SaveUserFollow(final int userIdFollow, final boolean isFollow){
            RequestQueue queue = Volley.newRequestQueue(contextActivity);

            Map<String, String> params = new HashMap<String, String>();
            params.put("UserId", String.valueOf(_iduser));
            params.put("UserFollowId", String.valueOf(userIdFollow));
            params.put("IsFollow", String.valueOf(isFollow));

            final MiHelper mHelper = new MiHelper();
            final PrefManager prefManager=new PrefManager(contextActivity);

            JSONObject jsonRequest = new JSONObject(params);

            JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, mHelper.getURL() + "UsersAPI/SaveUserFollow", jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // A dialog appears only for a timeout with no HTTP response; other
                            // failures are dropped silently. Its button calls SaveUserFollow again
                            // with the same arguments, which builds a new queue and request each
                            // time.
                            if (volleyError.networkResponse == null){
                                if (volleyError.getClass().equals(TimeoutError.class)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(contextActivity);
                                    builder.setTitle("Error en la conexión");
                                    builder.setMessage("Vuelva a intentarlo.")
                                            .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    SaveUserFollow(userIdFollow, isFollow);
                                                }
                                            }).show();
                                }
                            }
                        }
                    }) {
                //This is for Headers If You Needed
                @Override
                public Map<String, String> getHeaders() {
                    // Built again for each request. The stored credentials pass through
                    // mHelper.decodeBase64 and are read as UTF-8 to form a bearer Authorization
                    // header.
                    Map<String, String> params = new HashMap<String, String>();
                    String postToken = "";
                    try {
                        postToken = new String(mHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    params.put("Authorization", String.format("bearer %s", postToken));
                    return params;
                }};
            // Timeout comes from MiHelper.TIMEOUT_VOLLEY with one retry. With a multiplier of 1,
            // Volley doubles the timeout for that retry.
            objectRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, 1, 1f));
            queue.add(objectRequest);
        }
    }
}
