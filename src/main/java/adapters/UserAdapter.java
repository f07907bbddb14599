/*
 * Shows a searchable list of users as RecyclerView rows, each with a photo, name, email and vote
 * button, and sends vote changes to a web API through Volley. The adapter keeps two lists: items
 * holds every user and itemsFilter holds the rows on screen. CustomFilter rebuilds itemsFilter
 * from items, and the row count, binding and clicks all read itemsFilter. Tapping the photo, name
 * or email opens ProfileActivity. Tapping the vote button calls GetUser, which posts to
 * UsersAPI/GetUser and then either shows ModalVoteLegend or calls SaveUserVote; when that save
 * succeeds, the matching row's voted flag flips and the list redraws.
 */
package adapters;

import adapters.models.User;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

import zallarel.sura2.ProfileActivity;
import zallarel.sura2.R;

import models.MiHelper;
import models.ModalVoteLegend;
import models.PrefManager;
import models.Singleton;

import org.json.JSONObject;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.FollowedViewHolder> implements Filterable {
    /**
     * items is the caller's list, held by reference. itemsFilter is the adapter's own list of rows
     * currently shown. Both lists hold the same User objects, so a flag changed through one is
     * seen through the other.
     */
    private ArrayList<User> items, itemsFilter;
    private CustomFilter mFilter;
    private Activity legendActivity;
    /**
     * Tells whether a new vote may be cast. The constructor sets it, the vote click refreshes it
     * from prefManager.isAvailable(), and GetUser reads it to decide between the modal and a
     * direct save.
     */
    public boolean IsAvailable;
    /**
     * Created on the first bind from the application context; the holders create their own queues
     * separately.
     */
    RequestQueue mRequestQueue;

    public UserAdapter(ArrayList<User> items, Activity _legendActivity, boolean IsAvailable) {
        this.legendActivity = _legendActivity;
        this.IsAvailable = IsAvailable;

        this.items = items;
        // itemsFilter gets its own ArrayList, so publishResults can clear and refill it without
        // emptying items.
        this.itemsFilter = new ArrayList<User>();
        this.itemsFilter.addAll(items);
        this.mFilter = new CustomFilter(UserAdapter.this);
    }

    @Override
    public int getItemCount() {
        // Positions everywhere in this adapter index the filtered list, not items.
        return itemsFilter.size();
    }

    /**
     * Both lists are cleared, so a later filter run cannot bring back users from before the clear.
     */
    public void clear() {
        items.clear();
        itemsFilter.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends to both lists without re-running the current constraint, so new users show up even
     * while a search text is active.
     */
    public void addAll(List<User> list) {
        items.addAll(list);
        itemsFilter.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are stored as strings and parsed here; a non-numeric id throws
        // NumberFormatException.
        return Integer.parseInt(itemsFilter.get(position).getId());
    }

    /**
     * Flips the voted flag of the first visible row whose id matches, then redraws the whole list.
     * If that user is filtered out, nothing changes. Because the User object is shared, the flag
     * also changes in items.
     */
    public void UpdateColorItem(int _iduser_vote){
        for (int i = 0; i < itemsFilter.size(); i++) {
            if(_iduser_vote != Integer.parseInt(itemsFilter.get(i).getId())){
                continue;
            }
            if(!itemsFilter.get(i).isVoted()){
                itemsFilter.get(i).setVoted(true);
            }else{
                itemsFilter.get(i).setVoted(false);
            }
            notifyDataSetChanged();
            break;
        }
    }

    /**
     * Returns the live list rather than a copy; changes made by the caller affect later filtering.
     */
    public ArrayList<User> getList() {
        return items;
    }

    /**
     * Returns the live list of shown rows, which publishResults refills in place, so the reference
     * stays current.
     */
    public ArrayList<User> getListFiltered() {
        return itemsFilter;
    }

    @Override
    public UserAdapter.FollowedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View itemView = LayoutInflater.from(legendActivity).inflate(R.layout.base_user, parent, false);
        return new UserAdapter.FollowedViewHolder(itemView, legendActivity, UserAdapter.this);
    }

    @Override
    public void onBindViewHolder(final UserAdapter.FollowedViewHolder holder, final int position) {
        if (this.mRequestQueue == null) {
            this.mRequestQueue = Volley.newRequestQueue(legendActivity.getApplicationContext());
        }

        User item = itemsFilter.get(position);
        // The picture is a Base64 string. The else branch must set the default image because a
        // recycled holder would otherwise keep the previous user's photo.
        if (item.getPicture().length() > 0) {
            // Decodes the string to bytes and then to a Bitmap. Glide gets the Bitmap with disk
            // and memory caching turned off, since the source already sits in memory.
            byte[] decodedByte = Base64.decode(item.getPicture(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);

            Glide.with(legendActivity)
                    .load(bitmap)
                    .apply(new RequestOptions().dontAnimate()
                            .placeholder(R.drawable.default_user)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)).into(holder.imagen);
        }else{
            holder.imagen.setImageResource(R.drawable.default_user);
        }

        // Each branch sets text, background and text color, so a recycled holder never shows the
        // previous row's vote state.
        if(item.isVoted()){
            holder.btnVote.setText("Ya has votado");
            holder.btnVote.setBackgroundResource(R.drawable.bg_green);
            holder.btnVote.setTextColor(Color.parseColor("#FFFFFF"));
        }else{
            holder.btnVote.setText("Votar");
            holder.btnVote.setBackgroundResource(R.drawable.border_green);
            holder.btnVote.setTextColor(Color.parseColor("#00A396"));
        }

        holder.titulo.setText(item.getTitulo());
        holder.correo.setText(item.getCorreo());
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Inner class, so performFiltering reads the outer items list and publishResults writes the
     * outer itemsFilter.
     */
    public class CustomFilter extends Filter {
        private UserAdapter listAdapter;

        private CustomFilter(UserAdapter listAdapter) {
            super();
            this.listAdapter = listAdapter;
        }

        /**
         * Builds a new list from items on the filter's thread. publishResults puts it into
         * itemsFilter on the main thread and notifies the adapter.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final List<User> filtered = new ArrayList<>();
            FilterResults results = new FilterResults();

            // An empty search restores every user in the order of items.
            if (constraint.length() == 0) {
                filtered.addAll(items);
            } else {
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (final User item : items) {
                    if (item.getTitulo().toLowerCase().contains(filterPattern) || item.getCorreo().toLowerCase().contains(filterPattern)) {
                        filtered.add(item);
                    }
                }
            }

            // Only the new list is returned; items and itemsFilter are not touched on the
            // background thread.
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Clears and refills the same list object on the main thread, then notifies so
            // getItemCount reads the new size.
            itemsFilter.clear();
            itemsFilter.addAll((List<User>) filterResults.values);
            this.listAdapter.notifyDataSetChanged();
        }
    }

    public static class FollowedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView imagen;
        public TextView titulo;
        public TextView correo;
        public Button btnVote;
        public Activity legendActivity;
        public UserAdapter userAdapter;
        PrefManager prefManager;
        /**
         * Created on the first GetUser or SaveUserVote call from this holder and reused after
         * that.
         */
        RequestQueue queue;

        public FollowedViewHolder(View view, Activity legendActivity, UserAdapter _userAdapter) {
            super(view);
            imagen = (ImageView) view.findViewById(R.id.field_photo);
            titulo = (TextView) view.findViewById(R.id.fieldName);
            correo = (TextView) view.findViewById(R.id.fieldEmail);
            btnVote = (Button) view.findViewById(R.id.vote);

            this.legendActivity = legendActivity;
            this.userAdapter = _userAdapter;
            this.prefManager = new PrefManager(legendActivity);

            // One listener serves all four views; onClick tells them apart by view id.
            this.imagen.setOnClickListener(this);
            this.btnVote.setOnClickListener(this);
            this.titulo.setOnClickListener(this);
            this.correo.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks read the user from the filtered list at the holder's current adapter
            // position, which is unset (-1) until the next layout after a data change.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            final User item = userAdapter.itemsFilter.get(getAdapterPosition());

            if (view.getId() == R.id.field_photo) {
                // The boolean passed on is whatever prefManager.getValue returns for the key
                // "followed" plus the user id, with item.isFollow() as the second argument. The
                // photo, name and email branches behave the same.
                GoToProfile(Integer.parseInt(item.getId()), this.prefManager.getValue("followed" + item.getId(), item.isFollow()));
            }else if (view.getId() == R.id.fieldName) {
                GoToProfile(Integer.parseInt(item.getId()), this.prefManager.getValue("followed" + item.getId(), item.isFollow()));
            }else if (view.getId() == R.id.fieldEmail) {
                GoToProfile(Integer.parseInt(item.getId()), this.prefManager.getValue("followed" + item.getId(), item.isFollow()));
            } else if (view.getId() == R.id.vote) {
                // Tapping a row that is already voted calls GetUser with vote false. GetUser then
                // always saves an inactive vote, and on success UpdateColorItem flips the row back
                // to "Votar".
                if (item.isVoted()) {
                    int _iduser = Singleton.getInstance().getUserID();
                    GetUser(Integer.parseInt(item.getId()), _iduser, false);
                } else {
                    // Availability is re-read from preferences before each new vote, so the
                    // adapter flag stays in step with the stored value.
                    userAdapter.IsAvailable = this.prefManager.isAvailable();
                    if(userAdapter.IsAvailable){
                        // item is not voted in this branch, so vote is always true here.
                        Boolean vote = !item.isVoted();
                        int _iduser = Singleton.getInstance().getUserID();
                        GetUser(Integer.parseInt(item.getId()), _iduser, vote);
                    }else{
                        if (item.isVoted()) {
                            int _iduser = Singleton.getInstance().getUserID();
                            GetUser(Integer.parseInt(item.getId()), _iduser, false);
                        }else{
                            // Shown when no further vote is available. The Cerrar button's
                            // listener is empty, so the dialog only closes.
                            new AlertDialog.Builder(this.legendActivity)
                                    .setMessage("Ya has votado por tres compañeros. No es posible votar por cuarta vez.")
                                    .setNegativeButton("Cerrar",
                                            new DialogInterface.OnClickListener(){
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which){
                                                }
                                            })
                                    .show();
                        }
                    }
                }
            }
        }

        public void GoToProfile(int userId, boolean isFollow) {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity run even when legendActivity is not a task
            // root. showButtons is always true from this list.
            Intent intent = new Intent(this.legendActivity, ProfileActivity.class);
            intent.putExtra("userIdFollow", userId);
            intent.putExtra("showButtons", true);
            intent.putExtra("isFollow", isFollow);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.e("isFollow", "" + isFollow);
            Log.e("userIdFollow", "" + userId);
            this.legendActivity.startActivity(intent);
        }

        /**
         * Fetches the listed user (_iduser_vote), then either opens the vote modal or saves directly.
         * The modal opens only when vote is true and voting is available; otherwise an inactive
         * vote is saved.
         */
        public void GetUser(final int _iduser_vote, final int _iduser, final Boolean vote) {
            final MiHelper miHelper = new MiHelper();
            // The spinner blocks touches outside it. It is dismissed on success, on a parse
            // exception and on any Volley error.
            final ProgressDialog progressDialog = new ProgressDialog(this.legendActivity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(miHelper.loadinMsg);

            progressDialog.show();

            if (this.queue == null) {
                this.queue = Volley.newRequestQueue(this.legendActivity);
            }

            Map<String, String> params = new HashMap<String, String>();
            // Asks for the listed user, not the signed-in one; Width is sent as the string "800".
            params.put("UserId", String.valueOf(_iduser_vote));
            params.put("Width", "800");

            JSONObject parametros = new JSONObject(params);
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, miHelper.getURL() + "UsersAPI/GetUser/", parametros, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        progressDialog.dismiss();
                        // When Result is false, a toast is shown and nothing is saved.
                        if (response.getBoolean("Result")) {
                            // Any missing key throws JSONException; the catch below only dismisses
                            // the spinner and logs the error.
                            models.auth.User user = new models.auth.User(response.getInt("UserId"), response.getString("Name"), "", response.getString("Company"), response.getString("City"), response.getString("Email"), response.getInt("CompanyId"), response.getInt("CityId"), 1, response.getString("Picture"));

                            // The modal receives the adapter, the fetched user, the signed-in id
                            // and the vote flag, so the next step happens there instead of in
                            // SaveUserVote.
                            if(userAdapter != null && userAdapter.IsAvailable && vote){
                                ModalVoteLegend.newInstance(userAdapter, user, _iduser, vote, legendActivity).show(legendActivity.getFragmentManager(), null);
                            }else {
                                // Here the signed-in user's id goes into SaveUserVote's userId and
                                // the listed user's id into _iduser_vote.
                                SaveUserVote(_iduser, user.getId(), "", false);
                            }
                        } else {
                            Toast.makeText(legendActivity, "No fue posible votar por el usuario", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        progressDialog.dismiss();
                        ex.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Only a timeout with no network response offers a retry. Any other error
                    // closes the spinner and shows nothing.
                    progressDialog.dismiss();

                    if (error.networkResponse == null) {
                        if (error.getClass().equals(TimeoutError.class)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(legendActivity);
                            builder.setTitle("Error en la conexión");

                            builder.setMessage("Vuelva a intentarlo.")
                                    .setNegativeButton("Reintentar",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    // A retry repeats GetUser with the same arguments,
                                                    // so a new spinner and a new request are created.
                                                    GetUser(_iduser_vote, _iduser, vote);
                                                }
                                            }).show();
                        }
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    String token = "";
                    // The stored credentials are Base64-decoded and read as UTF-8 to form the
                    // token. UTF-8 is always supported in Java, so this catch does not trigger in
                    // practice.
                    try {
                        byte[] ctoken = miHelper.decodeBase64(prefManager.getUserCredentials());
                        token = new String(ctoken, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    params.put("Authorization", String.format("bearer %s", token));
                    return params;
                }
            };

            // Volley calls the error listener only after the default number of retries, each
            // waiting MiHelper.TIMEOUT_VOLLEY scaled by the default backoff.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            this.queue.add(jsonRequest);
        }

        /**
         * Works like the adapter's method, but from the holder; it runs after a successful save
         * and flips the flag rather than setting it. A new vote therefore turns the row green, and
         * a withdrawn vote turns it back.
         */
        public void UpdateColorItem(int _iduser_vote){
            for (int i = 0; i < this.userAdapter.itemsFilter.size(); i++) {
                if(_iduser_vote != Integer.parseInt(userAdapter.itemsFilter.get(i).getId())){
                    continue;
                }
                if(!userAdapter.itemsFilter.get(i).isVoted()){
                    userAdapter.itemsFilter.get(i).setVoted(true);
                }else{
                    userAdapter.itemsFilter.get(i).setVoted(false);
                }
                userAdapter.notifyDataSetChanged();
                break;
            }
        }

        /**
         * The request sends userId as "UserId" and _iduser_vote as "UserIdVote". Description and
         * IsActive are sent as strings.
         */
        public void SaveUserVote(final int userId, final int _iduser_vote, final String description, boolean isActive) {
            final MiHelper miHelper = new MiHelper();
            // This local PrefManager shadows the holder's field; getHeaders reads this one.
            final PrefManager prefManager = new PrefManager(this.legendActivity);
            if (this.queue == null) {
                this.queue = Volley.newRequestQueue(this.legendActivity);
            }

            Map<String, String> params = new HashMap<String, String>();
            params.put("UserId", String.valueOf(userId));
            params.put("UserIdVote", String.valueOf(_iduser_vote));
            params.put("Description", description);
            // isActive goes out as the text "true" or "false"; a withdrawal from GetUser always
            // sends "false".
            params.put("IsActive", String.valueOf(isActive));

            JSONObject parametros = new JSONObject(params);
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, miHelper.getURL() + "UsersAPI/SaveUserVote", parametros, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e("Response", response.toString());
                    try {
                        // A false or missing Result leaves the row unchanged and shows no toast.
                        Boolean success = response.getBoolean("Result");
                        if (success) {
                            // _iduser_vote is the listed user's id, which matches the row ids in
                            // itemsFilter.
                            UpdateColorItem(_iduser_vote);
                            Toast.makeText(legendActivity, "Voto guardado exitosamente", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                // Errors are ignored here, so a failed save gives no feedback and the button keeps
                // its old state.
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    String token = "";
                    try {
                        byte[] ctoken = miHelper.decodeBase64(prefManager.getUserCredentials());
                        token = new String(ctoken, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    params.put("Authorization", String.format("bearer %s", token));
                    return params;
                }
            };

            // Uses the same timeout and retry settings as GetUser.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            this.queue.add(jsonRequest);
        }
    }
}
