/*
 * Shows the signed-in user's content as a paged list, filled from ContentAPI/GetMyPublish
 * (requested with the like content type) and rendered by WallAdapter in a RecyclerView. onCreate
 * requests page 0. Pulling to refresh clears the list and reloads page 0, and scrolling down to
 * the last row requests the next page. The shared loading flag is set when a page request starts
 * and cleared by its callbacks, so the listeners don't start overlapping page requests. On resume,
 * a content id stored in PrefManager triggers GetPublishByContentId, which updates the matching
 * row in place or inserts it at the top.
 */
package zallarel.sura2;

import adapters.WallAdapter;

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
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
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

public class ContentLikeActivity extends AppCompatActivity {

    /**
     * Created in onCreate with the same items list; the page callback rebuilds its contents or, if
     * it is still null, creates it.
     */
    WallAdapter listAdapter;
    private RecyclerView recycler;
    RequestQueue queue;
    Context miContex;
    MiHelper miHelper;
    PrefManager prefManager;
    /**
     * User id from the Singleton, sent as UserId in both requests.
     */
    int _iduser;
    /**
     * Alias of this, passed to WallAdapter as its activity.
     */
    ContentLikeActivity ref;
    /**
     * Scratch values written by the scroll listener each time it checks whether the last row is on
     * screen.
     */
    int visibleItemCount;
    int totalItemCount;
    int pastVisiblesItems;
    /**
     * Zero-based page index: reset to 0 by refresh and incremented once per end-of-list scroll.
     */
    int page = 0;
    /**
     * True from the start of GetMyPublish until its response or error arrives; both listeners
     * check it before requesting a page.
     */
    boolean loading = false;


    /**
     * Rows already loaded, in display order: replaced on a fresh load, appended to on a paged
     * load, and searched by GetPublishByContentId.
     */
    List <Wall> items;
    ProgressDialog progressDialog;
    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        setContentView(R.layout.activity_content_like);
        miContex = this;
        ref =this;
        miHelper = new MiHelper();
        prefManager = new PrefManager(this);
        TextView titulo = (TextView) findViewById(R.id.titulo1);
        titulo.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/DINPro-Bold.otf"));
        Singleton sin = Singleton.getInstance();
        // Initializes the Singleton from the application context when it has no name yet, before
        // the user id is read from it on the next line.
        if(sin.getName() == null || sin.getName().length() == 0) sin.setContextDB(getApplicationContext());
        _iduser = sin.getUserID();
        //*********TOOLBAR******************
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
                // Clears the default title so only the layout's own titulo1 text shows.
                getSupportActionBar().setTitle(null);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        // This arrow is handled by onOptionsItemSelected.
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        // Volley delivers responses on the main thread after onCreate returns, so by the time the
        // response runs, the recycler, items and listAdapter set up below exist.
        GetMyPublish(page, false);


        recycler = (RecyclerView) findViewById(R.id.recycler);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(miContex);
        recycler.setLayoutManager(linearLayoutManager);

        items = new ArrayList<>();

