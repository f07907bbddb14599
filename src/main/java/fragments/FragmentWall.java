/*
 * Shows the current user's wall of posts in a RecyclerView backed by WallAdapter, under a header
 * with the user's name, profile photo and four shortcut layouts. onCreateView wires the views and
 * requests page 0 from ContentAPI/GetWallByUser. Swipe-to-refresh rewinds to page 0 and replaces
 * the list, while scrolling down to the end bumps the page and appends it. The loading flag stops
 * those two triggers from starting a wall request while one is pending. onResume reloads the
 * profile through GetUser and patches or inserts one post through GetPublishByContentId when
 * markers in preferences ask for it. Every request is a Volley JSON POST with a bearer header, and
 * all of them read or write user state held on the hosting MainActivity.
 */
package fragments;

import adapters.WallAdapter;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.bumptech.glide.request.RequestOptions;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zallarel.sura2.EventActivity;
import zallarel.sura2.ExpressYourselfActivity;
import zallarel.sura2.MainActivity;
import zallarel.sura2.MediaWallActivity;
import zallarel.sura2.ProfileActivity;
import zallarel.sura2.R;

import models.MiHelper;
import models.Singleton;
import models.challenge.Wall;
import models.publish.Comment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own click listener for the profile photo and the four shortcut layouts;
 * onClick tells them apart by view id.
 */
public class FragmentWall extends Fragment implements View.OnClickListener {

    private RecyclerView recycler;
    /**
     * Posts parsed from wall responses. A replace-mode load starts a new list, and append mode
     * adds each page after the ones already held. GetPublishByContentId searches this list to
     * patch a post in place.
     */
    List<Wall> items;

    SwipeRefreshLayout swipeRefreshLayout;
    WallAdapter listAdapter;
    MainActivity mainActivity;

    ImageView photoProfile;
    TextView txtNombre;
    /**
     * Volley queue shared by the wall and single-post requests and created on first use; GetUser
     * builds its own queue instead.
     */
    RequestQueue queue;

    LinearLayout layoutExpress, layoutPhoto, layoutVideo, layoutEvent;

    /**
     * Mirrors whether the installed layout manager allows vertical scrolling. It starts false,
     * turns true on the first touch and goes back to false on each refresh.
     */
    boolean scrollable;
    /**
     * Zero-based page index sent as PageIndex. A refresh resets it to 0, and the scroll listener
     * raises it by one each time the end of the list is reached.
     */
    int page=0;
    /**
     * True from the moment a wall request is queued until its success or error callback runs.
     */
    boolean loading;

