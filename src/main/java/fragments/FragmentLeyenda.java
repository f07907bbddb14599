/*
 * Shows a screen of featured users in a swipeable slider, a bar chart of votes per company, a
 * company picker and a paged, searchable list of users that can be followed, all filled from
 * authenticated JSON web calls. A first load runs as a chain in which each response starts the
 * next call: legends, then company vote totals, then the company list, then the user list together
 * with the user's remaining votes. One progress dialog, one Volley queue and the counters
 * peticiones and totalRequest are shared by every call and decide when the spinner closes. A saved
 * "followedchanged" flag makes onResume reload the legends and ends the chain after that step, and
 * the spinner, search button and scroll position each reload or extend the user list.
 */
package fragments;

import adapters.CompanyAdapter;
import adapters.UserAdapter;
import adapters.models.User;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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

import zallarel.sura2.MainActivity;
import zallarel.sura2.R;

import models.Company;
import models.MiHelper;
import models.PrefManager;
import models.SliderLegend;
import models.VotersCompany;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import views.SearchEditText;

/**
 * Fragment that acts as the click listener for the expand toggle and the search icon, and as the
 * item listener for the company spinner, so onClick and onItemSelected handle those views.
 */
public class FragmentLeyenda extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private ViewPager viewPager;

    private MyViewPagerAdapter myViewPagerAdapter;
    private LinearLayout dotsLayout;
    /**
     * Holds one layout id per legend, so its length is the slide count that getCount and
     * addBottomDots both read; it is null until the first legends response with at least one
     * entry.
     */
    private int[] layouts;

    /**
     * A single dialog shared by all requests; each request method creates it only when it is still
     * null, and every response or error dismisses it.
     */
    ProgressDialog progressDialog = null;
    /**
     * Volley queue created on first use by whichever request runs first, then reused by all the
     * rest.
     */
    RequestQueue queue;
    MainActivity mainActivity;

    UserAdapter listAdapter;
    LinearLayoutManager linearLayoutManager;
    /**
     * Users gathered from the server; it is replaced by a new list on a fresh load and grows
     * across pages when results are appended.
     */
    ArrayList<User> items;
    ExpandableLayout layoutDescription;
    LinearLayout expand_collapse;
    ImageView icon_expand_collapse;
    RelativeLayout containerSlide;
    Spinner companies;
    TextView titulo1, titulo2;

    List<VotersCompany> votersCompanies;
    private LinearLayout linearGraphics;
    LinearLayout linearlegend;
    List<SliderLegend> sliderLegends;
    /**
     * Company filter sent as CompanyId; an empty string means the first spinner entry (no company)
     * is selected.
     */
    String CompanyID="";
    EditText txtSearch;
    ImageView imgSearch;

    /**
     * Counts only the company-vote responses; the dialog is closed when the count reaches exactly
     * 3.
     */
    private int totalRequest=0;
    /**
     * Counts responses from the legends, companies, user-list and availability calls; on a first
     * load each adds one, so the fourth of those responses hits 4 and closes the dialog. The count
     * only grows, so that equality can hold at most once.
     */
    int peticiones=0;
    /**
     * Whether the user may still vote; passed to the list adapter at creation and refreshed by
     * GetAvailableUserVote.
     */
    public Boolean IsAvailable = true;
    /**
     * Set to true when a scroll asks for another page and back to false once a user-list response
     * has been parsed.
     */
    boolean loading = false;
    /**
     * Stays true until the first user-list response arrives, which keeps onResume from reloading
     * the list during the initial load.
     */
    boolean first = true;
    /**
     * Zero-based page sent as PageIndex; the scroll listener raises it, while the search icon,
     * spinner and onResume reset it to 0.
     */
    int page=0;


    /**
     * Finds the views, wires the listeners, attaches an adapter backed by items, and then starts
     * the request chain with GetLegendsOfTheService, so the list is empty until the chain reaches
     * the user-list call.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leyenda, container, false);
        mainActivity = (MainActivity) getActivity();
        layoutDescription = (ExpandableLayout) view.findViewById(R.id.layoutDescription);
        expand_collapse = (LinearLayout) view.findViewById(R.id.expand_collapse);
        icon_expand_collapse = (ImageView) view.findViewById(R.id.icon_expand_collapse);
        containerSlide = (RelativeLayout) view.findViewById(R.id.containerSlide);
        titulo1 = (TextView) view.findViewById(R.id.titulo1);
        titulo2 = (TextView) view.findViewById(R.id.titulo2);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        linearGraphics = (LinearLayout) view.findViewById(R.id.linearGraphics);
        linearlegend = (LinearLayout) view.findViewById(R.id.l1);
        dotsLayout = (LinearLayout) view.findViewById(R.id.layoutDots);
        companies = (Spinner) view.findViewById(R.id.companies);
        txtSearch=(EditText) view.findViewById(R.id.txtSearch);
        imgSearch=(ImageView)view.findViewById(R.id.search);
        imgSearch.setOnClickListener(this);
        expand_collapse.setOnClickListener(this);
        companies.setOnItemSelectedListener(this);
        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        linearLayoutManager = new LinearLayoutManager(mainActivity);
        linearLayoutManager.setAutoMeasureEnabled(true);
        // The list does not scroll on its own; the surrounding NestedScrollView scrolls it, and
        // that scroll view's listener below is what requests further pages.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        items = new ArrayList<>();
        // The adapter is built on the same items list and on the current IsAvailable value;
        // GetAvailableUserVote later overwrites the adapter's IsAvailable field.
        listAdapter = new UserAdapter(items, mainActivity, IsAvailable);
        mRecyclerView.setAdapter(listAdapter);

        NestedScrollView scrollview=(NestedScrollView)view.findViewById(R.id.nestedScrollView);
        // Loads the next page when the user scrolls down and reaches the end of the scroll
        // content.
        scrollview.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The last child is the scroll content; the check avoids measuring a missing child
                // when the scroll view is empty.
                if (v.getChildAt(v.getChildCount()-1)!=null){
                    // The end is reached once scrollY covers content height minus viewport height;
                    // for example, with content of 2000 px and a viewport of 800 px, paging starts
                    // at scrollY 1200 or more, and only while scrollY is increasing.
                    if ((scrollY >= (v.getChildAt(v.getChildCount()-1).getMeasuredHeight() - v.getMeasuredHeight()))//Check if the y scroll is more than necessary
                            && scrollY > oldScrollY ){//Check if user is scrolling down
                        // Pages are only added while the search box is empty, so a typed filter or
                        // a server search is not extended by scrolling.
                        if (txtSearch.getText().toString().length()==0){
                            page+=1;
                            loading = true;
                            GetAllSocialUser(page, true, txtSearch.getText().toString());
                        }
                    }
                }
            }
        });

        // Each edit filters the rows already loaded through the adapter's filter, with no server
        // call.
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Guards against a missing adapter or filter before filtering on the new text.
                if (listAdapter != null && listAdapter.getFilter() != null)
                    listAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // When SearchEditText.hideKeyboard reports that it handled the editor action, the current
        // text is applied as a local filter and the event is consumed; any other action is left to
        // the system.
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (SearchEditText.hideKeyboard(getActivity(),txtSearch, actionId, event)) {
                    listAdapter.getFilter().filter(v.getText());
                    return true;
                }
                return false;
            }
        });
        // Starts the load chain; each later call (vote chart, companies, users, availability) is
        // made from the previous call's success handler.
        GetLegendsOfTheService();
        return view;
    }

    /**
     * The expand toggle opens or closes the description and rotates the arrow icon; the search
     * icon asks the server for the typed text from page 0.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.expand_collapse){
            // The animation is picked from the state before the toggle: a collapse uses
            // rotate_expand and an expand uses rotate_collapse.
            if (layoutDescription.isExpanded()){
                layoutDescription.collapse();
                Animation animation = AnimationUtils.loadAnimation(mainActivity, R.anim.rotate_expand);
                icon_expand_collapse.startAnimation(animation);
            }
            else{
                layoutDescription.expand();
                Animation animation = AnimationUtils.loadAnimation(mainActivity, R.anim.rotate_collapse);
                icon_expand_collapse.startAnimation(animation);
            }
        }
        else if (v.getId() == R.id.search){
            // A server search always starts again at page 0 and replaces the list rather than
            // appending to it.
            page=0;
            GetAllSocialUser(page, false, txtSearch.getText().toString());
        }
    }

    /**
     * Keeps the dot indicator and currentPosition in step with the visible slide.
     */
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // The follow button handler reads currentPosition, not the slide's own position, so
            // this must be set before a tap on the new page.
            currentPosition = position;
            addBottomDots(position);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    /**
     * Redraws the page indicator: one 24 px dot per slide with 5 px side margins, all inactive
     * except the one at currentPage.
     */
    private void addBottomDots(int currentPage) {
        // The dot count comes from layouts, so this must run after layouts has been built; with 3
        // legends and currentPage 1, three dots are drawn and the middle one is active.
        TextView[] dots = new TextView[layouts.length];
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(mainActivity);
            dots[i].setHeight(24);
            dots[i].setWidth(24);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins(5, 0, 5, 0);
            dots[i].setLayoutParams(llp);
            dots[i].setBackgroundResource(R.drawable.border_item_slide_legend_inactive);
            dotsLayout.addView(dots[i]);
        }
        // With no slides there is no dot to mark, so no index is read.
        if (dots.length > 0){
            dots[currentPage].setBackgroundResource(R.drawable.border_item_slide_legend_active);
        }
    }

    /**
     * Returns the visible page index offset by i; with page 2 showing, getItem(1) gives 3 and
     * getItem(-1) gives 1.
     */
    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    /**
     * Builds one slide per legend from the shared layouts and sliderLegends lists, each view
     * serving as its own page key.
     */
    public class MyViewPagerAdapter extends PagerAdapter implements View.OnClickListener {
        private LayoutInflater layoutInflater;

        public MyViewPagerAdapter() {
        }

        /**
         * Inflates the slide for this position, fills it from the legend at the same index, sets
         * the follow button's look and click handling, and adds it to the pager.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Every slide uses layouts[position], so position must be below layouts.length, which
            // is the value getCount returns.
            View view = layoutInflater.inflate(layouts[position], container, false);
            TextView txtNombre = (TextView) view.findViewById(R.id.txtNombre);
            TextView txtFecha = (TextView) view.findViewById(R.id.txtFecha);
            TextView txtCorreo = (TextView) view.findViewById(R.id.txtCorreo);
            TextView txtEmpresa = (TextView) view.findViewById(R.id.txtEmpresa);
            ImageView picture = (ImageView) view.findViewById(R.id.picture);
            LinearLayout btnSeguido = (LinearLayout) view.findViewById(R.id.btnSeguido);
            // The click handler is attached to every slide's button, but it acts on the legend at
            // currentPosition, the page on screen when the tap happens.
            btnSeguido.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.btnSeguido){
                        // User ids are kept as strings and parsed to int here; a tap on the
                        // logged-in user's own slide changes nothing.
                        if (Integer.parseInt(sliderLegends.get(currentPosition).getUserId())!=mainActivity._iduser) {
                            // The button and the legend's followed flag change before the server
                            // answers; SaveUserFollow only updates the user list once its response
                            // arrives.
                            if (sliderLegends.get(currentPosition).isFollowed()) {
                                v.setBackgroundResource(R.drawable.follow_no);
                                sliderLegends.get(currentPosition).setFollowed(false);
                                SaveUserFollow(sliderLegends.get(currentPosition).getUserId(), false);
                            } else {
                                v.setBackgroundResource(R.drawable.follow_yes);
                                SaveUserFollow(sliderLegends.get(currentPosition).getUserId(), true);
                                sliderLegends.get(currentPosition).setFollowed(true);
                            }
                        }
                    }
                }
            });

            // Date and city fields already hold the combined text built while parsing, such as the
            // quarter and year or the company and city.
            txtNombre.setText(sliderLegends.get(position).getNameUser());
            txtFecha.setText(sliderLegends.get(position).getDate());
            txtCorreo.setText(sliderLegends.get(position).getEmail());
            txtEmpresa.setText(sliderLegends.get(position).getCity());

            // The logged-in user cannot follow themselves, so the button is hidden on their own
            // slide.
            if (Integer.parseInt(sliderLegends.get(position).getUserId())==mainActivity._iduser) {
                btnSeguido.setVisibility(View.INVISIBLE);
            }

            // The background shows the saved follow state: follow_yes when followed and follow_no
            // otherwise.
            if (sliderLegends.get(position).isFollowed()){
                btnSeguido.setBackgroundResource(R.drawable.follow_yes);
            }else{
                btnSeguido.setBackgroundResource(R.drawable.follow_no);
            }

            // On the user's own slide the gray style replaces either follow background set just
            // above.
            if (Integer.parseInt(sliderLegends.get(position).getUserId())==mainActivity._iduser){
                btnSeguido.setBackgroundResource(R.drawable.follow_gray);
            }

            // Photos arrive as Base64 text; an empty string keeps the layout's default picture
            // background.
            if (sliderLegends.get(position).getPhotoUser().length()>0){
                // Clears the default background so the loaded bitmap is shown on its own.
                picture.setBackgroundResource(0);
                // The bytes are decoded to a Bitmap here and passed to Glide, which shows
                // default_user while loading and skips the fade animation.
                byte[] decodedBytes = Base64.decode(sliderLegends.get(position).getPhotoUser(), Base64.DEFAULT);
                Bitmap bitmap =  BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                Glide.with(mainActivity)
                        .load(bitmap)
                        .apply(new RequestOptions().dontAnimate().placeholder(R.drawable.default_user))
                        .into(picture);
            }

            // The inflated view is added to the pager and returned as the page key, which
            // isViewFromObject compares by identity.
            container.addView(view);
            return view;
        }

        /**
         * Slide count equals the number of layout ids, which equals the number of legends parsed.
         */
        @Override
        public int getCount() {
            return layouts.length;
        }

        /**
         * Pages are keyed by their own views, so a view matches only the object instantiateItem
         * returned for it.
         */
        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        /**
         * Removes the page view that instantiateItem added once the pager drops that page.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Index of the visible slide, read by the follow button. A reload of the slider sets it back
     * to 0, the page a new adapter shows.
     */
    public int currentPosition;
    /**
     * Sets the company filter from the chosen entry and reloads the list from page 0 with an empty
     * search.
     */
    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the "all" entry that GetCompanies inserts first with id -1; it maps to an
        // empty CompanyID rather than to -1.
        if (position>0){
            CompanyID=String.valueOf(((Company)companies.getSelectedItem()).getId());
        }
        else
        {
            CompanyID="";
        }
        // A new filter always starts from page 0 and replaces the list instead of appending.
        page=0;
        GetAllSocialUser(page, false);
    }

    @Override public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * First step of the load chain: fetches the featured legends for the logged-in user, builds
     * the slider, and then either goes on to the vote chart or, after a follow change, only clears
     * the "followedchanged" flag.
     */
    public void GetLegendsOfTheService(){
        if (mainActivity.prefManager == null)
            mainActivity.prefManager = new PrefManager(mainActivity);

        // The dialog is only created for a normal load; a reload triggered by a follow change runs
        // without opening one here.
        if (!mainActivity.prefManager.getValue("followedchanged", false) && progressDialog == null) {
            progressDialog = new ProgressDialog(mainActivity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(mainActivity.miHelper.loadinMsg);
            progressDialog.show();
        }
        if (queue == null)
            queue = Volley.newRequestQueue(mainActivity);

        // GET with the user id appended to the path; the response holds a Result flag and an
        // ArrayLegends array.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, mainActivity.miHelper.getURL() + "ContentAPI/GetLegendsOfTheService/" + mainActivity._iduser, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Counts toward the shared total of four responses described on
                            // peticiones.
                            peticiones++;
                            if (peticiones==4)
                                progressDialog.dismiss();

                            // On a false Result or an empty array the whole slider container is
                            // hidden.
                            if (response.getBoolean("Result")){
                                linearlegend.setVisibility(View.VISIBLE);

                                JSONArray ArrayLegends = response.getJSONArray("ArrayLegends");
                                // A new list replaces any earlier one, so a reload shows only the
                                // latest legends.
                                sliderLegends = new ArrayList<SliderLegend>();

                                if (ArrayLegends.length()>0){
                                    for (int i = 0; i < ArrayLegends.length(); i++) {
                                        JSONObject objLegend = ArrayLegends.getJSONObject(i);
                                        // Each legend stores a date string built from quarter and
                                        // year, such as Trimester 2 and Year 2020 giving
                                        // "Trimestre 2/2020", and a place string "Company - City".
                                        sliderLegends.add(new SliderLegend(objLegend.getString("UserId"),
                                                objLegend.getString("Picture"),
                                                objLegend.getString("Name"),
                                                "Trimestre " + objLegend.getString("Trimester") + "/" + objLegend.getString("Year"),
                                                objLegend.getString("Mail"),
                                                objLegend.getString("Company") + " - " + objLegend.getString("City"),
                                                objLegend.getBoolean("IsFollow")));
                                    }

                                    // Fills one identical layout id per legend; the array's length
                                    // is what sets the number of slides and dots.
                                    layouts = new int[sliderLegends.size()];
                                    for (int i = 0; i < sliderLegends.size(); i++)
                                        layouts[i] = R.layout.layout_slider_legend;

                                    // Dots are drawn, and currentPosition set, for page 0 before the
                                    // adapter is set; onPageSelected updates both on each page change.
                                    dotsLayout.setGravity(Gravity.CENTER|Gravity.CENTER_HORIZONTAL);
                                    addBottomDots(0);
                                    currentPosition = 0;
                                    myViewPagerAdapter = new MyViewPagerAdapter();
                                    viewPager.setAdapter(myViewPagerAdapter);
                                    viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
                                }
                                else {
                                    containerSlide.setVisibility(View.GONE);
                                }

                            }
                            else {
                                containerSlide.setVisibility(View.GONE);
                            }

                            // The dialog is closed on success whether or not the counter reached
                            // four.
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();

                            // Only a normal load continues to the vote chart; after a follow
                            // change the flag is cleared instead, so the chart, companies and list
                            // are not requested again from here.
                            if (!mainActivity.prefManager.getValue("followedchanged", false)) {
                                GetCompanyGraphicVotes();
                            } else {
                                mainActivity.prefManager.setValue("followedchanged", false);
                            }
                        } catch (Exception e) {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                            e.printStackTrace();
                        }

                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            // Every error closes the dialog, but only a timeout with no server response offers a
            // retry dialog; other errors end the chain here.
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                if(error.networkResponse == null && error.getClass().equals(TimeoutError.class)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    builder.setTitle("Error en la conexión");
                    builder.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Retry runs the whole method again, including the dialog check and
                            // the queue lookup.
                            GetLegendsOfTheService();
                        }
                    }).show();
                }
            }
        }) {
            // Each call sends the stored credentials, passed through miHelper.decodeBase64 and
            // read as UTF-8 text, as a bearer token in the Authorization header.
            @Override
            public Map<String, String> getHeaders() {
                String userCredentials = "";
                Map<String, String> headers = new HashMap<String, String>();
                try {
                    // If the text cannot be read, the header is still sent, with an empty token
                    // after "bearer ".
                    userCredentials = new String(mainActivity.miHelper.decodeBase64(mainActivity.prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                headers.put("Authorization", String.format("bearer %s", userCredentials));
                return headers;
            }
        };

        // Every request in this fragment uses the timeout MiHelper.TIMEOUT_VOLLEY with Volley's
        // default retry count and backoff.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonRequest);
    }

    /**
     * Second step of the chain: loads vote counts per company, draws one animated vertical bar
     * with a label for each company, and then calls GetCompanies.
     */
    public void GetCompanyGraphicVotes() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mainActivity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(mainActivity.miHelper.loadinMsg);
            progressDialog.show();
        }
        if (queue == null)
            queue = Volley.newRequestQueue(mainActivity);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET,
                mainActivity.miHelper.getURL() + "CompanyAPI/GetCompanyGraphicVotes", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Has its own counter, separate from peticiones, because it is the
                            // only response counted here.
                            totalRequest++;
                            if (totalRequest == 3)
                                progressDialog.dismiss();

                            if (response.getBoolean("Result")) {
                                JSONArray arrayCompanies = response.getJSONArray("arrayCompaniesGraphisc");
                                // The sum of all votes becomes every bar's maximum, so each bar
                                // shows that company's share of the total.
                                int totalMax=0;
                                votersCompanies = new ArrayList<VotersCompany>();
                                for (int i = 0; i < arrayCompanies.length(); i++) {
                                    JSONObject objCompany = arrayCompanies.getJSONObject(i);
                                    totalMax+=objCompany.getInt("CountVotes");
                                    votersCompanies.add(new VotersCompany(
                                            objCompany.getString("Name"),
                                            objCompany.getInt("CountVotes"), objCompany.getString("HexColor")));
                                }

                                // With a weight sum equal to the company count and a weight of 1
                                // on each column, all columns share the width equally.
                                linearGraphics.setWeightSum(votersCompanies.size());
                                for (int i = 0; i < votersCompanies.size(); i++) {
                                    LinearLayout linearLayout = new LinearLayout(mainActivity);
                                    linearLayout.setGravity(Gravity.BOTTOM);
                                    linearLayout.setOrientation(LinearLayout.VERTICAL);

                                    // Each column has a base width of 20 with 2 px side margins
                                    // and fills the chart height, holding its bar above its name.
                                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(20, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                                    llp.setMargins(2, 0, 2, 0);
                                    linearLayout.setLayoutParams(llp);

                                    LinearLayout.LayoutParams progressLP= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                                    // A horizontal progress bar style is used and, on Lollipop and
                                    // later, given the verticalprogressbar drawable and the
                                    // company's hex colour as its tint.
                                    final ProgressBar progress1=new ProgressBar(mainActivity,null, android.R.attr.progressBarStyleHorizontal);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                        progress1.setProgressDrawable(mainActivity.getDrawable(R.drawable.verticalprogressbar));

                                    progress1.setLayoutParams(progressLP);
                                    // For example, with votes of 30, 10 and 60 the maximum is 100,
                                    // so the first bar fills to 30 of 100.
                                    progress1.setMax(totalMax);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                        progress1.setProgressTintList(ColorStateList.valueOf(Color.parseColor(votersCompanies.get(i).getColor())));

                                    linearLayout.addView(progress1);

                                    // Companies with no votes skip the animation and their bars
                                    // stay empty; if every company has zero votes, each bar's
                                    // maximum is 0 as well.
                                    if (votersCompanies.get(i).getValue()>0) {
                                        // Animates the bar from 0 to the company's vote count over
                                        // 800 ms, setting the progress on each frame.
                                        final ValueAnimator animator = ValueAnimator.ofFloat(0, votersCompanies.get(i).getValue());
                                        animator.setDuration(800);
                                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator animation) {
                                                float val = (float) animation.getAnimatedValue();
                                                progress1.setProgress((int) val);
                                            }
                                        });
                                        animator.start();
                                    }

                                    // The name label sits under the bar at text size 10, in black,
                                    // with a fixed height of 100.
                                    TextView textView = new TextView(mainActivity);
                                    textView.setText(votersCompanies.get(i).getCompany());
                                    textView.setTextSize(10);
                                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                                    textView.setTextColor(Color.BLACK);
                                    textView.setHeight(100);
                                    linearLayout.addView(textView);

                                    linearGraphics.addView(linearLayout);
                                }
                            }
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();

                            // Calls the next step after a success or a false Result; an exception
                            // while parsing ends the chain, since it skips this call.
                            GetCompanies();
                        } catch (Exception e) {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                            e.printStackTrace();
                        }

                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                if (error.networkResponse == null && error.getClass().equals(TimeoutError.class)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    builder.setTitle("Error en la conexión");
                    builder.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            GetCompanyGraphicVotes();
                        }
                    }).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                String userCredentials = "";
                Map<String, String> headers = new HashMap<String, String>();
                try {
                    userCredentials = new String(mainActivity.miHelper.decodeBase64(mainActivity.prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                headers.put("Authorization",
                        String.format("bearer %s", userCredentials));
                return headers;
            }
        };
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonRequest);
    }

    /**
     * Third step of the chain: fills the company spinner with an "all" entry ahead of the server's
     * companies, and then loads the user list and the user's vote availability.
     */
    public void GetCompanies() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mainActivity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        // Unlike the other calls, the dialog is set up and shown here even when it already exists.
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(mainActivity.miHelper.loadinMsg);
        progressDialog.show();

        if (queue == null)
            queue = Volley.newRequestQueue(mainActivity);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, mainActivity.miHelper.getURL() + "CompanyAPI/GetCompanies", null,
                new Response.Listener<JSONObject>() {
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Counts toward the shared total of four responses described on
                            // peticiones.
                            peticiones++;
                            if (peticiones==4)
                                progressDialog.dismiss();

                            if (response.getBoolean("Result")) {
                                List<Company> arrayCompanies = new ArrayList<Company>();
                                JSONArray arrayCompaniesJson = response.getJSONArray("arrayCompanies");
                                if (arrayCompaniesJson.length()>0){
                                    // The "all" entry with id -1 is always at position 0, which
                                    // onItemSelected maps to an empty CompanyID.
                                    arrayCompanies.add(new Company(-1, "Todos los compañeros"));
                                    for (int i = 0; i < arrayCompaniesJson.length(); i++) {
                                        JSONObject objCompany = arrayCompaniesJson.getJSONObject(i);
                                        arrayCompanies.add(new Company(objCompany.getInt("Id"), objCompany.getString("Name")));

                                        if (objCompany.getInt("Id") == mainActivity._companyID) {
                                        }
                                    }

                                    CompanyAdapter adapter = new CompanyAdapter(mainActivity, android.R.layout.simple_spinner_item, arrayCompanies);
                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    companies.setAdapter(adapter);
                                }
                                else {
                                    // With no companies returned the spinner still gets the single
                                    // "all" entry.
                                    arrayCompanies.add(new Company(-1, "Todos los compañeros"));
                                    CompanyAdapter adapter = new CompanyAdapter(mainActivity, android.R.layout.simple_spinner_item, arrayCompanies);
                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    companies.setAdapter(adapter);
                                }

                                // Selects the "all" entry, so the filter starts with no company.
                                companies.setSelection(0);
                            }
                            // After a success or a false Result both final loads are started; a
                            // parse exception stops before them.
                            progressDialog.dismiss();
                            // Uses the current page and an empty search, replacing rather than
                            // appending to the list.
                            GetAllSocialUser(page, false);
                            GetAvailableUserVote();
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                if (error.networkResponse == null && error.getClass().equals(TimeoutError.class)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    builder.setTitle("Error en la conexión");
                    builder.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            GetCompanies();
                        }
                    }).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                String userCredentials = "";
                Map<String, String> headers = new HashMap<String, String>();
                try {
                    userCredentials = new String(mainActivity.miHelper.decodeBase64(mainActivity.prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                headers.put("Authorization", String.format("bearer %s", userCredentials));
                return headers;
            }
        };
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonRequest);
    }

    /**
     * Posts a filtered, paged query for users and either replaces the list (add false) or appends
     * to the pages already loaded (add true).
     */
    public void GetAllSocialUser(final int pageIndex, final boolean add, final String search) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mainActivity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(mainActivity.miHelper.loadinMsg);
        progressDialog.show();

        if (queue == null)
            queue = Volley.newRequestQueue(mainActivity);

        // All values are sent as strings, including the numbers: images at 150 by 150, 10 users
        // per page, and the page index.
        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("UserId", String.valueOf(mainActivity._iduser));
        jsonParams.put("CompanyId", CompanyID);
        jsonParams.put("SearchQuery", search);
        jsonParams.put("Width", "150");
        jsonParams.put("Height", "150");
        // Page 0 gives the first 10 users and page 2 gives users 21 to 30, assuming the server
        // counts pages from 0 of PageSize each.
        jsonParams.put("PageIndex", String.valueOf(pageIndex));
        jsonParams.put("PageSize", "10");

        JSONObject parameters = new JSONObject(jsonParams);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, mainActivity.miHelper.getURL() + "UsersAPI/GetAllSocialUser", parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Marks that the list has loaded once, enabling the reload in onResume.
                    first = false;
                    peticiones++;
                    if (peticiones == 4)
                        progressDialog.dismiss();
                    Boolean result = response.getBoolean("Result");

                    // A fresh load starts a new items list; when appending, the parsed users are
                    // added to the existing one.
                    if (!add)
                        items = new ArrayList<User>();

                    if (result) {
                        JSONArray arrayUser = response.getJSONArray("UserArray");
                        for (int i = 0; i < arrayUser.length(); i++) {
                            JSONObject objUser = arrayUser.getJSONObject(i);
                            // The final false is passed to every user built from this response.
                            items.add(new User(
                                    objUser.getString("UserId"),
                                    objUser.getString("Picture"),
                                    objUser.getString("Email"),
                                    objUser.getString("Name"),
                                    objUser.getBoolean("IsFollow"),
                                    objUser.getBoolean("IsVoted"),
                                    objUser.getInt("CountVotes"),
                                    false
                            ));
                        }

                        // A fresh load replaces the adapter's contents with the new page; on a
                        // false Result the adapter is left as it was.
                        if (!add){
                            listAdapter.clear();
                            listAdapter.addAll(items);
                        }
                        else {
                            // Copying items into aux before clear means the refill reads from a
                            // list clear cannot empty, whatever list the adapter keeps; with 10
                            // users already loaded and 10 more received, the adapter ends up
                            // holding all 20.
                            List<User> aux = new ArrayList<User>();
                            aux.addAll(items);

                            listAdapter.clear();
                            listAdapter.addAll(aux);
                        }
                    }
                    // Set back on success, but an exception skips it and loading stays true.
                    loading = false;
                } catch (Exception e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }

                // The dialog is closed after every response, even when the counter has not reached
                // four.
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                if (error.networkResponse == null && error.getClass().equals(TimeoutError.class)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    builder.setTitle("Error en la conexión");
                    builder.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            GetAllSocialUser(pageIndex, add, search);
                        }
                    }).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                String userCredentials = "";
                Map<String, String> headers = new HashMap<String, String>();
                try {
                    userCredentials = new String(mainActivity.miHelper.decodeBase64(mainActivity.prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                headers.put("Authorization",
                        String.format("bearer %s", userCredentials));
                return headers;
            }
        };
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonRequest);
    }

    /**
     * Same request with an empty search text, used by the spinner, GetCompanies and onResume.
     */
    public void GetAllSocialUser(int pageIndex, final boolean add) {
        GetAllSocialUser(pageIndex, add, "");
    }

    /**
     * Saves a follow or unfollow of userId on the server, and on success copies the new state into
     * the user list and its filtered view.
     */
    public void SaveUserFollow(final String userId, final boolean isFollow) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mainActivity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(mainActivity.miHelper.loadinMsg);
            progressDialog.show();
        }
        if (queue == null)
            queue = Volley.newRequestQueue(mainActivity);

        // Booleans are sent as the strings "true" or "false".
        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("UserId", String.valueOf(mainActivity._iduser));
        jsonParams.put("UserFollowId", userId);
        jsonParams.put("IsFollow", String.valueOf(isFollow));

        JSONObject parameters = new JSONObject(jsonParams);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, mainActivity.miHelper.getURL() + "UsersAPI/SaveUserFollow", parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (mainActivity.prefManager == null)
                        mainActivity.prefManager = new PrefManager(mainActivity);

                    // Walks items by index and treats each index i as the same row in the
                    // adapter's full list and in its filtered list.
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).getId().equals(userId)) {
                            items.get(i).setFollow(isFollow);
                            // The adapter's full list is updated at the same index as items, which
                            // relies on the two lists being kept in the same order.
                            listAdapter.getList().get(i).setFollow(isFollow);
                            // Clears any stored "followed" entry for this user once the server has
                            // accepted the change.
                            mainActivity.prefManager.getEditor().remove("followed"+userId);
                            mainActivity.prefManager.getEditor().commit();
                        }

                        // The filtered list may be shorter than items, so index i is only read
                        // when it exists there.
                        if (listAdapter.getListFiltered().size()-1>=i) {
                            if (listAdapter.getListFiltered().get(i).getId().equals(userId)) {
                                listAdapter.getListFiltered().get(i).setFollow(isFollow);
                                // Only the matching filtered row is redrawn, not the whole list.
                                listAdapter.notifyItemChanged(i);
                            }
                        }
                    }
                } catch (Exception e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                if (error.networkResponse == null && error.getClass().equals(TimeoutError.class)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    builder.setTitle("Error en la conexión");
                    builder.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            SaveUserFollow(userId, isFollow);
                        }
                    }).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                String userCredentials = "";
                Map<String, String> headers = new HashMap<String, String>();
                try {
                    userCredentials = new String(mainActivity.miHelper.decodeBase64(mainActivity.prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                headers.put("Authorization",
                        String.format("bearer %s", userCredentials));
                return headers;
            }
        };

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonRequest);
    }

    /**
     * Final step of the chain: reads whether the user may still vote and how many votes remain,
     * then shares both with the list adapter and the saved preferences.
     */
    public void GetAvailableUserVote() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mainActivity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(mainActivity.miHelper.loadinMsg);
            progressDialog.show();
        }
        if (queue == null)
            queue = Volley.newRequestQueue(mainActivity);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET,
                mainActivity.miHelper.getURL() + "UsersAPI/GetAvailableUserVote/"+mainActivity._iduser, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.e("Response available", response.toString());
                            // Counts toward the shared total of four responses described on
                            // peticiones.
                            peticiones++;
                            if (peticiones==4)
                                progressDialog.dismiss();
                            Boolean result = response.getBoolean("Result");
                            int QuantityVotes= response.getInt("QuantityVotes");
                            // The Result flag is reused as the vote availability rather than as a
                            // success flag.
                            IsAvailable = result;

                            // The adapter receives the value directly, so rows drawn afterwards
                            // use the new availability.
                            if (listAdapter!=null)
                                listAdapter.IsAvailable = IsAvailable;

                            // Availability and the remaining vote count are saved under the
                            // preference manager and committed together.
                            mainActivity.prefManager.getEditor().putBoolean("IsAvailable", IsAvailable);
                            mainActivity.prefManager.setUserAvailableVotes(QuantityVotes);
                            mainActivity.prefManager.getEditor().commit();
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }

                        progressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                if (error.networkResponse == null && error.getClass().equals(TimeoutError.class)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    builder.setTitle("Error en la conexión");
                    builder.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            GetAvailableUserVote();
                        }
                    }).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                String userCredentials = "";
                Map<String, String> headers = new HashMap<String, String>();
                try {
                    userCredentials = new String(mainActivity.miHelper.decodeBase64(mainActivity.prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                headers.put("Authorization",
                        String.format("bearer %s", userCredentials));
                return headers;
            }
        };

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonRequest);
    }

    /**
     * On each return to the screen, checks notifications, reloads the legends if a follow changed
     * somewhere else, and refreshes the list from page 0 once it has loaded before.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Runs before the preference lookup, on every resume.
        mainActivity.checkMessageNotification();
        if (mainActivity.prefManager == null)
            mainActivity.prefManager = new PrefManager(mainActivity);

        // The flag triggers a legends-only reload; GetLegendsOfTheService then clears it instead
        // of running the rest of the chain.
        if (mainActivity.prefManager.getValue("followedchanged", false)) {
            GetLegendsOfTheService();
        }

        // Skipped on the first resume after onCreateView, when the chain is still loading the
        // list; afterwards any active search text or appended pages are dropped for a fresh first
        // page.
        if (!first) {
            page = 0;
            GetAllSocialUser(page, false);
        }
    }
}
