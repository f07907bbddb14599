/*
 * Shows a paged list of social users that can be narrowed by company on the server and by text
 * among the rows already loaded. onCreate wires the spinner, swipe-to-refresh, scroll and text
 * listeners, then calls GetCompanies to fill the spinner. Choosing a company, resuming, refreshing
 * and reaching the bottom of the list each call GetAllSocialUser. That method reads the shared
 * page, companyID and userID fields, and the loading flag lets only one page request run at a
 * time. Each page that arrives with results advances page by one and is appended to listAdapter;
 * the selection, resume and refresh paths clear the adapter first.
 */
package zallarel.sura2;

import adapters.CompanyAdapter;
import adapters.UserAppAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.volley.RequestQueue;

import java.util.ArrayList;

import models.Company;
import models.MiHelper;
import models.PrefManager;
import models.Singleton;
import models.company.ListCompanies;
import models.social.SocialResponse;
import models.social.SocialUser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import services.client.ClientInstance;
import services.client.RestService;

public class SearchSocialLegends extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    Spinner companies;
    RequestQueue queue;
    LinearLayoutManager linearLayoutManager;

    PrefManager prefManager;
    MiHelper miHelper;
    ProgressDialog progressDialog = null;
    RestService service;
    RecyclerView recycler;
    SwipeRefreshLayout swipeRefreshLayout;

    EditText txtSearch;

    int pastVisibleItems, totalItemCount, visibleItemCount;
    /**
     * Blocks overlapping page requests. It is set just before the call is queued and cleared in
     * onResponse and onFailure.
     */
    boolean loading = false;
    /**
     * Index of the next page to request. It is reset to 0 whenever the list is rebuilt and
     * advanced only after a page arrives with results.
     */
    int page=0;

    UserAppAdapter listAdapter = null;

    Integer userID;
    /**
     * 0 means no company filter; GetAllSocialUser sends it as null.
     */
    Integer companyID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_social_legends);

        companies = (Spinner) findViewById(R.id.companies);
        companies.setOnItemSelectedListener(this);

        miHelper = new MiHelper();
        prefManager = new PrefManager(this);

        Singleton singleton = Singleton.getInstance();
        // The Singleton gets a database context only when its name is null or empty; otherwise the
        // values it already holds are used.
        if (singleton.getName() == null || singleton.getName().length() == 0) {
            singleton.setContextDB(getApplicationContext());
        }
        // The spinner starts on entry 0, all companies.
        companyID = 0;
        userID = singleton.getUserID();

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.loading);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // page is reset only when no request is running. If one is running,
                // GetAllSocialUser below returns at once, and the running request's reply fills
                // the cleared list and stops the refresh indicator.
                if (!loading) page = 0;
                listAdapter.clear();
                GetAllSocialUser();
            }
        });

        recycler = (RecyclerView) findViewById(R.id.reciclador);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the list cannot scroll further down, including
                // when every row fits on screen. That is the point at which the next page is requested.
                if (!recyclerView.canScrollVertically(1) && !loading) {
                    GetAllSocialUser();
                }

            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(null);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        txtSearch = (EditText) findViewById(R.id.txtSearch);
        txtSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The filter works only on rows the adapter already holds. The server query stays
                // empty, because every caller in this class uses the no-argument GetAllSocialUser.
                if(listAdapter != null && listAdapter.getFilter() != null) {
                    listAdapter.getFilter().filter(s.toString());
                }

            }
        });


        // The dialog is built once and afterwards only shown or dismissed, so both requests share
        // it.
        progressDialog = new ProgressDialog(SearchSocialLegends.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(miHelper.loadinMsg);

        service = ClientInstance.get(this);
        // The adapter has to exist before any load, because the spinner, resume and refresh
        // callbacks all clear it before fetching.
        listAdapter = new UserAppAdapter(this, userID);
        recycler.setAdapter(listAdapter);

        GetCompanies();
    }

    public void GetCompanies(){

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        service.listCompanies().enqueue(new Callback<ListCompanies>() {
            public void onResponse(Call<ListCompanies> call, Response<ListCompanies> response) {
                ListCompanies companiesResponse = response.body();
                progressDialog.dismiss();

                ArrayList<Company> data = new ArrayList<Company>();
                // Entry 0 has a null id and stands for all companies. Selecting it sets companyID
                // to 0, no company filter (see onItemSelected).
                data.add(new Company(null, "Todos los compañeros"));
                // A null body or a false result goes to onFailure, whose Reintentar button calls
                // GetCompanies again. On success the company list follows the all-companies entry,
                // and the spinner is set to position 0.
                if(companiesResponse != null && companiesResponse.result) {
                    data.addAll(companiesResponse.companies );
                    CompanyAdapter dataAdapter = new CompanyAdapter(SearchSocialLegends.this, android.R.layout.simple_spinner_dropdown_item, data);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    companies.setAdapter(dataAdapter);
                    companies.setSelection(0);
                } else {
                    onFailure(call, new Exception(getString(R.string.null_response)));
                }


            }

            public void onFailure(Call<ListCompanies> call, Throwable e) {
                AlertDialog.Builder adb = new AlertDialog.Builder(SearchSocialLegends.this);
                // The dialog title is the throwable's message, which is the null_response string
                // when the body was missing or the result was false.
                adb.setTitle(e.getMessage());
                adb.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        GetCompanies();
                    }
                }).show();
            }
        });

    }

    public void GetAllSocialUser() {
        GetAllSocialUser("");
    }

    public void GetAllSocialUser(String query){

        // Dropping calls while a request is running keeps pages in order: otherwise repeated
        // scroll events could request the same index twice before page advances.
        if(loading)
            return;

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        SocialUser socialUser = new SocialUser();
        socialUser.user = userID;
        // 0 maps to null in the request body, so no company is sent.
        socialUser.company = companyID == 0 ? null : companyID;
        socialUser.index = page;
        socialUser.query = query;

        // Set just before the call is queued. Both callbacks clear it, so a failed page does not
        // block later loads.
        loading = true;
        service.listSocialUsers( socialUser ).enqueue(new Callback<SocialResponse>() {
            public void onResponse(Call<SocialResponse> call, Response<SocialResponse> response) {
                SocialResponse socialResponse = response.body();
                progressDialog.dismiss();
                loading = false;

                if(swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);

                if(socialResponse == null) {
                    onFailure(call, new Exception(getString(R.string.null_response)));
                } else {
                    // A false results flag adds nothing and leaves page unchanged, so the next
                    // scroll to the bottom asks for the same index. Example: pages 0 and 1 succeed
                    // and page becomes 2; if index 2 returns results false, page stays 2.
                    if(socialResponse.results) {
                        page++;
                        listAdapter.addAll(socialResponse.follows);
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }

            public void onFailure(Call<SocialResponse> call, Throwable e) {
                progressDialog.dismiss();
                loading = false;
                swipeRefreshLayout.setRefreshing(false);
                Log.e("listSocialUsers", "onFailure: ", e);
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getTitle()==null){
            //Botón Atrás

            onBackPressed();

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Position 0 is the all-companies entry with a null id, so companyID stays 0. Any other
        // position takes the selected Company's id.
        companyID = 0;
        if(i > 0) {
            Company c = (Company) companies.getSelectedItem();
            companyID = c.getId();
        }
        // A new filter starts from the first page with an empty list.
        page = 0;
        listAdapter.clear();
        GetAllSocialUser();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen, including the first one after onCreate, reloads from page 0.
        page = 0;
        listAdapter.clear();
        GetAllSocialUser();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the menu holds no entries.
        return true; }
}