        listAdapter = new WallAdapter(items, ref, 1);
        recycler.setAdapter(listAdapter);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.loading);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // Empties the visible list at once; the reload below refills it with page 0 and
                // add false, so it replaces rather than appends.
                listAdapter.clear();
                page = 0;
                // If a page request is still in flight, no new request is made, but the page
                // counter has already been reset to 0.
                if(!loading){
                    GetMyPublish(page, false);
                }
            }
        });

        swipeRefreshLayout.setSoundEffectsEnabled(true);

        // Load the next page when scrolling down reaches the end of the list
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls (positive dy) can trigger loading more.
                if(dy > 0) {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                    if (!loading) {
                        // True when the last row is visible: for example, with 10 rows, first
                        // visible position 6 and 4 rows on screen, 6 + 4 >= 10, so page goes from
                        // its current value to the next.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            page++;
                            // Shows the refresh spinner as the loading indicator for the extra
                            // page; the callbacks turn it off.
                            swipeRefreshLayout.setRefreshing(true);
                            if(!loading){
                                GetMyPublish(page, true);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the toolbar shows only the navigation icon.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A selected item with no title is treated as a request to leave the screen; the call
        // still falls through to the superclass.
        if(item.getTitle()==null){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The flag is set first so the scroll and refresh listeners see a request in progress. It is
     * cleared when a response or an error is delivered.
     */
    public void GetMyPublish(int page, Boolean add){        loading = true;
        // The dialog is built and shown only while the field is null; dismiss does not reset it,
        // so only the first load shows this spinner and later loads rely on the swipe indicator.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(miHelper.loadinMsg);
            progressDialog.show();
        }
        // A single queue is created lazily and reused by both requests.
        if (queue == null) queue = Volley.newRequestQueue(this);
        Map<String, String> postParam = new HashMap<>();
        postParam.put("UserId", String.valueOf(_iduser));
        postParam.put("TopComment", "2");
        postParam.put("UserContentTypeId", String.valueOf(miHelper.userContentTypeLike));
        postParam.put("PageIndex", String.valueOf(page));
        postParam.put("PageSize", miHelper.paginationContentLiked);
        // The body is a flat JSON object of string values built from the map above, with the page
        // index passed in rather than the field.
        final JSONObject parameters = new JSONObject(postParam);

        JsonObjectRequest myRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, miHelper.getURL() + "ContentAPI/GetMyPublish", parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {



                            // The flag and dialog are cleared before parsing, so a malformed
                            // response that throws below still lets the next scroll or refresh
                            // load.
                            loading = false;
                            progressDialog.dismiss();
                            // When Result is false, the list is left as it is and only the refresh
                            // spinner is stopped.
                            if(response.getBoolean("Result")){

                                // A fresh load starts a new list; a paged load keeps the rows
                                // already in items, so the new page is added after them.
                                if(listAdapter == null || add==false) items = new ArrayList<>();

                                JSONArray arrayContent = response.getJSONArray("arrayContent");

                                for (int i = 0; i < arrayContent.length(); i++) {

                                    List<Comment> mComment = new ArrayList<>();
                                    JSONObject jsonObject = arrayContent.getJSONObject(i);

                                    // Each content object carries its own comment list; an empty
                                    // array yields an empty Comment list for that row.
                                    JSONArray listComment = jsonObject.getJSONArray("ListComment");

                                    if(listComment.length() > 0) {
                                        for(int x = 0; x < listComment.length(); x++) {

                                            JSONObject jsonObjectComment = listComment.getJSONObject(x);

                                            String Picture = jsonObjectComment.getString("Picture");
                                            String FullName = jsonObjectComment.getString("FullName");
                                            String StrComment = jsonObjectComment.getString("StrComment");

                                            mComment.add(new Comment(Picture, FullName, StrComment));
                                        }
                                    }

                                    //**** Wall
                                    Wall item = new Wall(jsonObject.getString("Name"),jsonObject.getString("ContentDescription").trim(),jsonObject.getString("Picture"), jsonObject.getString("ContentId"), jsonObject.getString("UserId"), jsonObject.getString("FilePath"), jsonObject.getString("strContent"),
                                            jsonObject.getBoolean("IsActive"), jsonObject.getInt("ContentTypeId"), jsonObject.getString("ContentType"), jsonObject.getBoolean("IsLike"), jsonObject.getInt("CountLike"), jsonObject.getInt("CountComment"), mComment, jsonObject.getInt("Event_Type"),
                                            jsonObject.getBoolean("IsChallenge"), jsonObject.getString("ChallengeTitle"), jsonObject.getString("ChallengeDescription"), jsonObject.getInt("ChallengePoint"), jsonObject.getBoolean("IsParticipated"),
                                            jsonObject.getString("LimitDateChallenge"), jsonObject.getInt("ChallengeTypeId"), jsonObject.getInt("ChallengeId"), jsonObject.getInt("ContentParentId"));

                                    // Every field listed in the constructor call must be present
                                    // in each object, or the JSON getter throws and the whole page
                                    // is dropped in the catch below.
                                    items.add(item);
                                }

                                // This creates the adapter only if it is still null; otherwise the
                                // branches below refill the existing adapter.
                                if(listAdapter==null ){
                                    listAdapter = new WallAdapter(items, ref, 1);
                                    recycler.setAdapter(listAdapter);
                                }else if(add==false){
                                    listAdapter.clear();
                                    listAdapter.addAll(items);

                                }else if(add==true) {
                                    // Copies the accumulated rows into a separate list before
                                    // clearing the adapter and adding them back, so the adapter
                                    // ends up with the earlier pages followed by the new one.
                                    final List<Wall> result = new ArrayList<Wall>();
                                    result.addAll(items);
                                    listAdapter.clear();
                                    listAdapter.addAll(result);
                                }
                            }



                            swipeRefreshLayout.setRefreshing(false);
                        }
                        catch (Exception e) {
                            // Any parse error stops both progress indicators and leaves the
                            // current list unchanged.
                            swipeRefreshLayout.setRefreshing(false);
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        loading = false;
                        swipeRefreshLayout.setRefreshing(false);
                        progressDialog.dismiss();
                        // Only failures without an HTTP response are considered, and of those only
                        // a timeout shows the retry dialog; other errors just stop the indicators.
                        if (error.networkResponse == null) {
                            if (error.getClass().equals(TimeoutError.class)) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(miContex);
                                alert.setTitle("Error en la conexión");
                                alert.setMessage("Vuelva a intentarlo.")
                                        .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            // Retries the current page in the same mode, so a
                                            // later page is still appended.
                                            GetMyPublish(page, add);
                                            }
                                        }).show();
                            }
                        }
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                // Builds the Authorization header as "bearer " plus the stored credentials decoded
                // from Base64 as UTF-8; if decoding throws, the token part stays empty.
                Map<String, String>  params = new HashMap();
                String header = "";
                try { header = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
                params.put("Authorization", String.format("bearer %s", header ));
                return params;
            }
        };
        // Uses the shared timeout with one retry and a backoff multiplier of 1.0, so the retry
        // waits the same timeout again.
        myRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, 1, 1.0f));
        queue.add(myRequest);
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Recreates the preference helper if it is null before it is read.
        if(prefManager==null) prefManager = new PrefManager(this);
        int ContentChanged = prefManager.getContentChanged();
        // Zero means no content change was recorded; any other value is the id of the item to
        // refetch.
        if(ContentChanged!=0){

            GetPublishByContentId(ContentChanged);
        }

    }

    /**
     * Fetches one content item by id and merges it into items: a row with the same ContentId gets
     * its comment count and comments replaced, otherwise the item is added at the top.
     */
    public void GetPublishByContentId(final int ContentId){

        if (queue == null) queue = Volley.newRequestQueue(this);
        Map<String, String> postParam = new HashMap<>();
        postParam.put("UserId", String.valueOf(_iduser));
        postParam.put("ContentId", String.valueOf(ContentId));
        postParam.put("Top", "2");
        final JSONObject parameters = new JSONObject(postParam);

        JsonObjectRequest myRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, miHelper.getURL() + "ContentAPI/GetPublishByContentId", parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Dismisses the dialog created by the first GetMyPublish call, which
                            // onCreate always makes before onResume runs.
                            progressDialog.dismiss();
                            if(response.getBoolean("Result")){

                                JSONArray arrayContent = response.getJSONArray("arrayContent");
                                // Only the first element is used; an empty array throws here and
                                // the exception is only printed.
                                JSONObject jsonObject =  arrayContent.getJSONObject(0);
                                List<Comment> mComment = new ArrayList<>();

                                JSONArray listComment = jsonObject.getJSONArray("ListComment");


                                if(listComment.length() > 0) {
                                    for(int x = 0; x < listComment.length(); x++) {

                                        JSONObject jsonObjectComment = listComment.getJSONObject(x);

                                        String Picture = jsonObjectComment.getString("Picture");
                                        String FullName = jsonObjectComment.getString("FullName");
                                        String StrComment = jsonObjectComment.getString("StrComment");

                                        mComment.add(new Comment(Picture, FullName, StrComment));
                                    }
                                }

                                Wall item = new Wall(jsonObject.getString("Name"),jsonObject.getString("ContentDescription"),jsonObject.getString("Picture"), jsonObject.getString("ContentId"), jsonObject.getString("UserId"), jsonObject.getString("FilePath"), jsonObject.getString("strContent"),
                                        jsonObject.getBoolean("IsActive"), jsonObject.getInt("ContentTypeId"), jsonObject.getString("ContentType"), jsonObject.getBoolean("IsLike"), jsonObject.getInt("CountLike"), jsonObject.getInt("CountComment"), mComment, jsonObject.getInt("Event_Type"),
                                        jsonObject.getBoolean("IsChallenge"), jsonObject.getString("ChallengeTitle"), jsonObject.getString("ChallengeDescription"), jsonObject.getInt("ChallengePoint"),jsonObject.getBoolean("IsParticipated"),
                                        jsonObject.getString("LimitDateChallenge"), jsonObject.getInt("ChallengeTypeId"), jsonObject.getInt("ChallengeId"), jsonObject.getInt("ContentParentId"));


                                // The match compares ContentId strings; on a hit only the comment
                                // count and comment list are copied over, the matching row is
                                // redrawn alone, and the method returns without inserting.
                                for(int i = 0; i < items.size(); i++){
                                        if(items.get(i).getContentId().equals(item.getContentId())){
                                            items.get(i).setCountComment(item.getCountComment());
                                            items.get(i).getComments().clear();
                                            items.get(i).getComments().addAll(item.getComments());
                                            listAdapter.notifyItemChanged(i);
                                            return;
                                        }
                                    }
                                // A row not found in the list is flagged to animate, put at
                                // position 0, and the adapter is refilled from items.
                                item.setAnimate(true);
                                items.add(0, item);
                                listAdapter.clear();
                                listAdapter.addAll(items);
                                listAdapter.notifyDataSetChanged();

                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    // Errors from this request are ignored: the list stays as it is and nothing is
                    // shown.
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap();
                String header = "";
                // Same Authorization header as the page request: the Base64-decoded stored
                // credentials, or an empty token if decoding throws.
                try { header = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
                params.put("Authorization", String.format("bearer %s", header ));
                return params;
            }
        };
        // Same retry policy as the page request: the shared timeout with one retry at an unchanged
        // timeout.
        myRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, 1, 1.0f));
        queue.add(myRequest);
    }

}
