/*
 * Shows the users who voted for the current user in a paged list, loaded seven at a time from the
 * UsersAPI/GetUserVotersByUserId endpoint. onCreate reads the user id from the Singleton and sets
 * up the toolbar. It also adds a pull-to-refresh that reloads from page 0 and a scroll listener
 * that asks for the next page when the end of the list is reached, then loads the first page or
 * offers a retry when offline. getVotes does all the loading: it sets the shared loading flag and
 * posts the request with a bearer header. Its callbacks clear the flag and either replace or
 * extend the list shown through UserAppAdapter, sharing the page counter and items list with the
 * listeners.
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
import android.view.MenuItem;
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

public class VotersByUserActivity extends AppCompatActivity{

    Context miContex;
    ProgressDialog progressDialog;
    String _nombre, _foto;
    /**
     * Id of the current user, read from the Singleton in onCreate, sent as UserId with each
     * request and passed to the adapter.
     */
    int _iduser;
    MiHelper miHelper;
    Util util;
    PrefManager prefManager;
    VotersByUserActivity ref;

    private RecyclerView recycler;

    /**
     * Set while a request is in flight, so the refresh and scroll listeners start only one request
     * at a time. The success and error callbacks clear it again.
     */
    boolean loading = false;
    /**
     * Index of the last page requested; the scroll listener raises it by one before each next-page
     * request and a refresh resets it to 0.
     */
    int page = 0;
    /**
     * Snapshot of the layout manager's child count, item count and first visible position,
     * refreshed on each downward scroll.
     */
    int visibleItemCount, totalItemCount, pastVisiblesItems;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Null until the first successful response creates it, which is why the refresh listener
     * checks it before clearing.
     */
    UserAppAdapter listAdapter = null;
    /**
     * Voters gathered from the responses; a first or non-paging load starts a new list, while a
     * paging load keeps adding to it.
     */
    List<Followed> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        setContentView(R.layout.activity_voters_by_user);
        miContex = this;
        util = new Util();
        ref = this;
        miHelper = new MiHelper();
        prefManager = new PrefManager(this);

        Singleton singleton = Singleton.getInstance();
        // When the singleton has no name yet, it is given the application context before the
        // user's name, photo and id are read from it.
        if(singleton.getName() == null || singleton.getName().length() == 0) {

            singleton.setContextDB(getApplicationContext());

        }
        _nombre = singleton.getName();
        _foto = singleton.getPhoto();
        _iduser =  singleton.getUserID();

        Toolbar myToolbar = (Toolbar) this.findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(null);

        // The action bar's own up arrow stays off; the toolbar gets its own navigation icon
        // instead, and its click reaches onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        myToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        // Fonts
        Typeface fontTitulo = Typeface.createFromAsset(getAssets(), "fonts/DINPro-Bold.otf");

        TextView tv_titulo = (TextView) findViewById(R.id.titulo);
        tv_titulo.setTypeface(fontTitulo);

        recycler = (RecyclerView) findViewById(R.id.reciclador);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(miContex);
        recycler.setLayoutManager(linearLayoutManager);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.loading);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first empties the screen at once; the reload then asks for page 0
                // without paging, so the response starts a fresh items list.
                if (listAdapter != null) {
                    listAdapter.clear();
                }
                page = 0;

                // If a request is already running, the reload is skipped, yet the list stays
                // cleared and page stays 0.
                if (!loading) {
                    getVotes(page, false);
                }
            }
        });

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can lead to a next-page request.
                if (dy > 0) {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                    if (!loading) {
                        // The end is reached when the visible rows plus those scrolled past cover
                        // every item; for example, 4 rows visible from position 3 of 7 items gives
                        // 4 + 3 = 7 >= 7, so page goes from 0 to 1.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            page++;
                            swipeRefreshLayout.setRefreshing(true);
                            if (!loading) {
                                getVotes(page, true);
                            }
                        }
                    }
                }
            }
        });

        // Without a connection, a dialog offers a retry whose button calls getVotes with the
        // current page without checking the connection again.
        if (Util.compruebaConexion(this)) {

            getVotes(page, false);

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error en la conexión");
            builder.setMessage("Error no tienes conexión a internet.")
                    .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getVotes(page, false);
                        }
                    });
            builder.show();
        }

    }
    /**
     * Loads one page of voters: pageIndex goes to the server as PageIndex, and paginar tells the
     * success callback whether to add the page to the earlier items (true) or start over (false).
     */
    public void getVotes(final int pageIndex, final Boolean paginar) {

        loading = true;

        // A new dialog is built for each call and kept in the field so the callbacks can dismiss
        // it; a new Volley queue is likewise built per call.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(miHelper.loadinMsg);
        progressDialog.show();
        RequestQueue queue = Volley.newRequestQueue(this);

        Map<String, String> params = new HashMap<String, String>();

        params.put("UserId", String.valueOf(_iduser));
        // Asks for 150 by 150 pictures, seven voters per page and no search filter.
        params.put("Width", "150");
        params.put("Height", "150");
        params.put("PageIndex", String.valueOf(pageIndex));
        params.put("PageSize", "7");
        params.put("SearchQuery", "");


        JSONObject parametros = new JSONObject(params);

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                miHelper.getURL() + "UsersAPI/GetUserVotersByUserId",
                parametros,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            loading = false;

                            progressDialog.dismiss();

                            // When Result is false, the list is left as it was and only the
                            // refresh spinner is stopped below.
                            if (response.getBoolean("Result")) {

                                if(listAdapter == null || !paginar) items = new ArrayList<Followed>();

                                JSONArray arrVoters = response.getJSONArray("ArrayUserVoters");

                                for (int i = 0; i < arrVoters.length(); i++) {

                                    JSONObject votante = arrVoters.getJSONObject(i);

                                    // Each voter is built from its id, picture, email and name,
                                    // with both boolean flags set to false.
                                    items.add(new Followed(
                                            votante.getInt("UserId"),
                                            votante.getString("Picture"),
                                            votante.getString("Email"),
                                            votante.getString("Name"),
                                            false,
                                            false
                                    ));

                                }

                                // The first successful load creates the adapter on the items list
                                // and attaches it to the recycler; later loads reuse that adapter.
                                if(listAdapter == null) {
                                    listAdapter = new UserAppAdapter(items, ref, _iduser);
                                    recycler.setAdapter(listAdapter);
                                }else{
                                    if(!paginar){
                                        // A fresh load replaces the adapter's content with just
                                        // the new page.
                                        listAdapter.clear();
                                        listAdapter.addAll(items);
                                    }else{
                                        if(paginar){
                                            // For a paging load, items already holds every page
                                            // since the last reset, so a copy of the whole list
                                            // replaces the adapter's content; after pages 0 and 1,
                                            // for example, the adapter ends with up to 14 voters.
                                            List<Followed> temp = new ArrayList<Followed>();
                                            temp.addAll(items);
                                            listAdapter.clear();
                                            listAdapter.addAll(temp);
                                        }

                                    }
                                }

                            }

                            swipeRefreshLayout.setRefreshing(false);

                        } catch (Exception e) {
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading = false;
                        progressDialog.dismiss();
                        swipeRefreshLayout.setRefreshing(false);
                        // A retry is offered only for timeouts that have no network response, and
                        // it resends the same page and mode. Any other error just closes the
                        // dialog and the refresh spinner.
                        if(error.networkResponse == null){
                            if (error.getClass().equals(TimeoutError.class)) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(miContex);
                                builder.setTitle("Error en la conexión");
                                builder.setMessage("Vuelva a intentarlo.")
                                        .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                getVotes(pageIndex, paginar);
                                            }
                                        });
                                builder.show();
                            }
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // The Authorization header carries the stored credentials, base64-decoded as UTF-8
                // text, after "bearer "; if decoding as UTF-8 fails, credential stays as
                // initialised and only "bearer " is sent.
                Map<String, String> params = new HashMap<String, String>();
                String credential = "";
                try {
                    credential = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("Authorization", String.format("bearer %s", credential));
                return params;
            }
        };

        // Each attempt waits MiHelper.TIMEOUT_VOLLEY milliseconds, with one retry and a backoff
        // multiplier of 1, before the error callback runs.
        request.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, 1, 1));
        queue.add(request);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The item is recognised only by having no title; for such an item the activity goes back,
        // and the superclass is still called either way.
        if(item.getTitle() == null){
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
