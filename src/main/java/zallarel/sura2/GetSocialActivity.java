/*
 * Shows a paged list of people the signed-in user can follow, fetched from the REST service, with
 * a button that moves on to the main screen. getSocial is the single loader: onCreate calls it for
 * page 0, pull-to-refresh resets to page 0, and scrolling to the bottom asks for the next page
 * with add set. The shared loading flag stops a second request from starting while one is in
 * flight. items and listAdapter hold the rows loaded so far. SaveUserFollow sends one follow or
 * unfollow choice for the user, and the title block collapses while the soft keyboard is open.
 */
package zallarel.sura2;

import adapters.UserAppAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.List;

import models.MiHelper;
import models.PrefManager;
import models.Singleton;
import models.Util;
import models.base.ResultResponse;
import models.social.FollowRequest;
import models.social.Followed;
import models.social.SocialRequest;
import models.social.SocialResponse;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import services.client.ClientInstance;
import services.client.RestService;

public class GetSocialActivity extends AppCompatActivity implements View.OnClickListener {
    Context miContex;
    MiHelper miHelper;
    Util util;
    /**
     * ref points at this activity so anonymous callbacks can pass it on; getSocial hands it to the
     * adapter.
     */
    GetSocialActivity ref;
    PrefManager prefManager;

    EditText txtSearch;
    Button btnNext;
    private RecyclerView recycler;
    private RestService service;
    /**
     * Read once from the Singleton in onCreate and sent with every list and follow request.
     */
    int _iduser;

    /**
     * Full list behind the adapter: a fixed first row followed by every page loaded so far; null
     * until the first successful load.
     */
    List<Followed> items = null;
    ProgressDialog progressDialog = null;
    /**
     * True from the start of getSocial until its callback runs; both refresh and scroll paging
     * check it so requests do not overlap.
     */
    boolean loading = false;

    UserAppAdapter listAdapter = null;
    /**
     * Zero-based page last requested; scrolling increments it before the request, and refresh sets
     * it back to 0.
     */
    int page = 0;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Scroll metrics, refreshed on each downward scroll to decide whether the last row is on
     * screen.
     */
    int visibleItemCount, totalItemCount, pastVisiblesItems;
    LinearLayout linearLayoutTitle;
    /**
     * Measured size of the title block, captured after the first layout pass and used to restore
     * it when the keyboard closes; both stay 0 until the posted runnable has run.
     */
    int heightLinearLayoutTitle;
    int widthLinearLayoutTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        setContentView(R.layout.activity_get_social);
        miContex = this;
        ref = this;

        Typeface myFont = Typeface.createFromAsset(getAssets(), "fonts/DINPro-Light 2.otf");
        Typeface myFont2 = Typeface.createFromAsset(getAssets(), "fonts/DINPro-Bold.otf");

        TextView title1 = (TextView) findViewById(R.id.todospodemos);
        TextView title2 = (TextView) findViewById(R.id.serleyendas);

        title1.setTypeface(myFont);
        title2.setTypeface(myFont2);

        miHelper = new MiHelper();
        prefManager = new PrefManager(this);
        // Reaching this screen marks the first launch as done in preferences.
        prefManager.setFirstTimeLaunch(false);

        // The Singleton is given the application context before the user id is read from it.
        Singleton.getInstance().setContextDB(getApplicationContext());
        _iduser = Singleton.getInstance().getUserID();

        recycler = (RecyclerView) findViewById(R.id.reciclador);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(linearLayoutManager);

        txtSearch = (EditText) findViewById(R.id.txtSearch);
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        util = new Util();
        // Init Retrofit before the first getSocial below uses it
        service = ClientInstance.get(this);


