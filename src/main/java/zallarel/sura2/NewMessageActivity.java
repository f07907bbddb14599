/*
 * Shows the user list that the GetUserFollow web endpoint returns for one profile, loaded in pages
 * of 50, with pull-to-refresh, paging on scroll and a text filter. init sets up the toolbar and
 * list, picks the profile from the "idprofile" extra or the signed-in user, and starts the first
 * load. getFollowed posts a page request, then rebuilds or extends the shared items list. It
 * creates the adapter on the first success and refills it afterwards. The loading flag, page
 * counter and progress dialog are shared by the scroll and refresh listeners and the response
 * callbacks. SaveUserFollow posts a follow change for the signed-in user, and both requests carry
 * a bearer Authorization header.
 */
package zallarel.sura2;

import adapters.NewMessageAdapter;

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

public class NewMessageActivity extends AppCompatActivity {
    private RecyclerView recycler;
    SwipeRefreshLayout swipeRefreshLayout;
    List<Followed> items;
    /**
     * Scratch values the scroll listener refreshes on each downward scroll to decide whether the
     * last row is on screen.
     */
    int visibleItemCount, totalItemCount, pastVisiblesItems;
    Context miContex;
    ProgressDialog progressDialog = null;
    /**
     * Set while a getFollowed request is in flight and cleared in both callbacks, so scroll and
     * refresh do not start a second load.
     */
    boolean loading = false;
    /**
     * page is the next page index to request; _iduser_actual is the profile whose list is loaded,
     * which may differ from the signed-in _iduser.
     */
    int page = 0, _iduser_actual;
    String _foto,_nombre;
    NewMessageAdapter listAdapter = null;
    MiHelper miHelper;
    Util util;
    int _iduser;
    PrefManager prefManager;
    NewMessageActivity ref;
    EditText txtSearch;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        setContentView(R.layout.activity_new_message);
        miHelper=new MiHelper();
        prefManager=new PrefManager(this);
        init();
    }
    public void init(){
        this.miContex=this;
        this.ref=this;
        util = new Util();
        Singleton singleton = Singleton.getInstance();
        // When the singleton has no name yet, it is given the application context before its name,
        // photo and id are read below.
        if (singleton.getName() == null ||singleton.getName().length() == 0){singleton.setContextDB(getApplicationContext());}
        _nombre = singleton.getName();
        _foto = singleton.getPhoto();
        _iduser = singleton.getUserID();
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        TextView txtTitle = (TextView)findViewById(R.id.titulo);
        txtTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/DINPro-Bold.otf"));
        this.txtSearch= (EditText) this.findViewById(R.id.txtSearch);
        // With a connection, the profile comes from the "idprofile" extra when present, otherwise
        // the signed-in user, and page 0 loads at once.
        if (Util.compruebaConexion(this)) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null && bundle.containsKey("idprofile")) {
                _iduser_actual = bundle.getInt("idprofile");
                this.getFollowed(page, false);
            }else{
                _iduser_actual = _iduser;
                this.getFollowed(page, false);
            }
        } else {
            // Offline, the same profile choice is made in one call, and the first load waits until
            // the user taps the retry button.
            _iduser_actual = getIntent().getIntExtra("idprofile", _iduser);
            AlertDialog.Builder dialogInternet = new AlertDialog.Builder(this);
            dialogInternet.setTitle("Error en la conexión");
            dialogInternet.setMessage("Error no tienes conexión a internet.")
                    .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Uses the page field, which is still 0 here unless scrolling has
                            // advanced it before the tap.
                            getFollowed(page, false);
                        }
                    });
            dialogInternet.show();
        }

        recycler = (RecyclerView) findViewById(R.id.reciclador);
        LinearLayoutManager llm = new LinearLayoutManager(miContex);
        recycler.setLayoutManager(llm);
        // A downward scroll that shows the last row asks for the next page and appends it.
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0 && !loading) {
                    visibleItemCount = llm.getChildCount();
                    totalItemCount = llm.getItemCount();
                    pastVisiblesItems = llm.findFirstVisibleItemPosition();
                    // Example: 50 rows loaded and 10 visible starting at position 40 gives 10 + 40
                    // >= 50, so page 1 is requested. The page counter is raised before the request
                    // and is not lowered if that request fails.
                    if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                        page = page + 1;
                        getFollowed(page, true);
                    }
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.loading);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the rows at once and restarts from page 0. If a load is already running,
                // no new one starts, and page is still reset.
                if (listAdapter != null) {
                    listAdapter.clear();
                }
                page = 0;
                if (!loading) {
                    getFollowed(page, false);
                }
            }
        });
        txtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {
                // When user changed the Text
                if (listAdapter != null && listAdapter.getFilter() != null) {
                    listAdapter.getFilter().filter(cs.toString());
                }

            }
        });
        txtSearch.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int actionId,
                                          KeyEvent event) {

                // When the helper reports the action as handled, the current text is applied as a
                // filter and the event is consumed; otherwise the editor's default handling runs.
                if (SearchEditText.hideKeyboard(ref,txtSearch, actionId, event)) {
                    if (listAdapter != null) {
                        listAdapter.getFilter().filter(arg0.getText());
                    }
                    return true;
                } else {
                    return false;
                }

            }
        });
        // On the first run from onCreate the adapter is still null, because it is only assigned in
        // a response callback. This reload path only runs when init is called again after a list
        // exists.
        if (listAdapter != null) {
            listAdapter.clear();
            page = 0;
            if (!loading) {
                getFollowed(page, false);
            }
        }
    }
    /**
     * The page parameter shadows the field, so the request and its retry both use the value passed
     * in. add true appends to the current list, and add false starts a new one.
     */
    public void getFollowed(int page, final Boolean add){
        loading = true;
        // Only the first call builds and shows a dialog. Later calls reuse the existing, already
        // dismissed dialog, so they show no spinner unless SaveUserFollow has replaced it.
        if(progressDialog==null){
            progressDialog = new ProgressDialog(NewMessageActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(miHelper.loadinMsg);
            progressDialog.show();                }
        // Each call builds its own Volley queue and posts the parameters as a JSON body with every
        // value as a string.
        RequestQueue queue = Volley.newRequestQueue(this);
        Map<String, String> params = new HashMap<String, String>();
        params.put("UserId",String.valueOf(_iduser_actual));
        params.put("Width","150");
        params.put("Height","150");
        params.put("PageIndex",String.valueOf(page));
        params.put("PageSize","50");
        params.put("SearchQuery","");
        JSONObject miObjetoJSON = new JSONObject(params);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,miHelper.getURL()+"UsersAPI/GetUserFollow",miObjetoJSON,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Cleared before parsing, so a malformed reply does not leave paging
                            // blocked.
                            loading = false;
                            progressDialog.dismiss();
                            if (response.getBoolean("Result")) {
                                // A first load, or any non-append load, starts a new list. An
                                // append keeps adding to the list from earlier pages.
                                if (listAdapter==null|| !add)
                                    items = new ArrayList<>();
                                JSONArray arrayJson = response.getJSONArray("UserArray");
                                for (int count = 0; count < arrayJson.length(); count++) {
                                    JSONObject json = arrayJson.getJSONObject(count);
                                    // Each entry is built from the user id, picture, email, name
                                    // and follow state in the reply, with the last argument always
                                    // false.
                                    items.add(new Followed(
                                            json.getInt("UserId"),
                                            json.getString("Picture"),
                                            json.getString("Email"),
                                            json.getString("Name"),
                                            json.getBoolean("IsFollow"),
                                            false));
                                }
                                // The first success creates the adapter over this list. Later
                                // successes copy the accumulated list into it, copied first
                                // because clear empties the list the adapter was built over.
                                if (listAdapter==null) {
                                    listAdapter = new NewMessageAdapter(items,ref,_iduser);
                                    recycler.setAdapter(listAdapter);
                                }else {
                                    List<Followed> rows = new ArrayList<>(items);
                                    listAdapter.clear();
                                    listAdapter.addAll(rows);
                                }
                            }
                            // A reply whose Result is false leaves the list untouched; only the
                            // refresh spinner stops.
                            swipeRefreshLayout.setRefreshing(false);
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            swipeRefreshLayout.setRefreshing(false);
                            e.printStackTrace();
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                progressDialog.dismiss();
                swipeRefreshLayout.setRefreshing(false);
                // Only a timeout with no HTTP response offers a retry dialog. Any other error only
                // stops the spinners and shows nothing.
                if(error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        AlertDialog.Builder dialogInternet = new AlertDialog.Builder(miContex);
                        dialogInternet.setTitle("Error en la conexión");
                        dialogInternet.setMessage("Vuelva a intentarlo.")
                                .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Retries the same page and append mode as the failed
                                        // call.
                                        getFollowed(page,add);
                                    }
                                });
                        dialogInternet.show();
                    }
                }
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                String userAuth ="";
                try {
                    // The stored credentials are Base64-decoded and read as UTF-8 to form the
                    // token sent as "bearer <token>".
                    userAuth = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("Authorization", String.format("bearer %s",userAuth));
                return params;
            }
        };
        // Each attempt times out after MiHelper.TIMEOUT_VOLLEY, with Volley's default retry count
        // and backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(
                MiHelper.TIMEOUT_VOLLEY,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An item with no title triggers back navigation; every item is then passed to the
        // superclass.
        if (item.getTitle() == null) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Sends the signed-in user's id, not the viewed profile's, together with the target user and
     * the new follow state. It always opens a new dialog and replaces the shared reference.
     */
    public void SaveUserFollow(final int userIdFollow, final boolean isFollow){
        progressDialog =new ProgressDialog(NewMessageActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(miHelper.loadinMsg);
        progressDialog.show();
        RequestQueue queue = Volley.newRequestQueue(this);
        Map<String, String> params = new HashMap<String, String>();
        params.put("UserId",String.valueOf(_iduser));
        params.put("UserFollowId",String.valueOf(userIdFollow));
        params.put("IsFollow",String.valueOf(isFollow));
        JSONObject miObjetoJSON = new JSONObject(params);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,miHelper.getURL()+"UsersAPI/SaveUserFollow",miObjetoJSON,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            progressDialog.dismiss();
                            // A successful reply only closes the dialog; the list rows are not
                            // changed here.
                            if (response.getBoolean("Result")) {

                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                if(error.networkResponse == null) {
                    // As in getFollowed, only a timeout without an HTTP response offers a retry,
                    // and the retry resends the same user and state.
                    if (error.getClass().equals(TimeoutError.class)) {
                        AlertDialog.Builder dialogInternet = new AlertDialog.Builder(miContex);
                        dialogInternet.setTitle("Error en la conexión");
                        dialogInternet.setMessage("Vuelva a intentarlo.")
                                .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        SaveUserFollow(userIdFollow,isFollow);
                                    }
                                });
                        dialogInternet.show();
                    }
                }
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                String userAuth = "";
                try {
                    userAuth = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("Authorization", String.format("bearer %s",userAuth));
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                MiHelper.TIMEOUT_VOLLEY,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

}
