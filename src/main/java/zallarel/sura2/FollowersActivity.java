/*
 * Shows a paged list of followers for either the signed-in user or another profile, and lets the
 * list's adapter send follow or unfollow changes back to the server. onCreate picks the profile id
 * and starts the first load. Later loads come from pull-to-refresh, from scrolling to the end, and
 * from onResume. getFollowers posts one page of 15 users and either replaces the adapter's
 * contents or appends the page to the list it already holds. The page counter, the loading flag
 * and one shared progress dialog are the state these paths share.
 */
package zallarel.sura2;

import adapters.UserAppAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.rollbar.android.Rollbar;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import models.MiHelper;
import models.PrefManager;
import models.Singleton;
import models.Util;
import models.social.Followed;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowersActivity extends AppCompatActivity {
    /**
     * Rows built from the server response; it grows across pages while scrolling appends, and is
     * replaced on a first or fresh load.
     */
    List<Followed> items;
    /**
     * _iduser is the signed-in user from Singleton; _iduser_actual is the profile whose followers
     * are shown, and it equals _iduser when no other profile was passed in.
     */
    int _iduser,_iduser_actual;
    UserAppAdapter listAdapter = null;
    ProgressDialog progressDialog = null;
    /**
     * Snapshot of the layout manager counts taken on each downward scroll to decide whether the
     * last row has been reached.
     */
    int visibleItemCount,pastVisiblesItems,totalItemCount;
    /**
     * True while a getFollowers request is in flight; the refresh, scroll and resume paths skip
     * starting a new load while it is set.
     */
    boolean loading = false;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Points at this activity so the anonymous listeners can hand it to the adapter, which is
     * given the activity itself rather than a plain Context.
     */
    FollowersActivity ref;
    private RecyclerView recycler;
    EditText txtSearch;
    Context miContex;
    Util objUtilidades;
    /**
     * Zero-based page index sent as PageIndex; reset to 0 on refresh and resume, incremented when
     * scrolling reaches the end.
     */
    int page = 0;
    MiHelper miHelper = null;
    PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        setContentView(R.layout.activity_followers);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(null);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        myToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        ref = this;
        miContex = this;
        objUtilidades = new Util();
        miHelper = new MiHelper();
        prefManager = new PrefManager(this);

        Singleton singleton = Singleton.getInstance();
        // The Singleton's database context is set only when it has no name loaded, before its user
        // id is read on the next line.
        if (singleton.getName() == null || singleton.getName().length() == 0) {
            singleton.setContextDB(this.getApplicationContext());
        }
        _iduser = singleton.getUserID();

        TextView txt = (TextView) findViewById(R.id.titulo);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/DINPro-Bold.otf");
        txt.setTypeface(font);

        txtSearch = (EditText) findViewById(R.id.txtSearch);

        recycler = (RecyclerView)findViewById(R.id.reciclador);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(miContex);
        recycler.setLayoutManager(linearLayoutManager);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.loading);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Empties the visible rows at once so the refreshed first page does not appear
                // after stale entries.
                if (listAdapter != null) {
                    listAdapter.clear();
                }
                page = 0;
                if (!loading) {
                    getFollowers(page,false);
                }
            }
        });

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Only downward scrolls can reach the end of the list, so upward scrolls skip the
                // end-of-list check.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                    if (!loading) {
                        // The end is reached when the first visible position plus the visible
                        // child count covers every item, e.g. 10 + 5 >= 15 loads the next page.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // The page field is advanced before the call, so a failed request that
                            // is never retried leaves the counter one page ahead.
                            page++;
                            swipeRefreshLayout.setRefreshing(true);
                            if (!loading) {
                                getFollowers(page,true);
                            }
                        }
                    }
                }
            }
        });

        // Online, the first page loads right away for the profile in the "idprofile" extra, or for
        // the signed-in user when there is no such extra.
        if (Util.compruebaConexion(this)) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                if(bundle.containsKey("idprofile")){
                    _iduser_actual = bundle.getInt("idprofile");
                    getFollowers(page,false);
                }else {
                    _iduser_actual = _iduser;
                    getFollowers(page,false);
                }
            }else {
                _iduser_actual = _iduser;
                getFollowers(page,false);
            }
        } else {
            // Offline, the profile id is still resolved the same way so that the Retry button in
            // the dialog requests the right user's followers.
            _iduser_actual = getIntent().getIntExtra("idprofile", _iduser);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error en la conexión");
            builder.setMessage("Error no tienes conexión a internet.")
                    .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            getFollowers(page,false);
                        }
                    });
            builder.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is only set once a response has arrived, so this reload runs only after a
        // list has already been shown, e.g. on return from another screen.
        if (listAdapter != null) {
            listAdapter.clear();
            page = 0;
            if (!loading) {
                getFollowers(page,false);
            }
        }
    }

    /**
     * Posts one page request for _iduser_actual's followers. When addLista is true the response is
     * appended to the rows already held, and when false it replaces them. The page parameter
     * shadows the field, so a retry resends the same index.
     */
    public void getFollowers(final int page, final Boolean addLista) {
        // Set before the request goes out so the swipe and scroll listeners do not start an
        // overlapping load. It is cleared in the success and error listeners.
        loading = true;
        // The dialog is built and shown only while the field is null; later calls reuse the
        // existing dialog without calling show again.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(miHelper.loadinMsg);
            progressDialog.show();
        }
        //Fin ProgressDialog
        RequestQueue queue = Volley.newRequestQueue(this);
        Map<String, String> postParam = new HashMap<String, String>();
        // When the viewer looks at their own list, UserIdVisited is sent as the literal text
        // "null" and not as a user id.
        if(_iduser == _iduser_actual) {
            postParam.put("UserId", String.valueOf(_iduser));
            postParam.put("UserIdVisited", "null");
        }else{
            postParam.put("UserId", String.valueOf(_iduser));
            postParam.put("UserIdVisited", String.valueOf(_iduser_actual));
        }
        postParam.put("Width", "150");
        postParam.put("Height", "150");
        postParam.put("PageIndex", String.valueOf(page));
        // A page holds 15 users, so PageIndex 2 asks the server for the third block of 15.
        postParam.put("PageSize", "15");
        postParam.put("SearchQuery", "");
        Log.e("followers called","page "+page);

        JSONObject jsonObject = new JSONObject(postParam);
        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, miHelper.getURL() + "UsersAPI/GetUserFollowers", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    loading = false;
                    progressDialog.dismiss();

                    if(response.getBoolean("Result")){

                        // A fresh list is started on the first load or when replacing; when
                        // appending, the previous pages stay in items and the new rows go after
                        // them.
                        if(listAdapter == null || !addLista){
                            items = new ArrayList<>();
                        }
                        JSONArray userArray = response.getJSONArray("UserArray");
                        Log.e("followers",userArray.length()+" length");
                        for (int i = 0; i < userArray.length(); i++) {
                            JSONObject objUser = userArray.getJSONObject(i);
                            // The last Followed argument is true only for the entry whose UserId
                            // matches the signed-in user; every other entry gets false.
                            if(objUser.getInt("UserId") != _iduser) {
                                items.add(new Followed(objUser.getInt("UserId"), objUser.getString("Picture"), objUser.getString("Email"), objUser.getString("Name"), objUser.getBoolean("IsFollow"), false));
                            }else{
                                items.add(new Followed(objUser.getInt("UserId"), objUser.getString("Picture"), objUser.getString("Email"), objUser.getString("Name"), objUser.getBoolean("IsFollow"), true));
                            }
                        }

                        // The first successful response creates the adapter; later responses
                        // refill the existing one so the RecyclerView keeps the same adapter.
                        if(listAdapter == null) {
                            listAdapter = new UserAppAdapter(items, ref, _iduser);
                            recycler.setAdapter(listAdapter);
                        }
                        else{
                            if(!addLista){
                                listAdapter.clear();
                                listAdapter.addAll(items);
                            }else{
                                // When appending, a copy of the whole accumulated list is taken
                                // before the adapter is cleared, and the copy then refills it, so
                                // all pages loaded so far are shown again.
                                List<Followed> newList = new ArrayList<>();
                                newList.addAll(items);
                                listAdapter.clear();
                                listAdapter.addAll(newList);
                            }
                        }
                    }
                    // This runs even when Result is false, so the refresh spinner stops whether or
                    // not rows were returned.
                    swipeRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
                    // A missing key or malformed JSON ends up here; loading was already cleared on
                    // the first line of the try, so new loads can still start.
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                progressDialog.dismiss();
                swipeRefreshLayout.setRefreshing(false);
                // Only timeouts with no network response get a Retry dialog; every other error
                // just clears the loading state and the spinners.
                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(miContex);
                        builder.setTitle("Error en la conexión");
                        builder.setMessage("Vuelva a intentarlo.")
                                .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        getFollowers(page,addLista);
                                    }
                                }).show();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // The stored credentials are Base64-decoded as UTF-8 and sent as a bearer token;
                // if decoding throws, the header carries "bearer " with an empty value.
                Map<String, String> params = new HashMap<String, String>();
                String decoded = "";
                try {
                    decoded = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("Authorization", String.format("bearer %s", decoded));
                return params;
            }
        };
        // Uses MiHelper's timeout with Volley's default retry count and backoff multiplier.
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjRequest);
    }

    /**
     * Called with the user to follow or unfollow and the new state. It posts that choice for the
     * signed-in user and only waits for the answer to close its dialog. A timeout offers to resend
     * the same pair.
     */
    public void SaveUserFollow(final int userIdFollow, final boolean isFollow){
        // Each call makes a new dialog and stores it in the shared field, replacing the one
        // getFollowers created and later reuses.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(miHelper.loadinMsg);
        progressDialog.show();
        RequestQueue queue = Volley.newRequestQueue(this);
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("UserId", String.valueOf(_iduser));
        postParam.put("UserFollowId", String.valueOf(userIdFollow));
        postParam.put("IsFollow", String.valueOf(isFollow));

        JSONObject jsonObject = new JSONObject(postParam);

        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, miHelper.getURL() + "UsersAPI/SaveUserFollow", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The dialog is closed before Result is read, so a response without that key
                    // still closes it before the catch runs.
                    progressDialog.dismiss();
                    response.getBoolean("Result");
                } catch (Exception e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // As in getFollowers, a Retry is offered only for timeouts that got no network
                // response; other failures close the dialog and stop there.
                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(miContex);
                        builder.setTitle("Error en la conexión");
                        builder.setMessage("Vuelva a intentarlo.")
                                .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        SaveUserFollow(userIdFollow,isFollow);
                                    }
                                })
                                .show();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                String decoded = "";
                try {
                    decoded = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("Authorization", String.format("bearer %s", decoded));
                return params;
            }
        };
        // Same timeout and retry settings as the follower list request.
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item with a null title goes back; the item is still passed to the superclass
        // afterwards.
        if(item.getTitle() == null){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
