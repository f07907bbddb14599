/*
 * Loads the FAQ list by GET to FaqAPI/GetFAQS/1 when the screen is created and shows it in a
 * RecyclerView through a FaqAdapter. A successful response becomes a list of Faq items from each
 * entry's Id, Question and Answer, plus a fixed final "Otra" entry. A new layout manager and
 * adapter are set only after the whole list is parsed. A timeout with no response offers a dialog
 * that calls GetFAQS again.
 */
package zallarel.sura2;

import adapters.FaqAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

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

import models.Faq;
import models.MiHelper;
import models.PrefManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaqActivity extends AppCompatActivity {
private RecyclerView recycler;
Context context;
FaqActivity ref;
    MiHelper miHelper;
    /**
     * Created and shown only while null, so a retry after a timeout doesn't show the spinner
     * again; the callbacks just dismiss the existing instance.
     */
    ProgressDialog progressDialog=null;
    PrefManager prefManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        setContentView(R.layout.activity_faq);
        context = this;
        ref = this;
        miHelper = new MiHelper();
        prefManager = new PrefManager(this);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        myToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        TextView title=(TextView)findViewById(R.id.titulo1);
        // The title font is loaded from the app's assets folder on each creation.
        title.setTypeface(Typeface.createFromAsset(getAssets(),
                "fonts/DINPro-Bold.otf"));
        recycler = (RecyclerView) findViewById(R.id.lista);
        // The list is filled only by this call, so returning to the screen doesn't refetch it.
        GetFAQS();



    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle back button's click listener
        if(item.getTitle()==null ){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    public void GetFAQS(){
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(miHelper.loadinMsg);
            progressDialog.show();
        }
        // Each call, including a retry, creates a new request queue.
        RequestQueue queue = Volley.newRequestQueue(this);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, miHelper.getURL()+"FaqAPI/GetFAQS/1",null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            progressDialog.dismiss();
                            Boolean success=response.getBoolean("Result");
                            // When Result is false, nothing is shown and the recycler keeps no
                            // adapter.
                            if(success){
                                JSONArray jsonarray = response.getJSONArray("ArrayFAQ");
                                List<Faq> list=new ArrayList<Faq>();

                                for (int i = 0; i < jsonarray.length(); i++) {
                                    JSONObject jsonobject = jsonarray.getJSONObject(i);
                                    // Each server entry supplies Id, Question and Answer. A
                                    // missing key throws, which drops the whole list into the
                                    // catch.
                                    list.add(new Faq("",jsonobject.getInt("Id"),jsonobject.getString("Question"),jsonobject.getString("Answer"),false));
                                }
                                // Always appended after the server entries with id 999. For
                                // example, 4 entries from the server give 5 rows, with "Otra"
                                // last.
                                list.add(new Faq("",999,"Otra","Otra pregunta",false));

                                // The layout manager and adapter are attached only here, so a
                                // failed or unsuccessful load leaves the list empty.
                                LinearLayoutManager llm = new LinearLayoutManager(ref);
                                recycler.setLayoutManager(llm);
                                FaqAdapter adapter = new FaqAdapter(list, ref);
                                recycler.setAdapter(adapter);

                            }

                        } catch (Exception e) {
                            // Parsing errors only stop the spinner and are printed; the user sees
                            // no message.
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Only a timeout with no network response offers a retry. Any other error just
                // closes the spinner.
                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        // set title
                        alertDialogBuilder.setTitle("Error en la conexión");
                        // set dialog message
                        alertDialogBuilder
                                .setMessage("Vuelva a intentarlo.")
                                .setNegativeButton("Reintentar",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        // A retry repeats the whole load, including creating a new
                                        // request queue.
                                        GetFAQS();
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
                // The map is named params but holds the request headers: the stored credentials,
                // Base64-decoded and sent as a bearer Authorization value.
                Map<String,String> params = new HashMap<String,String>();
                String auth="";
                try {
                    auth=new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("Authorization",String.format("bearer %s", auth));
                return params;
            }
        };
        // One retry, with its timeout doubled by the backoff multiplier of 1.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, 1, 1f));
        queue.add(jsonObjReq);
    }




}
