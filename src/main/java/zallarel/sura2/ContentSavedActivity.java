/*
 * Shows the current user's saved content as a scrolling list, fetched page by page from
 * ContentAPI/GetMyPublish with Volley and displayed through a WallAdapter. onCreate sets up a
 * pull-to-refresh that restarts at page 0 and a scroll listener that requests the next page when
 * the bottom is reached, then loads page 0 itself. GetMyPublish and its listeners share the
 * loading flag, the page counter, the items list and the adapter, and the listeners only start a
 * page request while no load is running. On each resume, a content id held by PrefManager triggers
 * GetPublishByContentId, which updates that row's comments in place or inserts it at the top; that
 * step relies on a page having loaded first.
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
import models.challenge.Wall;
import models.publish.Comment;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentSavedActivity extends AppCompatActivity {

    ProgressDialog progressDialog = null;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Scroll metrics taken again on every downward scroll and compared to tell whether the last
     * row is on screen.
     */
    int pastVisiblesItems, visibleItemCount, totalItemCount;
    int _iduser;
    private RecyclerView recycler;
    WallAdapter listAdapter;
    /**
     * Rows gathered so far; null until the first successful GetMyPublish response, and replaced by
     * a fresh list on every load that is not appending.
     */
    List<Wall> items;

    /**
     * loading is true from the moment GetMyPublish sends a request until its success or error
     * listener runs. page is the zero-based index last requested; the scroll listener raises it
     * and a refresh sets it back to 0.
     */
    boolean loading = false; int page = 0;

    /**
     * Both hold this activity so the anonymous listeners and dialogs can reach it.
     */
    Context miContex;    ContentSavedActivity ref;
    MiHelper miHelper;    RequestQueue queue;

    PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        setContentView(R.layout.activity_content_saved);

        miContex = this; ref = this; miHelper = new MiHelper();

        prefManager = new PrefManager(this);

        final TextView titulo = (TextView) findViewById(R.id.titulo1);
        titulo.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/DINPro-Bold.otf"));

        Singleton singletonObj = Singleton.getInstance();
        // When the singleton has no name yet it is given the application context, and only then is
        // the user id read from it.
        if (singletonObj.getName() == null || singletonObj.getName().length() == 0) {
            singletonObj.setContextDB(getApplicationContext());
        }
        _iduser = singletonObj.getUserID();

        Toolbar toolbar = (Toolbar)findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        // Layout Manager
        recycler = (RecyclerView) findViewById(R.id.recycler);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(miContex);
        recycler.setLayoutManager(linearLayoutManager);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.loading);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // The rows are cleared and paging restarts at 0 even when a load is already
                // running. In that case no new request is made here. Until a load has succeeded
                // there is no adapter to clear.
                if (listAdapter != null) listAdapter.clear();
                page = 0;
                if (!loading) {
                    GetMyPublish(page, false);
                }
            }
        });

        // Recycler OnScrollListener
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy){
                if (dy > 0) {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                    // Worked case: with 10 rows, the first visible at position 7 and 3 children on
                    // screen, 3 + 7 >= 10, so page 1 is requested; with the first visible at 5 it
                    // is 8 < 10 and nothing happens.
                    if (!loading && (visibleItemCount + pastVisiblesItems >= totalItemCount)) {
                        // page is raised before the call, so the request asks for the next page
                        // and add=true makes the result append to what is shown.
                        page++;
                        // Do pagination.. i.e. fetch new data
                        swipeRefreshLayout.setRefreshing(true);
                        if (!loading) {
                            GetMyPublish(page, true);
                        }
                    }
                }
            }
        });

        // First load: page 0 in replace mode. This call is also the one that shows the progress
        // dialog.
        GetMyPublish(page, false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item whose title is null is treated as a request to go back; the event is
        // still passed on to the superclass.
        if (item.getTitle() == null) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts one page request and, on success, either replaces the rows (add false) or appends to
     * them (add true). page is sent as PageIndex and the page size comes from MiHelper.
     */
    public void GetMyPublish(final int page, final Boolean add) {
        // POST ContentAPI/GetMyPublish
        loading = true;
        // The dialog is built and shown only while the field is null; it is never set back to
        // null, so later loads show only the swipe-refresh indicator.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(ContentSavedActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(miHelper.loadinMsg);
            progressDialog.show();
        }
        // One queue is created lazily and reused by every request, including
        // GetPublishByContentId.
        if (queue == null) { queue = Volley.newRequestQueue(ContentSavedActivity.this); }

        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("UserId", String.valueOf(_iduser));
        postParam.put("TopComment", "2");
        postParam.put("UserContentTypeId", String.valueOf(miHelper.userContentTypeSave));
        postParam.put("PageIndex", String.valueOf(page));
        postParam.put("PageSize", miHelper.paginationContentSaved);
        // All values, the numeric ones included, go into the JSON body as strings.
        JSONObject mJSONObject = new JSONObject(postParam);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, miHelper.getURL()+"ContentAPI/GetMyPublish",
                mJSONObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The flag is cleared and the dialog closed before parsing, so a parse failure
                    // further down cannot leave loading stuck at true.
                    loading = false;
                    progressDialog.dismiss();
                    if ( response.getBoolean("Result") ) {
                        // A new list is started for the first load and for every replace-mode
                        // load; in append mode the existing list keeps growing.
                        if (listAdapter == null || !add) {
                            items = new ArrayList<>();
                        }
                        JSONArray arrayContent = response.getJSONArray("arrayContent");
                        for (int i = 0; i < arrayContent.length(); i++){
                            List<Comment> comments = new ArrayList<>();
                            JSONObject jsonObject = arrayContent.getJSONObject(i);
                            // Every item must carry ListComment, even if empty; a missing key
                            // throws and lands in the catch below.
                            JSONArray arrayComment = jsonObject.getJSONArray("ListComment");

                            if (arrayComment.length() > 0) {
                                for (int x = 0; x < arrayComment.length(); x++) {
                                    JSONObject jsonObjectComment = arrayComment.getJSONObject(x);
                                    comments.add(new Comment(
                                            jsonObjectComment.getString("Picture"),
                                            jsonObjectComment.getString("FullName"),
                                            jsonObjectComment.getString("StrComment")));
                                }
                            }

                            // The description is trimmed here, unlike the single-item load in
                            // GetPublishByContentId.
                            items.add(new Wall(
                                    jsonObject.getString("Name"),
                                    jsonObject.getString("ContentDescription").trim(),
                                    jsonObject.getString("Picture"),
                                    jsonObject.getString("ContentId"),
                                    jsonObject.getString("UserId"),
                                    jsonObject.getString("FilePath"),
                                    jsonObject.getString("strContent"),
                                    jsonObject.getBoolean("IsActive"),
                                    jsonObject.getInt("ContentTypeId"),
                                    jsonObject.getString("ContentType"),
                                    jsonObject.getBoolean("IsLike"),
                                    jsonObject.getInt("CountLike"),
                                    jsonObject.getInt("CountComment"),
                                    comments,
                                    jsonObject.getInt("Event_Type"),
                                    jsonObject.getBoolean("IsChallenge"),
                                    jsonObject.getString("ChallengeTitle"),
                                    jsonObject.getString("ChallengeDescription"),
                                    jsonObject.getInt("ChallengePoint"),
                                    jsonObject.getBoolean("IsParticipated"),
                                    jsonObject.getString("LimitDateChallenge"),
                                    jsonObject.getInt("ChallengeTypeId"),
                                    jsonObject.getInt("ChallengeId"),
                                    jsonObject.getInt("ContentParentId")
                            ));
                        }
                        // The first successful load creates the adapter around items; later loads
                        // keep that adapter and refill it.
                        if (listAdapter == null) {
                            listAdapter = new WallAdapter(items, ref, 1);
                            recycler.setAdapter(listAdapter);
                        } else if (!add) {
                            listAdapter.clear();
                            listAdapter.addAll(items);
                        } else if (add) {
                            // items can be the same list object that was handed to the WallAdapter
                            // constructor, so its rows are copied into listTemp before the adapter
                            // is cleared and refilled.
                            List<Wall> listTemp = new ArrayList<>();
                            listTemp.addAll(items);
                            listAdapter.clear();
                            listAdapter.addAll(listTemp);
                        }
                    }
                    // Also reached when Result is false, in which case the rows already shown stay
                    // untouched.
                    swipeRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
                    // A missing or mistyped key ends the parse early; rows already added to items
                    // stay there, but the adapter is not refilled.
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
                // A retry dialog appears only for a timeout that came with no network response;
                // any other error just stops the spinners.
                if(error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(miContex);
                        builder.setTitle("Error en la conexión");
                        builder.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The retry reloads the page this call asked for in the
                                        // same mode, so a later page is still appended.
                                        GetMyPublish(page, add);
                                    }
                                })
                                .show();
                    }
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                String credentials = "";
                // The stored credentials are Base64 text; they are decoded as UTF-8 and sent as a
                // bearer token.
                try { credentials = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8"); }
                catch (UnsupportedEncodingException e) { e.printStackTrace(); }
                headers.put("Authorization", String.format("bearer %s", credentials));
                return headers;
            }
        };

        // At most one retry, with the same timeout, since the backoff multiplier is 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, 1, 1.0f));
        queue.add(request);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (prefManager == null) {
            prefManager = new PrefManager(this);
        }

        // A non-zero id marks a content item whose row should be reloaded after returning to this
        // screen.
        int idContent = prefManager.getContentChanged();
        if (idContent != 0) {
            GetPublishByContentId(idContent);
        }
    }

    /**
     * Fetches a single content item with its top comments and merges it into the list that
     * GetMyPublish built.
     */
    public void GetPublishByContentId(int idContent) {

        if (queue == null) { queue = Volley.newRequestQueue(miContex); }
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("UserId", String.valueOf(_iduser));
        postParam.put("ContentId", String.valueOf(idContent));
        postParam.put("Top", "2");
        JSONObject mJSONObject = new JSONObject(postParam);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, miHelper.getURL()+"ContentAPI/GetPublishByContentId",
                mJSONObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The dialog from the first GetMyPublish load is closed again in case it is
                    // still showing.
                    progressDialog.dismiss();
                    if (response.getBoolean("Result")) {
                        JSONArray arrayContent = response.getJSONArray("arrayContent");
                        // Only the first element is used; an empty array throws and is swallowed
                        // by the catch.
                        JSONObject jsonObject = arrayContent.getJSONObject(0);
                        List<Comment> comments = new ArrayList<>();
                        JSONArray arrayComment = jsonObject.getJSONArray("ListComment");

                        if (arrayComment.length() > 0) {
                            for (int x = 0; x < arrayComment.length(); x++) {
                                JSONObject jsonObjectComment = arrayComment.getJSONObject(x);
                                comments.add(new Comment(
                                        jsonObjectComment.getString("Picture"),
                                        jsonObjectComment.getString("FullName"),
                                        jsonObjectComment.getString("StrComment")));
                            }
                        }
                        final Wall wall = new Wall(
                                jsonObject.getString("Name"),
                                jsonObject.getString("ContentDescription"),
                                jsonObject.getString("Picture"),
                                jsonObject.getString("ContentId"),
                                jsonObject.getString("UserId"),
                                jsonObject.getString("FilePath"),
                                jsonObject.getString("strContent"),
                                jsonObject.getBoolean("IsActive"),
                                jsonObject.getInt("ContentTypeId"),
                                jsonObject.getString("ContentType"),
                                jsonObject.getBoolean("IsLike"),
                                jsonObject.getInt("CountLike"),
                                jsonObject.getInt("CountComment"),
                                comments,
                                jsonObject.getInt("Event_Type"),
                                jsonObject.getBoolean("IsChallenge"),
                                jsonObject.getString("ChallengeTitle"),
                                jsonObject.getString("ChallengeDescription"),
                                jsonObject.getInt("ChallengePoint"),
                                jsonObject.getBoolean("IsParticipated"),
                                jsonObject.getString("LimitDateChallenge"),
                                jsonObject.getInt("ChallengeTypeId"),
                                jsonObject.getInt("ChallengeId"),
                                jsonObject.getInt("ContentParentId")
                        );

                        // Needs items and listAdapter from a finished GetMyPublish load; before
                        // that, items is null and the NullPointerException is caught below, so
                        // nothing changes.
                        for (int i = 0; i < items.size(); i++) {
                            // Rows match on ContentId as strings; only the comment count and the
                            // comment list of the existing row are replaced, and its other fields
                            // keep their old values.
                            if (items.get(i).getContentId().equals(wall.getContentId())) {
                                items.get(i).setCountComment(wall.getCountComment());
                                items.get(i).getComments().clear();
                                items.get(i).getComments().addAll(wall.getComments());
                                listAdapter.notifyItemChanged(i);
                                // Returning here ends the handler once the row is updated, so the
                                // item is never inserted twice.
                                return;
                            }
                        }

                        // With no matching row, the item goes to the top, is flagged to animate,
                        // and the adapter is refilled from the whole list.
                        wall.setAnimate(true);
                        items.add(0, wall);
                        listAdapter.clear();
                        listAdapter.addAll(items);
                        listAdapter.notifyDataSetChanged();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Errors are ignored and the list stays as it was.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                String credentials = "";
                try { credentials = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8"); }
                catch (UnsupportedEncodingException e) { e.printStackTrace(); }
                // Builds the same bearer header as GetMyPublish, decoding the stored credentials
                // again for each request.
                headers.put("Authorization", String.format("bearer %s", credentials));
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, 1, 1.0f));
        queue.add(request);
    }

}
