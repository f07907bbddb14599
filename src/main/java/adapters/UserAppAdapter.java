/*
 * Shows a searchable RecyclerView list of users, each with a photo, name, email and a follow icon,
 * and lets the viewer follow or unfollow them. The adapter keeps two lists: items holds every
 * entry, and itemsFilter holds the entries shown, which CustomFilter rebuilds from items for each
 * search text. Each view holder reads its entry from the adapter's itemsFilter. Tapping the photo,
 * title or row opens a profile screen, and tapping the icon posts the new follow state with Volley
 * and marks the entry in place. The behaviour also depends on the hosting Context: a
 * VotersByUserActivity hides the icon and ignores taps, and a GetSocialActivity disables profile
 * navigation.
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zallarel.sura2.GetSocialActivity;
import zallarel.sura2.ProfileActivity;
import zallarel.sura2.R;
import zallarel.sura2.VotersByUserActivity;

import models.MiHelper;
import models.PrefManager;
import models.Singleton;
import models.social.Followed;

import org.json.JSONObject;

public class UserAppAdapter extends RecyclerView.Adapter<UserAppAdapter.UsersViewHolder>
        implements Filterable {

    /**
     * Full list that every filter pass starts from; the constructor keeps the caller's list itself
     * here, not a copy.
     */
    private List<Followed> items;
    /**
     * Entries currently displayed; getItemCount, binding and click handling all index into this
     * list, never into items.
     */
    private ArrayList<Followed> itemsFilter;
    private Context context;
    private CustomFilter mFilter;
    /**
     * Id of the viewing user; it grays that user's own icon, blocks opening their own profile, and
     * is sent as UserId when saving a follow.
     */
    private int user;

    public UserAppAdapter(Context c, int u) {
        this(new ArrayList<Followed>(), c, u);
    }

    public void clear() {
        items.clear();
        itemsFilter.clear();
    }

    /**
     * itemsFilter starts as a separate list holding the same Followed objects as items, so a state
     * change made through one list is seen through the other.
     */
    public UserAppAdapter(List<Followed> items, Context c, int u) {
        this.context = c;
        this.user = u;
        this.items = items;
        itemsFilter = new ArrayList<Followed>();
        itemsFilter.addAll(items);
        mFilter = new CustomFilter(UserAppAdapter.this);
    }

    /**
     * Appends to both lists so that new rows appear at once and also survive the next filter pass;
     * a null list is ignored.
     */
    public void addAll(List<Followed> list) {
        if (list != null) {
            this.items.addAll(list);
            this.itemsFilter.addAll(list);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Updates only the first entry whose user id matches, then stops. It does not notify the
     * adapter, because onClick has already swapped the icon image itself.
     */
    public void changeStatusItem(int id, boolean status){
        for(int i=0; i<itemsFilter.size();i++){
            if(itemsFilter.get(i).getUserId()==id) {
                itemsFilter.get(i).setFollow(status);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemsFilter.size();
    }

    /**
     * Returns the displayed list itself, not a copy, so changes made by the caller change what the
     * adapter shows.
     */
    public List<Followed> getList(){
        return itemsFilter;
    }

    @Override
    public UsersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.base_user_app, parent, false);
        return new UsersViewHolder(v, context, this, user);
    }

    @Override
    public void onBindViewHolder(UsersViewHolder holder, int position) {
        Followed f = itemsFilter.get(position);
        // A photo string equal to that exact file name is loaded from a bundled drawable, skipping
        // both the disk and memory caches. Any other non-empty string goes to the Base64 branch,
        // and an empty string falls back to the default user image.
        if (f.getImagen().length() > 0 && f.getImagen().equals("leyendas_del_servicio.png")) {
            Glide.with(context).load(R.drawable.leyendas_del_servicio)
                    .apply(new RequestOptions().dontAnimate().placeholder(R.drawable.default_user)
                            .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                    .into(holder.imagen);
        } else if (f.getImagen().length() > 0) {
            // Profile photo arrives as a Base64 string
            byte[] decoded = Base64.decode(f.getImagen(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
            Glide.with(context).load(bitmap)
                    .apply(new RequestOptions().dontAnimate().placeholder(R.drawable.default_user))
                    .into(holder.imagen);
        } else {
            Glide.with(context).load(R.drawable.default_user).into(holder.imagen);
        }
        holder.titulo.setText(f.getTitulo());
        holder.correo.setText(f.getCorreo());
        if (f.isFollow()) {
            holder.icon.setImageResource(R.drawable.follow_yes);
        } else {
            holder.icon.setImageResource(R.drawable.follow_no);
        }
        // This check runs after the follow_yes or follow_no choice, so for user id 10 or for the
        // viewer's own entry the gray icon always replaces it.
        if (f.getUserId() == 10 || f.getUserId() == user) {
            holder.icon.setImageResource(R.drawable.follow_gray);
        }
        if (context instanceof VotersByUserActivity) {
            holder.icon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Static holder that still reaches the adapter through userAppAdapter, so a click reads the
     * entry's current data from itemsFilter at the time of the click.
     */
    public static class UsersViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView imagen;
        public TextView titulo;
        public TextView correo;
        public ImageView icon;
        public RelativeLayout rlUser;
        public Context contextActivity;
        public UserAppAdapter userAppAdapter;
        int _iduser;
        /**
         * Created lazily on the first save and then reused by later saves from this holder.
         */
        RequestQueue queue;

        public UsersViewHolder(View v, Context contAct, UserAppAdapter userAdapter, int u) {
            super(v);
            _iduser= u;
            imagen = (ImageView) v.findViewById(R.id.field_photo);
            titulo = (TextView) v.findViewById(R.id.fieldName);
            correo = (TextView) v.findViewById(R.id.fieldEmail);
            icon = (ImageView) v.findViewById(R.id.fieldFollow);
            rlUser = (RelativeLayout) v.findViewById(R.id.rlUser);
            contextActivity = contAct;
            userAppAdapter = userAdapter;
            imagen.setOnClickListener(this);
            icon.setOnClickListener(this);
            rlUser.setOnClickListener(this);
            titulo.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be -1 (NO_POSITION) while the list is changing, and it can
            // point past a list that was just filtered shorter, so both bounds are checked before
            // reading the entry.
            if(getAdapterPosition() < userAppAdapter.itemsFilter.size() && getAdapterPosition()>=0) {
                Followed f = userAppAdapter.itemsFilter.get(getAdapterPosition());
                if(contextActivity instanceof VotersByUserActivity){
                    return;
                }
                // The photo, row and title taps share the same rule: they open a profile only
                // outside GetSocialActivity and only for a user other than the viewer.
                if (v.getId() == imagen.getId() && !(contextActivity instanceof GetSocialActivity)
                        && f.getUserId() != _iduser) {
                    GoToProfile(f.getUserId(), f.isFollow());
                }
                if (v.getId() == rlUser.getId() && !(contextActivity instanceof GetSocialActivity)
                        && f.getUserId() != _iduser) {
                    GoToProfile(f.getUserId(), f.isFollow());
                }
                // Legend entries ignore icon taps. The icon has no self-check, unlike the
                // navigation taps.
                if (v.getId() == icon.getId() && !f.isLegend()) {

                    ImageView i = (ImageView) v;
                    // Example: for an entry with isFollow true, the icon becomes follow_no, the
                    // server is asked to save false, and the shared Followed object is set to
                    // false. No notification is sent on unfollow.
                    if(f.isFollow()){
                        i.setImageResource(R.drawable.follow_no);
                        SaveUserFollow(f.getUserId(), false);
                        userAppAdapter.changeStatusItem(f.getUserId(), false);
                    }
                    else {
                        i.setImageResource(R.drawable.follow_yes);
                        SaveUserFollow(f.getUserId(), true);
                        notification(f.getUserId());
                        userAppAdapter.changeStatusItem(f.getUserId(), true);
                    }
                }
                if (v.getId() == titulo.getId() && !(contextActivity instanceof GetSocialActivity)
                        && f.getUserId() != _iduser) {
                    GoToProfile(f.getUserId(), f.isFollow());
                }

            }
        }

        public void GoToProfile(int id, boolean isFollow) {
            Intent intent = new Intent(contextActivity, ProfileActivity.class);
            intent.putExtra("userIdFollow", id);
            intent.putExtra("showButtons", true);
            intent.putExtra("isFollow", isFollow);
            // This flag lets startActivity succeed even when contextActivity is not an Activity
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            contextActivity.startActivity(intent);
        }

        /**
         * Sends a follow notification from the current user, taken from the Singleton, to userId.
         * If the Singleton has no name, the name is read from PrefManager instead.
         */
        public void notification(final int userId) {
            Singleton s = Singleton.getInstance();
            if (s.getContext() == null)
                s.setContext(contextActivity);

            int idFromUser = s.getUserID();
            String userName = s.getName();
            if (userName == null || userName.length() == 0) {
                PrefManager prefs = new PrefManager(contextActivity);
                userName = prefs.getName();
            }

            // Nothing is sent when users follow themselves or when the target is user id 10.
            if (idFromUser != userId && userId != 10) {
                s.SendNotification(MiHelper.NotificationContentFollow, userId, idFromUser, userName, 0);
            }
        }

        public void SaveUserFollow(final int userIdFollow, final boolean isFollow) {
            if (queue == null) {
                queue = Volley.newRequestQueue(contextActivity);
            }
            // All three values are sent as strings in a JSON body. For example, viewer 5 following
            // user 7 sends UserId "5", UserFollowId "7" and IsFollow "true".
            Map<String, String> params = new HashMap();
            params.put("UserId", String.valueOf(_iduser));
            params.put("UserFollowId", String.valueOf(userIdFollow));
            params.put("IsFollow", String.valueOf(isFollow));

            final MiHelper h = new MiHelper();
            final PrefManager prefs = new PrefManager(contextActivity);
            // The "followedchanged" flag that the legends screen reads is set before the request
            // is sent, so it is set even if the request fails.
            prefs.setValue("followedchanged", true);
            JSONObject jsonObj = new JSONObject(params);
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, h.getURL() + "UsersAPI/SaveUserFollow",
                    jsonObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // getBoolean throws if the Result key is missing or is not a boolean; the
                        // catch below then only logs it.
                        if(response.getBoolean("Result")){
                            //Se realizó correctamente.
                        }

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Only a timeout with no server response gets a dialog. The class check uses
                    // equals, so subclasses of TimeoutError and all other errors are dropped
                    // without a message.
                    if (error.networkResponse == null) {
                        if (error.getClass().equals(TimeoutError.class)) {
                            new AlertDialog.Builder(contextActivity).setTitle("Error en la conexión")
                                    .setMessage("Vuelva a intentarlo.")
                                    .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // The retry calls SaveUserFollow again with the same
                                            // arguments, which builds a new request and sets the
                                            // followedchanged flag again.
                                            SaveUserFollow(userIdFollow, isFollow);
                                        }
                                    }).show();
                        }
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> map = new HashMap<>();
                    String au = "";
                    try {
                        au = new String(h.decodeBase64(prefs.getUserCredentials()), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String authToken = String.format("bearer %s", au);
                    map.put("Authorization", authToken);
                    return map;
                }
            };

            // Uses the MiHelper.TIMEOUT_VOLLEY timeout with one retry after the first attempt, and
            // a backoff multiplier of 1 keeps the same timeout for the retry.
            req.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, 1, 1f));
            queue.add(req);
        }
    }

    @Override
    public Filter getFilter() {
        // Returns the single filter created in the constructor, so each search reuses it.
        return mFilter;
    }

    /**
     * Searches run through Android's Filter: performFiltering runs on a worker thread, and
     * publishResults then runs on the main thread.
     */
    public class CustomFilter extends Filter {
        private UserAppAdapter listAdapter;

        private CustomFilter(UserAppAdapter listAdapter) {
            super();
            this.listAdapter = listAdapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // A new list is built from items, which always holds the full list; publishResults
            // puts it into itemsFilter on the main thread.
            final List<Followed> filtered = new ArrayList<>();
            final FilterResults results = new FilterResults();
            // An empty query restores every entry. Otherwise the query is lowercased and trimmed,
            // and an entry matches when its title or its email contains it. For example, "ana"
            // matches the title "Ana" and also any email address that contains "ana".
            if (charSequence.length() == 0) {
                filtered.addAll(items);
            } else {
                final String filter = charSequence.toString().toLowerCase().trim();
                for (final Followed i : items) {
                    if (i.getTitulo().toLowerCase().contains(filter) ||
                            i.getCorreo().toLowerCase().contains(filter)) {
                        filtered.add(i);
                    }
                }
            }
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The displayed list is replaced in place rather than reassigned, because the holders
            // and getList callers keep a reference to this same object.
            itemsFilter.clear();
            itemsFilter.addAll((List<Followed>) filterResults.values);
            listAdapter.notifyDataSetChanged();
        }
    }

}