        // Without a connection nothing is requested; the dialog's Reintentar button calls
        // getSocial for the current page without checking the connection again.
        if(util.compruebaConexion(this)){
            getSocial(page, false);
        }else{
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle("Error en la conexión");
            builder.setMessage("Error no tienes conexión a internet.")
                    .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            getSocial(page, false);
                        }
                    });
            builder.show();
        }

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.loading);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh empties the visible list first, so the reload of page 0 replaces the
                // rows rather than appending to them. If a load is already running, page is still
                // reset but no new request starts.
                if (listAdapter != null)
                    listAdapter.clear();
                page = 0;
                if (!loading)
                    getSocial(page, false);
            }
        });

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger paging; upward scrolls and a dy of 0 are
                // ignored.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                    if ( !loading )
                    {
                        // Loads more when the last row is visible. For example, with 20 rows,
                        // first visible position 14 and 6 visible rows, 6 + 14 = 20 >= 20, so page
                        // goes from 1 to 2 and that page is appended.
                        if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            page++;

                            // The swipe spinner doubles as the paging indicator; getSocial's
                            // callbacks turn it off.
                            swipeRefreshLayout.setRefreshing(true);
                            if (!loading)
                                getSocial(page, true);
                        }
                    }
                }
            }
        });

        linearLayoutTitle = (LinearLayout) findViewById(R.id.linear_layout_title);

        // Get height and width of layout after rendering
        linearLayoutTitle.post(new Runnable() {
            @Override
            public void run() {
                heightLinearLayoutTitle = linearLayoutTitle.getHeight();
                widthLinearLayoutTitle = linearLayoutTitle.getWidth();
            }
        });

        // Get notified when keyboard appears or hides
        KeyboardVisibilityEvent.setEventListener(GetSocialActivity.this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (isOpen) {
                    // height set to 0
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthLinearLayoutTitle, 0);
                    linearLayoutTitle.setLayoutParams(params);
                } else {
                    // height set to previous height
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthLinearLayoutTitle, heightLinearLayoutTitle);
                    linearLayoutTitle.setLayoutParams(params);
                }
            }
        });

    }

    @Override
    public void onBackPressed(){
        // Back sends the whole task to the background instead of finishing, so this screen cannot
        // be left by going back.
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        KeyboardVisibilityEvent.registerEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {

            }
        }).unregister();
    }

    /**
     * Requests one page of follow candidates for _iduser. add true appends the result to the
     * current list; false rebuilds the list from the fixed first row. The parameters shadow the
     * fields, so the callbacks and the retry use the values passed in, not later changes to the
     * page field.
     */
    public void getSocial(final int page, final Boolean add) {
        loading = true;
        // The progress dialog is built once and then reused; if SaveUserFollow has already stored
        // its own dialog in this field, that one is reused here.
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(miHelper.loadinMsg);

        }

        if(!progressDialog.isShowing())
            progressDialog.show();

        // enqueue runs the call off the main thread and delivers onResponse or onFailure on the
        // main thread, so the callbacks can touch views directly.
        Call<SocialResponse> resultCall = service.getFollows(new SocialRequest(_iduser, page));

        resultCall.enqueue(new Callback<SocialResponse>() {
            @Override
            public void onResponse(Call<SocialResponse> call, Response<SocialResponse> response) {
                loading = false;
                final SocialResponse object = response.body();

                progressDialog.dismiss();
                // A missing body, which includes an HTTP error response, and a body with results
                // false are both routed to onFailure with a generic message.
                if ( object != null && object.results ) {
                    // A fresh list is started on the first load and on every non-appending load;
                    // it always begins with a synthetic row with id 0 ahead of the server's
                    // entries.
                    if(listAdapter == null || !add) {
                        items = new ArrayList<>();

                        items.add(new Followed(0, "leyendas_del_servicio.png",
                                "", "Leyendas del Servicio", true, true));
                    }
                    items.addAll(object.follows);

                    if(listAdapter == null) {
                        // A copy, so that a later page added to items reaches the adapter once.
                        listAdapter = new UserAppAdapter(new ArrayList<>(items), ref, _iduser);
                        recycler.setAdapter(listAdapter);
                    }else {
                        // A replacing load gives the adapter the whole rebuilt list, fixed row
                        // included. An appending load adds only this page's entries, because the
                        // adapter already holds the earlier rows.
                        if(!add){
                            listAdapter.clear();
                            listAdapter.addAll(items);
                        }
                        else {
                            listAdapter.addAll(object.follows);
                        }
                    }

                    // This reminder is shown after every successful load, including appended
                    // pages.
                    Toast.makeText(miContex, "Sigue por lo menos 3 compañeros.", Toast.LENGTH_LONG).show();

                    swipeRefreshLayout.setRefreshing(false);

                } else
                    onFailure(call, new Exception(getString(R.string.null_response)));
            }

            @Override
            public void onFailure(Call<SocialResponse> call, Throwable t) {
                // Errors clear loading and both spinners, so the user can pull to refresh or use
                // the retry below.
                loading = false;
                swipeRefreshLayout.setRefreshing(false);
                progressDialog.dismiss();
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(miContex);
                builder.setTitle("Error en la conexión");
                builder.setMessage("Vuelva a intentarlo.")
                        .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Retries with the same page and add values, so a failed next-page
                                // load is retried rather than skipped.
                                getSocial(page, add);
                            }
                        }).show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sends a follow (true) or unfollow (false) of _followId for the current user. Each call
     * builds a new progress dialog and stores it in the shared field. A successful result changes
     * nothing on screen; a null body or results false goes to onFailure.
     */
    public void SaveUserFollow(int _followId, final boolean _isFollow) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(miHelper.loadinMsg);

        progressDialog.show();

        Call<ResultResponse> resultCall = service.saveFollow(
                new FollowRequest(_iduser, _followId, _isFollow));

        resultCall.enqueue(new Callback<ResultResponse>() {
            @Override
            public void onResponse(Call<ResultResponse> call, Response<ResultResponse> response) {
                final ResultResponse object = response.body();

                progressDialog.dismiss();

                if ( object != null && object.results ) {
                }
                else
                    onFailure(call, new Exception(getString(R.string.null_response)));
            }

            @Override
            public void onFailure(Call<ResultResponse> call, Throwable t) {
                progressDialog.dismiss();
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(miContex);
                builder.setTitle("Error en la conexión");
                builder.setMessage("Vuelva a intentarlo.")
                        .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch ( v.getId() ) {
            case R.id.btnNext:
                // Opens the main screen with the user id and the first flag set, and finishes this
                // activity so it is not left in the back stack.
                Intent intent = new Intent(GetSocialActivity.this, MainActivity.class);
                intent.putExtra("userId", _iduser);
                intent.putExtra("first", true);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }
}
