/*
 * Shows a paged list of event posts for the current user, fetched by POST to
 * ContentAPI/GetAllEvents and drawn by a WallAdapter. onResume loads page 0 and replaces the list.
 * Pull-to-refresh clears the list and reloads page 0. Scrolling down to the end asks for the next
 * page and appends it. The refresh and scroll triggers check the shared loading flag before
 * starting a request. Vertical scrolling starts locked and is unlocked by the first touch, which
 * swaps in a new layout manager; a refresh locks it again.
 */
package zallarel.sura2;

import adapters.WallAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.android.volley.AuthFailureError;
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
import models.challenge.Wall;
import models.publish.Comment;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventActivity extends AppCompatActivity {
    RecyclerView recycler;
    List<Wall> items;
    /**
     * Built and shown only while this field is null, so only the first fetch shows the spinner.
     * Later fetches find it non-null and rely on the swipe indicator instead.
     */
    ProgressDialog progressDialog = null;
    WallAdapter listAdapter;
    Context miContex;
    EventActivity ref;
    MiHelper miHelper;
    RequestQueue queue;
    /**
     * Set true when a request starts and false in both the success and error callbacks. The
     * refresh and scroll listeners skip fetching while it is true.
     */
    boolean loading=false;
    /**
     * Zero-based page index sent as PageIndex. It is reset to 0 by refresh and onResume, and
     * incremented once per scroll-triggered load.
     */
    int page=0;
    SwipeRefreshLayout swipeRefreshLayout;
    int _iduser;
    /**
     * Together with totalItemCount and pastVisiblesItems, this is overwritten by the scroll
     * listener on each downward scroll and is used only there.
     */
    int visibleItemCount;
    PrefManager prefManager;
    int totalItemCount;
    int pastVisiblesItems;
    /**
     * Tracks whether the installed layout manager currently allows vertical scrolling. The touch
     * listener reads it, and refresh resets it.
     */
    boolean scrollable=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        setContentView(R.layout.activity_event);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        // getSupportActionBar can return null, so the title is set only when a bar exists.
        if(getSupportActionBar()!=null)
        {
            getSupportActionBar().setTitle("Destacados");
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        myToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        miContex = this;
        ref = this;
        miHelper = new MiHelper();
        prefManager = new PrefManager(this);
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // La lista empieza bloqueada para el scroll vertical hasta el primer toque
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(miContex) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        // Returning false lets the RecyclerView still handle the touch itself. The flag check
        // makes the layout manager swap happen once per locked period, not on every touch event.
        recycler.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(!scrollable) {
                    scrollable = true;
                    scrollable(scrollable);
                }
                return false;                }
        });
        swipeRefreshLayout=(SwipeRefreshLayout)findViewById(R.id.loading);
        recycler.setLayoutManager(mLayoutManager);
        items = new ArrayList<>();
        listAdapter = new WallAdapter(items, miContex,1);
        recycler.setAdapter(listAdapter);

        // Reloads the shared user data from the database when no name is cached, so getUserID
        // below returns the stored user.
        Singleton sing = Singleton.getInstance();
        if (sing.getName() == null || sing.getName().length()==0) {
            sing.setContextDB(this.getApplicationContext());
        }
        _iduser=sing.getUserID();
        // The adapter is cleared and scrolling relocked before the page reset. If a request is
        // already running, no new fetch starts, and that request's response fills the emptied
        // list.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh() {
                listAdapter.clear();
                scrollable = false;
                scrollable(scrollable);
                page = 0;
                if (!loading) {
                    GetEventsByUsuer(page, false);
                }
            }
        });
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recycler, int dx, int dy) {
                // Only downward scrolls can trigger paging. Upward scrolls (dy < 0) and
                // horizontal-only moves are ignored.
                if(dy > 0) //check for scroll down
                {
                    visibleItemCount = mLayoutManager.getChildCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
                    totalItemCount = mLayoutManager.getItemCount();

                    if (!loading) {
                        // The end is reached when the visible rows plus the first visible position
                        // cover the total, or when the list can't scroll further down. Example: 5
                        // visible rows starting at position 15 of 20 gives 5 + 15 >= 20, so the
                        // next page loads.
                        if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount || !recycler.canScrollVertically(1))
                        {
                            // The page is advanced before the request, so the request asks for the
                            // index after the one last loaded.
                            page++;
                            swipeRefreshLayout.setRefreshing(true);
                            if (!loading) {
                                GetEventsByUsuer(page, true);
                            }
                        }
                    }
                }
            }
        });
    }
    /**
     * RecyclerView's scroll permission comes from its layout manager. To change it, this installs
     * a new LinearLayoutManager whose canScrollVertically returns the captured flag, which also
     * makes the list lay out again.
     */
    public void  scrollable(final boolean scrollable){
       LinearLayoutManager  mLayoutManager = new LinearLayoutManager(miContex) {
            @Override
            public boolean canScrollVertically() {
                return scrollable;
            }
        };
        recycler.setLayoutManager(mLayoutManager);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle back button's click listener
        if(item.getTitle()==null ){
            // A toolbar item with no title, such as the navigation arrow, is treated as a back
            // press.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * The page parameter shadows the field. With add false the adapter is replaced with this
     * page's rows; with add true the rows are appended.
     */
    public void GetEventsByUsuer(int page, final Boolean add) {
        loading = true;
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(miHelper.loadinMsg);
            progressDialog.show();
        }
        if(queue==null)
            queue = Volley.newRequestQueue(this);

        Map<String,String> params = new HashMap<String,String>();
        // The map is turned into a JSON body, so every value, including the numbers, is sent as a
        // string. TopComment is fixed at "2", and PageSize comes from MiHelper.paginationWall.
        params.put("UserId", String.valueOf(_iduser));
        params.put("TopComment", "2");
        params.put("PageIndex",String.valueOf(page));
        params.put("PageSize", miHelper.paginationWall);
        JSONObject parameters = new JSONObject(params);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, miHelper.getURL()+"ContentAPI/GetAllEvents",parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Cleared before parsing, so the next refresh or scroll can fetch even if
                        // parsing below throws.
                        loading = false;
                        try {
                            progressDialog.dismiss();
                            // When Result is false, nothing is added, but the swipe indicator is
                            // still stopped below.
                            Boolean success=response.getBoolean("Result");
                            if(success){
                                // Holds only this page's entries; earlier pages live in the
                                // adapter.
                                items = new ArrayList<>();
                                JSONArray jsonarray = response.getJSONArray("arrayContent");
                                for (int i = 0; i < jsonarray.length(); i++) {
                                    List<Comment> list_comment=new ArrayList<>();
                                    JSONObject jsonobject = jsonarray.getJSONObject(i);
                                    // Each entry must have a ListComment array. getJSONArray, like
                                    // every getString, getInt and getBoolean here, throws when a
                                    // key is missing, and the catch then drops the whole page.
                                    JSONArray listComment=jsonobject.getJSONArray("ListComment");
                                    if(listComment.length()>0) {
                                        for (int j=0; j<listComment.length(); j++) {
                                            JSONObject jsonComment = listComment.getJSONObject(j);
                                            list_comment.add(new Comment(jsonComment.getString("Picture"),jsonComment.getString("FullName"),jsonComment.getString("StrComment")));
                                        }
                                    }
                                    // Most text fields are trimmed, but Picture and FilePath are
                                    // passed as received.
                                    Wall model=new Wall(jsonobject.getString("Name").trim(),jsonobject.getString("ContentDescription").trim(),jsonobject.getString("Picture"),jsonobject.getString("ContentId").trim(),jsonobject.getString("UserId").trim(),
                                            jsonobject.getString("FilePath"),jsonobject.getString("strContent").trim(),jsonobject.getBoolean("IsActive"),jsonobject.getInt("ContentTypeId"),
                                            jsonobject.getString("ContentType").trim(),jsonobject.getBoolean("IsLike"),jsonobject.getInt("CountLike"),jsonobject.getInt("CountComment"),list_comment,jsonobject.getInt("Event_Type"),jsonobject.getBoolean("IsChallenge"),jsonobject.getString("ChallengeTitle").trim(),jsonobject.getString("ChallengeDescription").trim(),jsonobject.getInt("ChallengePoint"),jsonobject.getBoolean("IsParticipated") , jsonobject.getString("LimitDateChallenge").trim(), jsonobject.getInt("ChallengeTypeId"), jsonobject.getInt("ChallengeId"), jsonobject.getInt("ContentParentId"));
                                    items.add(model);
                                }
                                // With add false the adapter is cleared and shows only this page.
                                // With add true, from scroll paging, the page is appended to what
                                // the adapter already holds.
                                if (!add) {
                                    listAdapter.clear();
                                    listAdapter.addAll(items);
                                }else{
                                    List<Wall> itemsCopy = new ArrayList<>();
                                    itemsCopy.addAll(items);
                                    listAdapter.addAll(itemsCopy);
                                }
                            }
                            swipeRefreshLayout.setRefreshing(false);
                        } catch (Exception e) {
                            swipeRefreshLayout.setRefreshing(false);
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                swipeRefreshLayout.setRefreshing(false);
                progressDialog.dismiss();
                // Only a timeout with no network response gets a retry dialog. Any other error
                // just stops the indicators.
                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(miContex);
                        // set title
                        alertDialogBuilder.setTitle("Error en la conexión");
                        // set dialog message
                        alertDialogBuilder
                                .setMessage("Vuelva a intentarlo.")
                                .setNegativeButton("Reintentar",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        // This captures the method's page parameter, not the
                                        // field, so the retry asks again for the same page in the
                                        // same add mode.
                                        GetEventsByUsuer(page,add);
                                    }
                                }).show();

                    }
                }
            }
        }
        )
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String,String>();
                String auth="";
                try {
                    auth=new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                headers.put("Authorization",String.format("bearer %s", auth));
                return headers;
            }
        };
        // Volley's DefaultRetryPolicy here allows one retry with a backoff multiplier of 1, so the
        // retry's timeout is doubled. For example, a 10000 ms timeout becomes 20000 ms for the
        // second attempt.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, 1, 1f));
        queue.add(jsonObjReq);

    }
    @Override
    public void onResume()
    {
        super.onResume();
        // Runs after onCreate and on every return to the screen. It fetches the first page again
        // with add false, which replaces what the adapter holds.
        page = 0;
        GetEventsByUsuer(page,false);
    }
}