    /**
     * Scratch values that the scroll listener refills on each downward scroll to decide whether
     * the end of the list has been reached.
     */
    int visibleItemCount, totalItemCount, pastVisiblesItems;
    /**
     * Spinner built by the first GetWallByUser call and dismissed by the wall and single-post
     * callbacks.
     */
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wall, container, false);
        // Must be assigned before anything else here, because every later step reads user data,
        // helpers or preferences from the hosting MainActivity; hosting the fragment in any other
        // activity makes this cast throw ClassCastException.
        mainActivity = (MainActivity) getActivity();

        photoProfile = (ImageView) view.findViewById(R.id.photoProfile);
        photoProfile.setOnClickListener(this);

        txtNombre = (TextView) view.findViewById(R.id.txtNombre);
        txtNombre.setText(mainActivity._nombre);

        layoutPhoto = (LinearLayout) view.findViewById(R.id.layoutPhoto);
        layoutVideo = (LinearLayout) view.findViewById(R.id.layoutVideo);

        layoutEvent = (LinearLayout) view.findViewById(R.id.layoutEvent);
        layoutExpress = (LinearLayout) view.findViewById(R.id.layoutExpress);

        layoutPhoto.setOnClickListener(this);
        layoutVideo.setOnClickListener(this);

        layoutEvent.setOnClickListener(this);
        layoutExpress.setOnClickListener(this);

        recycler = (RecyclerView)view.findViewById(R.id.reciclador);
        // The first layout manager refuses vertical scrolling outright; scrollable() later swaps
        // in a manager whose answer follows the flag it is given.
        final LinearLayoutManager linearLayoutManager =new LinearLayoutManager(mainActivity){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        recycler.setLayoutManager(linearLayoutManager);
        items = new ArrayList<>();

        // The adapter starts with the empty list, and later responses rebuild its contents through
        // clear and addAll.
        listAdapter = new WallAdapter(items, mainActivity, 1);
        recycler.setAdapter(listAdapter);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.loading);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // On pull, this empties the adapter, locks scrolling again and rewinds to page 0.
                // The reload is skipped if a wall request is still pending, and that request's
                // callback then stops the refresh indicator.
                listAdapter.clear();
                scrollable = false;
                scrollable(scrollable);

                page=0;

                if(!loading)
                    GetWallByUser(page, false);
            }
        });

        recycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The first touch unlocks scrolling. Returning false leaves the event to the
                // RecyclerView's own handling, so the touch still scrolls.
                if (!scrollable) {
                    scrollable = true;
                    scrollable(scrollable);
                }

                return false;
            }

        });

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls (dy > 0) are checked. The end counts as reached when the
                // visible count plus the first visible position reaches the total, or when the
                // view can't scroll further down. For example, 5 visible rows starting at position
                // 15 of 20 gives 5 + 15 = 20 >= 20, so the next page is fetched in append mode
                // with the indicator shown.
                if(dy>0) {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();
                    totalItemCount = linearLayoutManager.getItemCount();

                    if (!loading) {
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount || !recyclerView.canScrollVertically(1)) {
                            page++;
                            swipeRefreshLayout.setRefreshing(true);
                            if (!loading)
                                GetWallByUser(page, true);
                        }
                    }
                }
            }
        });

        // The cached name and photo are used only when both are non-null and non-empty; otherwise
        // GetUser fetches the profile and fills the header when it answers.
        if(mainActivity._nombre!=null && mainActivity._nombre.length()!=0 && mainActivity._photo!=null && mainActivity._photo.length()!=0) {
            txtNombre.setText(mainActivity._nombre);
            // A photo value that does not contain the text "Image" is treated as Base64 image
            // bytes and decoded into a Bitmap here. A value that contains it is appended to the
            // web API base address and fetched by Glide over HTTP. In both cases the default user
            // drawable shows while loading and on failure.
            if (!mainActivity._photo.contains("Image")) {
                byte[] decodedString = Base64.decode(mainActivity._photo, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                Glide.with(getActivity()).load(bitmap).apply(new RequestOptions()
                        .placeholder(R.drawable.default_user)
                        .error(R.drawable.default_user)
                        .optionalFitCenter())
                        .into(photoProfile);
            } else {
                Glide.with(getActivity()).load("https://wall.example/WebAPI/" + mainActivity._photo).apply(new RequestOptions()
                        .placeholder(R.drawable.default_user)
                        .error(R.drawable.default_user)
                        .optionalFitCenter())
                        .into(photoProfile);
            }
        }else{
            GetUser();
        }

        // The first page is requested in replace mode on every view creation, whichever profile
        // branch ran above.
        GetWallByUser(page, false);

        return view;
    }

    /**
     * Installs a new LinearLayoutManager whose canScrollVertically returns the given flag. The
     * permission lives in the override, so changing it means replacing the whole manager. The
     * parameter shadows the field, and callers pass the field in after updating it.
     */
    public void scrollable(boolean scrollable){
        LinearLayoutManager linearLayoutManager =new LinearLayoutManager(mainActivity){
            @Override
            public boolean canScrollVertically() {
                return scrollable;
            }
        };
        recycler.setLayoutManager(linearLayoutManager);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the fragment: it checks message notifications, then acts on the
        // change markers kept in the preference manager.
        mainActivity.checkMessageNotification();

        if(mainActivity.prefManager.isProfileChanged()){
            GetUser();
        }

        // A nonzero content id marks one post to reload. GetPublishByContentId writes 0 back, so
        // each marker is handled once.
        int contentID = mainActivity.prefManager.getContentChanged();
        if(contentID!=0)
            GetPublishByContentId(contentID);

        // This is the same two-way photo load as in onCreateView, but without the emptiness check,
        // so _photo must be non-null whenever the fragment resumes.
        if (!mainActivity._photo.contains("Image")) {
            byte[] decodedString = Base64.decode(mainActivity._photo, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            Glide.with(getActivity()).load(bitmap).apply(new RequestOptions()
                    .placeholder(R.drawable.default_user)
                    .error(R.drawable.default_user)
                    .optionalFitCenter())
                    .into(photoProfile);
        } else {
            Glide.with(getActivity()).load("https://wall.example/WebAPI/" + mainActivity._photo).apply(new RequestOptions()
                    .placeholder(R.drawable.default_user)
                    .error(R.drawable.default_user)
                    .optionalFitCenter())
                    .into(photoProfile);
        }
    }

    public void GetUser(){
        // Unlike the wall calls, this method builds a new request queue on every call.
        RequestQueue queue = Volley.newRequestQueue(mainActivity);

        Map<String, String> params = new HashMap<>();
        // The JSON body carries the current user id and a Width of 800.
        params.put("UserId", String.valueOf(mainActivity._iduser));
        params.put("Width", "800");

        JSONObject jsonObject = new JSONObject(params);
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.POST, mainActivity.miHelper.getURL()+"UsersAPI/GetUser", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only a true Result changes state. The method copies each profile
                            // field into MainActivity, mirrors the same values into the Singleton
                            // and persists it, then refreshes the header name and photo. Here the
                            // picture is always decoded as Base64, without the "Image" check. A
                            // missing key or wrong type jumps to the catch, and fields assigned
                            // before that point keep their new values.
                            Boolean result = response.getBoolean("Result");

                            if(result){
                                mainActivity.prefManager.setName(response.getString("Name"));

                                mainActivity._iduser = response.getInt("UserId");
                                mainActivity._nombre = response.getString("Name");
                                mainActivity._photo = response.getString("Picture");
                                mainActivity._email = response.getString("Email");
                                mainActivity._puntos = response.getInt("Points");
                                mainActivity._company = response.getString("Company");
                                mainActivity._companyID = response.getInt("CompanyId");
                                mainActivity._city = response.getString("City");
                                mainActivity._cityID = response.getInt("CityId");
                                mainActivity._status = response.getString("Summary");

                                Singleton singleton = Singleton.getInstance();
                                singleton.setUserID(response.getInt("UserId"));
                                singleton.setName(response.getString("Name"));
                                singleton.setPhoto(response.getString("Picture"));
                                singleton.setEmail(response.getString("Email"));
                                singleton.setCity(response.getString("City"));
                                singleton.setPoints(response.getInt("Points"));
                                singleton.setCompany(response.getString("Company"));
                                singleton.setCityID(response.getInt("CityId"));
                                singleton.setCompanyID(response.getInt("CompanyId"));
                                singleton.setSummary(response.getString("Summary"));
                                singleton.persist();

                                txtNombre.setText(mainActivity._nombre);
                                byte[] decodedString = Base64.decode(mainActivity._photo, Base64.DEFAULT);
                                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                                Glide.with(getActivity()).load(bitmap).apply(new RequestOptions()
                                        .placeholder(R.drawable.default_user)
                                        .error(R.drawable.default_user)
                                        .optionalFitCenter())
                                        .into(photoProfile);
                            }

                        } catch (Exception e) {
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Errors from this request are ignored, so the header keeps whatever it showed before.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            // Bearer authorization built from the stored credentials
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                String credenciales = "";

                try {
                    // The stored credentials are Base64-decoded and read as UTF-8. If that charset
                    // were unsupported, the header would carry only the bearer prefix.
                    credenciales = new String(mainActivity.miHelper.decodeBase64(mainActivity.prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("Authorization", String.format("bearer %s", credenciales));
                return params;
            }
        };
        // Allows at most one retry. With a backoff multiplier of 1, Volley doubles the timeout for
        // that retry, so a 10000 ms first attempt gets 20000 ms on the retry.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, 1, 1));
        queue.add(getRequest);
    }

    public void GetWallByUser(final int page, final Boolean addNewItems){
        // Set first, so the refresh and scroll triggers skip new calls until one of this request's
        // callbacks clears it.
        loading = true;
        // The spinner is built and shown only while the field is null, which happens on the first
        // call. Later calls leave it hidden, and the swipe indicator becomes the only visible
        // progress.
        if(progressDialog==null) {
            progressDialog = new ProgressDialog(mainActivity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(mainActivity.miHelper.loadinMsg);
            progressDialog.show();
        }

        // The shared queue is created once and reused by later wall and single-post requests.
        if(queue==null)
            queue = Volley.newRequestQueue(mainActivity);

        Map<String, String> params = new HashMap<>();
        params.put("UserId", String.valueOf(mainActivity._iduser));
        params.put("TopComment", "2");
        // PageIndex is the zero-based page captured when the call was made, and PageSize comes
        // from the helper's pagination setting.
        params.put("PageIndex", String.valueOf(page));
        params.put("PageSize", mainActivity.miHelper.paginationWall);

        JSONObject jsonObject = new JSONObject(params);
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.POST, mainActivity.miHelper.getURL()+"ContentAPI/GetWallByUser", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Cleared before parsing, so the next scroll can ask for another page even
                        // if the parsing below throws.
                        loading = false;

                        try {
                            Boolean result = response.getBoolean("Result");

                            if(result){
                                int i;
                                // In replace mode the list starts empty. In append mode new posts
                                // go after those already held, so items holds every page loaded
                                // since the last replace.
                                if(!addNewItems)
                                    items = new ArrayList<>();

                                JSONArray jsonArray = response.getJSONArray("arrayContent");

                                for (i = 0; i < jsonArray.length(); i++) {
                                    List<Comment> comments;
                                    comments = new ArrayList<>();

                                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                                    // ListComment must be present, though it may be empty; each of
                                    // its entries becomes a Comment attached to this post.
                                    JSONArray listComment = jsonObject.getJSONArray("ListComment");

                                    if (listComment.length() > 0) {
                                        for (int c = 0; c < listComment.length(); c++) {
                                            JSONObject jo = listComment.getJSONObject(c);
                                            comments.add(new Comment(jo.getString("Picture"), jo.getString("FullName"), jo.getString("StrComment")));
                                        }
                                    }

                                    // Every listed key must exist with the expected type. A bad
                                    // post throws and ends the loop: posts parsed before it stay
                                    // in items, but the adapter is not updated for this response.
                                    items.add(new Wall(jsonObject.getString("Name"), jsonObject.getString("ContentDescription"), jsonObject.getString("Picture"), jsonObject.getString("ContentId"), jsonObject.getString("UserId"),
                                            jsonObject.getString("FilePath"), jsonObject.getString("strContent"), jsonObject.getBoolean("IsActive"), jsonObject.getInt("ContentTypeId"),
                                            jsonObject.getString("ContentType"), jsonObject.getBoolean("IsLike"), jsonObject.getInt("CountLike"), jsonObject.getInt("CountComment"), comments, jsonObject.getInt("Event_Type"),
                                            jsonObject.getBoolean("IsChallenge"), jsonObject.getString("ChallengeTitle"), jsonObject.getString("ChallengeDescription"), jsonObject.getInt("ChallengePoint"), jsonObject.getBoolean("IsParticipated"),
                                            jsonObject.getString("LimitDateChallenge"), jsonObject.getInt("ChallengeTypeId"), jsonObject.getInt("ChallengeId"), jsonObject.getInt("ContentParentId")));
                                }

                                // Replace mode hands the fresh list to the adapter. Append mode
                                // passes a copy of the whole accumulated list, taken before clear
                                // runs, so the adapter is rebuilt with every page in order instead
                                // of receiving only the new page.
                                if (!addNewItems) {
                                    listAdapter.clear();
                                    listAdapter.addAll(items);
                                } else if (addNewItems) {
                                    List<Wall> itemsCopy = new ArrayList<>(items);
                                    listAdapter.clear();
                                    listAdapter.addAll(itemsCopy);
                                }
                            }

                            // The refresh indicator stops whether Result was true or false.
                            swipeRefreshLayout.setRefreshing(false);

                        } catch (Exception e) {
                            swipeRefreshLayout.setRefreshing(false);
                            e.printStackTrace();
                        }finally {
                            // Dismissed in every outcome of the success callback, including a
                            // parse failure.
                            progressDialog.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Repeats the success callback's cleanup. A retry dialog appears only for a
                // timeout with no network response; any other error leaves the list as it was and
                // shows no message.
                loading = false;
                swipeRefreshLayout.setRefreshing(false);
                progressDialog.dismiss();
                if(error.networkResponse == null) {
                    if(error.getClass().equals(TimeoutError.class)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                        builder.setTitle("Error en la conexión");
                        // The dialog's title, message and button are Spanish text for a connection
                        // error, a prompt to try again and a retry action.
                        builder.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retries with the page index and the mode this call was made
                                // with.
                                GetWallByUser(page, addNewItems);
                            }
                        }).show();
                    }
                }
            }
        }) {
            // Bearer authorization built from the stored credentials
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                String credenciales = "";

                try {
                    credenciales = new String(mainActivity.miHelper.decodeBase64(mainActivity.prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("Authorization", String.format("bearer %s", credenciales));
                return params;
            }
        };
        // Same single-retry policy as GetUser, with the timeout doubled for the retry.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, 1, 1));
        queue.add(getRequest);
    }

    /**
     * Refetches one post by id and merges it into items, reusing the shared queue and the same
     * bearer header as the wall request.
     */
    public void GetPublishByContentId(int ContentId){
        if(queue==null)
            queue = Volley.newRequestQueue(mainActivity);

        Map<String, String> params = new HashMap<>();
        params.put("UserId", String.valueOf(mainActivity._iduser));
        params.put("ContentId", String.valueOf(ContentId));
        params.put("Top", "2");

        // The marker is cleared before the request is sent, so a failed or ignored response does
        // not make the next resume ask again.
        mainActivity.prefManager.setContentChanged(0);

        JSONObject jsonObject = new JSONObject(params);
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.POST, mainActivity.miHelper.getURL()+"ContentAPI/GetPublishByContentId", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            progressDialog.dismiss();
                            Boolean result = response.getBoolean("Result");

                            if(result){
                                JSONArray jsonArray = response.getJSONArray("arrayContent");
                                // Only the first entry of arrayContent is used; an empty array
                                // throws and the update is dropped in the catch.
                                JSONObject jsonObject = jsonArray.getJSONObject(0);

                                List<Comment> comments;
                                comments = new ArrayList<>();

                                JSONArray listComment = jsonObject.getJSONArray("ListComment");

                                if (listComment.length() > 0) {
                                    for (int c = 0; c < listComment.length(); c++) {
                                        JSONObject jo = listComment.getJSONObject(c);
                                        comments.add(new Comment(jo.getString("Picture"), jo.getString("FullName"), jo.getString("StrComment")));
                                    }
                                }

                                Wall wall = new Wall(jsonObject.getString("Name"), jsonObject.getString("ContentDescription"), jsonObject.getString("Picture"), jsonObject.getString("ContentId"), jsonObject.getString("UserId"),
                                        jsonObject.getString("FilePath"), jsonObject.getString("strContent"), jsonObject.getBoolean("IsActive"), jsonObject.getInt("ContentTypeId"),
                                        jsonObject.getString("ContentType"), jsonObject.getBoolean("IsLike"), jsonObject.getInt("CountLike"), jsonObject.getInt("CountComment"), comments, jsonObject.getInt("Event_Type"),
                                        jsonObject.getBoolean("IsChallenge"), jsonObject.getString("ChallengeTitle"), jsonObject.getString("ChallengeDescription"), jsonObject.getInt("ChallengePoint"), jsonObject.getBoolean("IsParticipated"),
                                        jsonObject.getString("LimitDateChallenge"), jsonObject.getInt("ChallengeTypeId"), jsonObject.getInt("ChallengeId"), jsonObject.getInt("ContentParentId"));

                                // Posts are matched on ContentId by string equality. A match gets
                                // its like state, like count, comment count and comment list
                                // replaced in place, only that row is redrawn, and the method
                                // returns.
                                for (int i = 0; i < items.size() ; i++) {
                                    if(items.get(i).getContentId().equals(wall.getContentId())) {
                                        items.get(i).setLike(wall.getLike());
                                        items.get(i).setCountLike(wall.getCountLike());
                                        items.get(i).setCountComment(wall.getCountComment());

                                        items.get(i).getComments().clear();
                                        items.get(i).getComments().addAll(wall.getComments());
                                        listAdapter.notifyItemChanged(i);

                                        return;
                                    }
                                }

                                // Without a match, the post is new to this list: it is flagged to
                                // animate, inserted at the top, and the adapter is rebuilt from
                                // the whole list.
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
            // Errors from this request are ignored, and the list keeps its earlier state for that
            // post.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            // Bearer authorization built from the stored credentials
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                String credenciales = "";

                try {
                    credenciales = new String(mainActivity.miHelper.decodeBase64(mainActivity.prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("Authorization", String.format("bearer %s", credenciales));
                return params;
            }
        };
        getRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, 1, 1));
        queue.add(getRequest);
    }

    @Override
    public void onClick(View view) {
        // Each shortcut opens its own screen. Photo and video share MediaWallActivity and are told
        // apart by the type extra, "1" or "2". The profile photo opens ProfileActivity with
        // showButtons and isFollow both false.
        if(view.getId() == R.id.layoutExpress){
            startActivity(new Intent(mainActivity, ExpressYourselfActivity.class));
        }else if(view.getId() == R.id.layoutPhoto){
            Intent intent = new Intent(mainActivity, MediaWallActivity.class);
            intent.putExtra("type", "1");
            startActivity(intent);
        }else if(view.getId() == R.id.layoutVideo){
            Intent intent = new Intent(mainActivity, MediaWallActivity.class);
            intent.putExtra("type", "2");
            startActivity(intent);
        }else if(view.getId() == R.id.layoutEvent){
            startActivity(new Intent(mainActivity, EventActivity.class));
        }else if(view.getId() == R.id.photoProfile) {
            Intent intent = new Intent(mainActivity, ProfileActivity.class);
            intent.putExtra("showButtons", false);
            intent.putExtra("isFollow", false);

            startActivity(intent);
        }
    }
}
