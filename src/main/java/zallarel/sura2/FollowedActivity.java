/*
 * Shows the users followed by the signed-in user or by another profile, fetched page by page from
 * UsersAPI/GetUserFollow and listed in a RecyclerView through UserAppAdapter. init decides whose
 * list to show from the "idprofile" extra, loads page 0, and wires pull-to-refresh, scroll paging
 * and a text filter. onResume reloads page 0 once an adapter exists. The loading flag, checked by
 * refresh, scrolling and resume, is set when a page request starts and cleared when its response
 * or error arrives, and page holds the zero-based page index. SaveUserFollow posts a follow or
 * unfollow change. Both requests send a bearer Authorization header built from the stored
 * credentials.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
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

import views.SearchEditText;

public class FollowedActivity extends AppCompatActivity {
    /**
     * Passed to UserAppAdapter as its activity, and used as the context for the retry dialogs.
     */
    FollowedActivity ref;
    Context miContex;
    /**
     * Shared by both request methods. getFollowed builds and shows a spinner only while this is
     * null, while SaveUserFollow always replaces it with a new one.
     */
    ProgressDialog progressDialog = null;
    MiHelper miHelper;
    boolean loading = false;
    /**
     * page is sent as PageIndex. pastVisiblesItems, visibleItemCount and totalItemCount are
     * working values for the scroll listener.
     */
    int pastVisiblesItems, visibleItemCount, totalItemCount,_iduser,_iduser_actual,page=0;
    List<Followed> items;
    Util util;
    PrefManager prefManager;
    EditText txtSearch;
    UserAppAdapter listAdapter = null;
    SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recycler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        setContentView(R.layout.activity_followed);
        miHelper = new MiHelper();
        prefManager = new PrefManager(this);
        init();

    }

    public void init(){
        ref = this;
        miContex = this;
        util = new Util();
        Singleton singleton = Singleton.getInstance();
        // A user id of 0 triggers setContextDB before _iduser is read below.
        if(singleton.getUserID()==0){
            singleton.setContextDB(getApplicationContext());
        }
        _iduser = singleton.getUserID();
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        TextView titulo = ( TextView )findViewById(R.id.titulo);
        Typeface custom_font = Typeface.createFromAsset(getAssets(),  "fonts/DINPro-Bold.otf");
        titulo.setTypeface(custom_font);
        txtSearch = (EditText) findViewById(R.id.txtSearch);
        // With a connection, each branch sets _iduser_actual to the "idprofile" extra if present,
        // or to the signed-in user otherwise, and then loads page 0.
        if (Util.compruebaConexion(this)) {
            Bundle extras = getIntent().getExtras();
            if(extras!=null) {
                if(extras.containsKey("idprofile")){
                    _iduser_actual = extras.getInt("idprofile");
                    getFollowed(page,false);
                }
                else {
                    _iduser_actual = _iduser;
                    getFollowed(page,false);
                }
            }
            else{
                _iduser_actual = _iduser;
                getFollowed(page,false);
            }

        } else {
            // getIntExtra with _iduser as the default gives the same choice offline. The dialog's
            // retry button then requests page 0.
            _iduser_actual = getIntent().getIntExtra("idprofile", _iduser);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error en la conexión");
            builder.setMessage("Error no tienes conexión a internet.")
                    .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getFollowed(page,false);
                        }
                    });
            builder.show();
        }
        recycler = (RecyclerView) findViewById(R.id.reciclador);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(miContex);
        recycler.setLayoutManager(linearLayoutManager);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.loading);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // A refresh empties the adapter and resets page to 0. If a request is already in
                // flight, no new one starts, and that request's callback stops the refresh
                // indicator.
                if(listAdapter!=null)
                    listAdapter.clear();
                page=0;
                if(!loading)
                    getFollowed(page,false);
            }
        });
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Paging checks only downward scrolls. Example: 5 visible rows, the first at
                // position 10, and 15 in total gives 15 >= 15, so page goes up by one and the next
                // page is appended.
                if(dy > 0){

                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();
                    if(!loading ) {
                        if(visibleItemCount+pastVisiblesItems>=totalItemCount) {
                            page=page+1;
                            if(!loading)
                            getFollowed(page,true);
                        }
                    }
                }
            }
        });
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering works on the adapter's current rows, and a new page or refresh
                // replaces them.
                if(listAdapter!=null){
                    if(listAdapter.getFilter()!=null)listAdapter.getFilter().filter(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // When hideKeyboard returns true, the current text is filtered and the action is
                // consumed. Otherwise the default editor handling goes ahead.
                if (SearchEditText.hideKeyboard(FollowedActivity.this, txtSearch, actionId, event))
                {
                    if (listAdapter != null)
                        listAdapter.getFilter().filter(v.getText());
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, but listAdapter is still null then, so only a
        // return from another screen reloads page 0.
        if(listAdapter!=null) {
            listAdapter.clear();
            page=0;
            if(!loading)
                getFollowed(page,false);
        }
    }

    /**
     * Sets loading to true until a response or an error arrives, which blocks scroll paging and
     * refresh. The spinner is built and shown only while progressDialog is null.
     */
    public void getFollowed(final int page, final Boolean add){
        loading = true;
        if(progressDialog==null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(miHelper.loadinMsg);
            progressDialog.show();
        }
        // Each call builds its own Volley request queue.
        final RequestQueue queue = Volley.newRequestQueue(this);
        Map<String, String> params = new HashMap<String, String>();
        // Viewing your own list sends an empty UserIdVisited. Viewing another profile sends its
        // id, while UserId is always the signed-in user.
        if(_iduser ==_iduser_actual) {
            params.put("UserId", String.valueOf(_iduser));
            params.put("UserIdVisited", "");
        }
        else {
            params.put("UserId", String.valueOf(_iduser));
            params.put("UserIdVisited", String.valueOf(_iduser_actual));
        }
        params.put("Width", "150");
        params.put("Height", "150");
        params.put("PageIndex", String.valueOf(page));
        // Asks for 15 users per page, with no search text.
        params.put("PageSize", "15");
        params.put("SearchQuery", "");
        JSONObject jsonObj = new JSONObject(params);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, miHelper.getURL() + "UsersAPI/GetUserFollow", jsonObj, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    loading = false;
                    progressDialog.dismiss();
                    if (response.getBoolean("Result")) {
                        // A first load or a non-paging reload starts a new list led by a fixed
                        // entry with id 10. Paging (add true) appends to the existing items list
                        // instead.
                        if(listAdapter==null || !add) items = new ArrayList<>();
                        if(listAdapter==null || !add) {
                            items.add(new Followed(10, "leyendas_del_servicio.png", "", "Leyendas del Servicio", true, true));
                        }
                        JSONArray userArray = response.getJSONArray("UserArray");
                        for (int i = 0; i < userArray.length(); i++) {
                            JSONObject objUser = userArray.getJSONObject(i);
                            int user = objUser.getInt("UserId");

                            // The sixth Followed argument is true only for the row whose UserId
                            // matches the signed-in user, and for the fixed first entry.
                            if(user!=_iduser)items.add(new Followed(objUser.getInt("UserId"), objUser.getString("Picture"), objUser.getString("Email"),objUser.getString("Name"), objUser.getBoolean("IsFollow"),false));
                            else items.add(new Followed(objUser.getInt("UserId"), objUser.getString("Picture"), objUser.getString("Email"),objUser.getString("Name"), objUser.getBoolean("IsFollow"),true));

                        }
                        if(listAdapter==null) {
                            listAdapter = new UserAppAdapter(items, ref, _iduser);
                            recycler.setAdapter(listAdapter);
                        }
                        else {

                            if(!add) {
                                listAdapter.clear();
                                listAdapter.addAll(items);
                            }
                            else {
                                // When paging, items already holds every page loaded so far. A
                                // copy is taken before the adapter is cleared and then refilled
                                // with the whole list.
                                List<Followed> newItems = new ArrayList<>();
                                newItems.addAll(items);
                                listAdapter.clear();
                                listAdapter.addAll(newItems);
                            }
                        }
                    } else {
                        // If Result is false on a non-paging load, the adapter is replaced with
                        // one showing only the fixed entry. On a paging load the list is left as
                        // it is.
                        if(!add) {
                            items = new ArrayList<>();
                            items.add(new Followed(10, "leyendas_del_servicio.png", "", "Leyendas del Servicio", true, true));
                            listAdapter = new UserAppAdapter(items, ref, _iduser);
                            recycler.setAdapter(listAdapter);
                        }
                    }
                    swipeRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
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
                // Only timeouts with no response offer a retry. Other errors just dismiss the
                // spinners.
                if (error.networkResponse == null) {
                    // The retry sends the same page and add values that failed.
                    if (error.getClass().equals(TimeoutError.class)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(miContex);
                        builder.setTitle("Error en la conexión");
                        builder.setMessage("Vuelva a intentarlo.")
                                .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        getFollowed(page,add);
                                    }
                                }).show();
                    }
                }
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                String bearer = "";
                try {
                    // The header value is the stored credentials, Base64-decoded and read as UTF-8
                    // text.
                    bearer = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                headers.put("Authorization", String.format("bearer %s", bearer));
                return headers;
            }
        };
        // Volley's DefaultRetryPolicy with one retry and a backoff multiplier of 1.0, so the retry
        // uses the same timeout.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, 1, 1.0f));
        queue.add(jsonObjReq);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The navigation (back arrow) item has no title
        if (item.getTitle() == null) {
                // The toolbar's back arrow behaves like the system back press.
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends UserId, UserFollowId and IsFollow ("true" or "false") to UsersAPI/SaveUserFollow. The
     * shown list is not reloaded afterwards.
     */
    public void SaveUserFollow(final int userIdFollow, final boolean isFollow) {
        progressDialog  = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(miHelper.loadinMsg);
        progressDialog.show();

        final RequestQueue queue = Volley.newRequestQueue(this);
        Map<String, String> params = new HashMap<String, String>();
        params.put("UserId", String.valueOf(_iduser));
        params.put("UserFollowId", String.valueOf(userIdFollow));
        params.put("IsFollow",String.valueOf(isFollow));
        JSONObject jsonObj = new JSONObject(params);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, miHelper.getURL() + "UsersAPI/SaveUserFollow", jsonObj, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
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
                // As in getFollowed, only a timeout with no network response offers a retry, which
                // resends the same user and follow state.
                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(miContex);
                        builder.setTitle("Error en la conexión");
                        builder.setMessage("Vuelva a intentarlo.")
                                .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        SaveUserFollow(userIdFollow,isFollow);
                                    }
                                })
                       ;
                        builder.show();
                    }
                }
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                String bearer = "";
                try {
                    bearer = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                headers.put("Authorization", String.format("bearer %s", bearer));
                return headers;
            }
        };

        // Same one-retry policy as the list request.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY,1,1.0f));
        queue.add(jsonObjReq);
    }
}
