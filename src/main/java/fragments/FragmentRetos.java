/*
 * Shows a paged wall of challenge entries loaded from ChallengeAPI/GetAllChallenges through
 * Volley. Pull-to-refresh restarts from page 0, and scrolling down to the last row requests the
 * next page. Both paths go through GetAllChallenges, which uses the loading flag, a lazily created
 * progress dialog and request queue, and the items list. Each JSON row becomes a Wall with its
 * comments. On resume, a content id saved in prefManager, if nonzero, makes GetPublishByContentId
 * fetch that single entry, then either refresh an existing entry's comments or insert it at the
 * top. Both requests send a bearer Authorization header built from the stored credentials.
 */
package fragments;

import adapters.WallAdapter;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

import zallarel.sura2.MainActivity;
import zallarel.sura2.R;

import models.MiHelper;
import models.challenge.Wall;
import models.publish.Comment;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentRetos extends Fragment {
    MainActivity mainActivity;
    RecyclerView recycler;
    WallAdapter listAdapter;
    /**
     * Zero-based index sent as PageIndex; incremented by the scroll listener and reset to 0 on
     * refresh and on view creation.
     */
    int page = 0;
    /**
     * True from the moment GetAllChallenges issues a request until its success or error callback
     * runs; it blocks refreshes and scroll-triggered loads meanwhile. GetPublishByContentId does
     * not touch it.
     */
    boolean loading;
    int totalItemCount, visibleItemCount, pastVisiblesItems;
    /**
     * Entries loaded so far, searched and prepended to by GetPublishByContentId; replaced with a
     * new list when a non-append page arrives.
     */
    List<Wall> items;
    /**
     * Created and shown only by the first GetAllChallenges call; later calls reuse it without
     * showing it again.
     */
    ProgressDialog progressDialog = null;
    /**
     * Created lazily and shared by both request methods.
     */
    RequestQueue queue;
    SwipeRefreshLayout swipeRefreshLayout;

    public FragmentRetos() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_retos, container, false);

        mainActivity = (MainActivity) getActivity();

        recycler = (RecyclerView) view.findViewById(R.id.recycler);
        final LinearLayoutManager lManager = new LinearLayoutManager(mainActivity);
        recycler.setLayoutManager(lManager);

        items = new ArrayList<>();
        // The adapter starts empty and is filled only by the response handlers below.
        listAdapter = new WallAdapter(items, mainActivity, 2);
        recycler.setAdapter(listAdapter);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.loading);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets to the first page. If a request is already pending, none is started and
                // nothing is reset; its response fills the list instead.
                if (!loading) {
                    listAdapter.clear();
                    page = 0;
                    GetAllChallenges(page, false);
                }
            }
        });

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger a next-page load.
                if (dy > 0) {
                    visibleItemCount = lManager.getChildCount();
                    totalItemCount = lManager.getItemCount();
                    pastVisiblesItems = lManager.findFirstVisibleItemPosition();
                    if (!loading) {
                        // Reached the end of the list: load the next page
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // The page advances before the request, so a failed request leaves
                            // page advanced; the retry dialog re-requests that same index.
                            page++;
                            swipeRefreshLayout.setRefreshing(true);

                            if (!loading) {
                                GetAllChallenges(page, true);
                            }
                        }
                    }
                }
            }
        });

        // A rebuilt view starts a fresh list, so from the first page.
        page = 0;
        GetAllChallenges(page, false);

        return view;
    }

    public void GetAllChallenges(final int index, final Boolean append) {
        // Set synchronously before sending, so further scroll events during the request do not
        // start another one.
        loading = true;
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mainActivity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(mainActivity.miHelper.loadinMsg);
            progressDialog.show();
        }

        if (queue == null) {
            queue = Volley.newRequestQueue(mainActivity);
        }

        // All values are sent as strings; PageSize comes from miHelper.paginationWall.
        Map<String, String> js = new HashMap<>();
        js.put("UserId", String.valueOf(mainActivity._iduser));
        js.put("TopComment", "2");
        js.put("PageIndex", String.valueOf(index));
        js.put("PageSize", String.valueOf(mainActivity.miHelper.paginationWall));

        JSONObject object = new JSONObject(js);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, mainActivity.miHelper.getURL() + "ChallengeAPI/GetAllChallenges", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The flag and dialog are cleared before parsing, so a malformed response
                    // still lets later loads start.
                    loading = false;
                    progressDialog.dismiss();

                    Boolean result = response.getBoolean("Result");
                    if (!append) {
                        items = new ArrayList<>();
                    }

                    if (result) {
                        swipeRefreshLayout.setRefreshing(true);
                        // Drops cached item views before the adapter is refilled.
                        recycler.getRecycledViewPool().clear();

                        // The page is read in full before items and the list change.
                        List<Wall> rows = new ArrayList<>();
                        JSONArray array = response.getJSONArray("arrayContent");
                        for (int i = 0; i < array.length(); i++) {
                            List<Comment> comments = new ArrayList<>();
                            JSONObject item = array.getJSONObject(i);
                            // Any missing key or wrong type here throws into the catch below. That
                            // catch only stops the spinners, leaving items and the list as they were.
                            JSONArray listItem = item.getJSONArray("ListComment");

                            if (listItem.length() > 0) {
                                for (int j = 0; j < listItem.length(); j++) {
                                    JSONObject obj = listItem.getJSONObject(j);
                                    comments.add(new Comment(obj.getString("Picture"), obj.getString("FullName"), obj.getString("StrComment")));
                                }
                            }

                            rows.add(new Wall(item.getString("Name"), item.getString("ContentDescription"), item.getString("Picture"), item.getString("ContentId"), item.getString("UserId"), item.getString("FilePath"), item.getString("strContent"), item.getBoolean("IsActive"), item.getInt("ContentTypeId"), item.getString("ContentType"), item.getBoolean("IsLike"), item.getInt("CountLike"), item.getInt("CountComment"), comments, item.getInt("Event_Type"), item.getBoolean("IsChallenge"), item.getString("ChallengeTitle"), item.getString("ChallengeDescription"), item.getInt("ChallengePoint"), item.getBoolean("IsParticipated"), item.getString("LimitDateChallenge"), item.getInt("ChallengeTypeId"), item.getInt("ChallengeId"), item.getInt("ContentParentId")));
                        }
                        items.addAll(rows);

                        // The adapter is emptied and refilled with the whole items list in both
                        // modes. Example: page 0 gave 10 rows and page 1 gives 10 more, so items
                        // holds 20 and the adapter receives all 20.
                        listAdapter.clear();
                        listAdapter.notifyDataSetChanged();
                        if (!append) {
                            listAdapter.clear();
                            listAdapter.addAll(items);
                        } else {
                            // In append mode the adapter gets a copy of items rather than the list
                            // itself.
                            ArrayList<Wall> list = new ArrayList<>(items);
                            listAdapter.addAll(list);
                        }

                        listAdapter.notifyDataSetChanged();
                    }

                    // The swipe spinner is stopped whether or not Result was true.
                    swipeRefreshLayout.setRefreshing(false);
                } catch (Exception ex) {
                    swipeRefreshLayout.setRefreshing(false);
                    progressDialog.dismiss();
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a timeout with no network response offers a retry; any other error just
                // stops the spinners.
                loading = false;
                swipeRefreshLayout.setRefreshing(false);
                progressDialog.dismiss();

                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                        builder.setTitle("Error en la conexión");
                        builder.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry asks for the same page in the same mode as the
                                // failed request.
                                GetAllChallenges(index, append);
                            }
                        })
                                .show();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                String auth = "";
                try {
                    auth = new String(mainActivity.miHelper.decodeBase64(mainActivity.prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("Authorization", String.format("bearer %s", auth));
                return params;
            }
        };

        // Uses MiHelper.TIMEOUT_VOLLEY as the timeout with Volley's default retry count and
        // backoff. queue.add sends the request asynchronously, and Volley delivers the callbacks
        // on the main thread.
        req.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(req);
    }

    @Override
    public void onResume() {
        super.onResume();

        mainActivity.checkMessageNotification();

        // A nonzero id marks one entry that needs refreshing; 0 means nothing to do.
        int idContent = mainActivity.prefManager.getContentChanged();
        if (idContent != 0)
            GetPublishByContentId(idContent);
    }

    /**
     * Fetches one entry by id and merges it into items; it neither sets loading nor shows the
     * dialog.
     */
    public void GetPublishByContentId(int idContent) {
        if (queue == null) {
            queue = Volley.newRequestQueue(mainActivity);
        }

        Map<String, String> js = new HashMap<>();
        js.put("UserId", String.valueOf(mainActivity._iduser));
        js.put("ContentId", String.valueOf(idContent));
        js.put("Top", "2");

        // Cleared before the request is sent, so the id is consumed even if the request fails and
        // the next resume does not fetch it again.
        mainActivity.prefManager.setContentChanged(0);

        JSONObject object = new JSONObject(js);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, mainActivity.miHelper.getURL() + "ContentAPI/GetPublishByContentId", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Boolean result = null;

                try {
                    // Dismisses the dialog shared with GetAllChallenges.
                    progressDialog.dismiss();

                    JSONObject item;
                    result = response.getBoolean("Result");
                    if (result) {
                        // Only the first element of arrayContent is used.
                        item = response.getJSONArray("arrayContent").getJSONObject(0);

                        List<Comment> comments = new ArrayList<>();
                        JSONArray listItem = item.getJSONArray("ListComment");
                        if (listItem.length() > 0) {
                            for (int j = 0; j < listItem.length(); j++) {
                                JSONObject obj = listItem.getJSONObject(j);
                                comments.add(new Comment(obj.getString("Picture"), obj.getString("FullName"), obj.getString("StrComment")));
                            }
                        }

                        Wall wall = new Wall(item.getString("Name"), item.getString("ContentDescription"), item.getString("Picture"), item.getString("ContentId"), item.getString("UserId"), item.getString("FilePath"), item.getString("strContent"), item.getBoolean("IsActive"), item.getInt("ContentTypeId"), item.getString("ContentType"), item.getBoolean("IsLike"), item.getInt("CountLike"), item.getInt("CountComment"), comments, item.getInt("Event_Type"), item.getBoolean("IsChallenge"), item.getString("ChallengeTitle"), item.getString("ChallengeDescription"), item.getInt("ChallengePoint"), item.getBoolean("IsParticipated"), item.getString("LimitDateChallenge"), item.getInt("ChallengeTypeId"), item.getInt("ChallengeId"), item.getInt("ContentParentId"));

                        // Existing entry: only refresh its comments
                        for (int i = 0; i < items.size(); i++) {
                            // Matched by ContentId string equality; only the comment list of the
                            // existing entry is replaced, and its other fields stay as loaded.
                            if (items.get(i).getContentId().equals(wall.getContentId())) {
                                items.get(i).getComments().clear();
                                items.get(i).getComments().addAll(wall.getComments());
                                listAdapter.notifyDataSetChanged();
                                return;
                            }
                        }

                        // An entry not yet in the list is marked to animate, put first in items,
                        // and the adapter is rebuilt from items.
                        wall.setAnimate(true);
                        items.add(0, wall);

                        listAdapter.clear();
                        listAdapter.addAll(items);

                        listAdapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                String auth = "";
                try {
                    auth = new String(mainActivity.miHelper.decodeBase64(mainActivity.prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("Authorization", String.format("bearer %s", auth));
                return params;
            }
        };

        req.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(req);
    }
}
