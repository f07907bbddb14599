/*
 * Lets the user report a piece of content: it fetches the report types from the server, shows them
 * in a RecyclerView through ReportAdapter, and posts the chosen type with an optional reason.
 * ContentReportTypeAPI runs from onCreate. ChangeStatusViews stores the chosen type in ReportId
 * and toggles the reason field and send button. onClick validates the input and hands off to
 * SaveUserContent. Both requests share one ProgressDialog field, build their own Volley queue and
 * send a bearer header made from the stored credentials.
 */
package zallarel.sura2;

import adapters.ReportAdapter;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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
import models.Report;
import models.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportActivity extends AppCompatActivity implements View.OnClickListener {

    private RecyclerView recycler;
    private ProgressDialog progressDialog = null;
    MiHelper miHelper;
    PrefManager prefManager;
    ReportActivity ref;
    EditText txt;
    Button btn;
    /**
     * ContentID comes from the launching intent, ReportId stays 0 until ChangeStatusViews runs,
     * and _iduser is read from Singleton; SaveUserContent sends all three.
     */
    int ContentID,ReportId,_iduser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        setContentView(R.layout.activity_report);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // The title is cleared and the up arrow turned off, which leaves only the custom
        // navigation icon set below; onOptionsItemSelected treats an item with a null title as
        // this back control.
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        txt=(EditText) findViewById(R.id.txt);
        btn=(Button)findViewById(R.id.btn);
        ref=this;
        miHelper=new MiHelper();
        prefManager= new PrefManager(ReportActivity.this);

        // The request is only queued here. Volley delivers its response on the main thread after
        // onCreate returns, so recycler, ContentID and _iduser are already set by then even though
        // they are assigned below.
        ContentReportTypeAPI();
        recycler = (RecyclerView) findViewById(R.id.lista);

        // The launching intent must carry extras, or getExtras() returns null and this line
        // throws; a missing ContentID key yields 0.
        ContentID=getIntent().getExtras().getInt("ContentID");
        Singleton.getInstance().setContextDB(getApplicationContext());
        _iduser=Singleton.getInstance().getUserID();

        btn.setOnClickListener(this);
        btn.setPadding(60,0,60,0);
    }

    public void ContentReportTypeAPI(){

        // Only a request that finds the field null creates and shows the dialog; SaveUserContent
        // uses the same field.
        if (progressDialog==null) {
            progressDialog=new ProgressDialog(ref);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(miHelper.loadinMsg);
            progressDialog.show();
        }

        RequestQueue queue = Volley.newRequestQueue(ref);
        // GET with no body to the report-type endpoint, appended to the base URL from MiHelper.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, miHelper.getURL()+"ContentReportTypeAPI", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try
                {
                    progressDialog.dismiss();

                    // A false Result leaves the list empty; the only visible effect is that the
                    // spinner is dismissed.
                    if(response.getBoolean("Result"))
                    {
                        JSONArray arrayResults = response.getJSONArray("arrayContentReportType");

                        List<Report> item= new ArrayList<Report>();

                        for(int i=0;i<(arrayResults.length());i++)
                        {
                            JSONObject jsonObject = arrayResults.getJSONObject(i);
                            // Each entry becomes a Report with its Id and Description and an
                            // unselected flag. A missing key throws a JSONException, so no list is
                            // shown and the catch below handles it.
                            item.add(new Report(jsonObject.getInt("Id"),jsonObject.getString("Description"),false));
                        }
                        LinearLayoutManager lm= new LinearLayoutManager(ref);
                        recycler.setLayoutManager(lm);
                        ReportAdapter adap=new ReportAdapter(item,ref);
                        recycler.setAdapter(adap);
                    }
                }
                catch (Exception ex)
                {
                    progressDialog.dismiss();
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e)
            {
                progressDialog.dismiss();
                // Only a timeout with no server response shows the connection dialog. Any other
                // error, such as an HTTP error status, just dismisses the spinner.
                if ((e.networkResponse == null) && (e.getClass().equals(TimeoutError.class)))
                {
                    AlertDialog.Builder adb = new AlertDialog.Builder(ref);
                    adb.setTitle("Error en la conexión");
                    adb.setMessage("Vuelva a intentarlo.")
                            .setNegativeButton("Reintentar", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {

                                }
                            }).show();
                }

            }
        })
        {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                String cred="";
                try {
                    // The stored credentials are Base64 text; the decoded bytes are read as UTF-8
                    // and become the bearer value.
                    cred =new String(miHelper.decodeBase64(prefManager.getUserCredentials()),"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                headers.put("Authorization", String.format("bearer %s", cred));
                return headers;
            }

        };

        // The per-attempt timeout comes from MiHelper.TIMEOUT_VOLLEY. Volley's defaults add one
        // retry with a backoff multiplier of 1, so a request that times out is sent at most twice
        // before onErrorResponse runs.
        request.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY,DefaultRetryPolicy.DEFAULT_MAX_RETRIES ,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Records the chosen report type and updates the reason field and the send button to match.
     * The flags are Boolean objects, so passing null would throw when they are unboxed.
     */
    public void ChangeStatusViews(Boolean EnabledTxt, Boolean EnableBtn, int ReportId1){

        ReportId=ReportId1;

        // Type 12 is the one for which onClick requires reason text, so only it gets the enabled
        // input background. The field's enabled state itself still follows EnabledTxt.
        if(ReportId==12){
            txt.setBackgroundResource(R.drawable.input_enable);
        }
        else{
            txt.setBackgroundResource(R.drawable.input_disabled);
        }

        txt.setEnabled(EnabledTxt);
        // Disabling the field also drops any pending error, so the old "Ingrese el motivo" hint
        // does not stay on a field the user can no longer edit.
        if(!EnabledTxt &&  txt.getError()!=null){txt.setError(null);}

        btn.setEnabled(EnableBtn);
        // The padding is set again after each background change because setBackgroundResource
        // replaces the view's padding with the drawable's own.
        if(EnableBtn){
            btn.setBackgroundResource(R.drawable.double_blue);
            btn.setPadding(60,0,60,0);
        }
        else{
            btn.setBackgroundResource(R.drawable.btn_disabled);
            btn.setPadding(60,0,60,0);
        }
    }

    @Override
    public void onClick(View view) {

        int id=view.getId();

        if (id==R.id.btn){

            String motivo="";
            // Any earlier error is cleared first, so an error shows only when this attempt fails
            // validation.
            txt.setError(null);

            // For type 12 a reason is mandatory: text made only of whitespace trims to empty and
            // sets an error instead of sending. Every other type sends an empty reason, including
            // the initial 0 when no type has been chosen.
            if(ReportId==12){
                motivo=txt.getText().toString().trim();

               if(motivo.trim().length()>0){
                   SaveUserContent(motivo);
               }
               else{
                   txt.setError("Ingrese el motivo");
               }

            }
            else{
                SaveUserContent("");
            }

        }

    }

    /**
     * Posts a report on ContentID by the current user, with the type in ReportId and the given
     * reason.
     */
    public void SaveUserContent(String motivo){

        if (progressDialog==null) {
            progressDialog=new ProgressDialog(ref);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(miHelper.loadinMsg);
            progressDialog.show();
        }

        RequestQueue queue = Volley.newRequestQueue(ref);

        //Campos para mandar llenos en el body request
        Map<String, String> params = new HashMap<String, String>();
        params.put("UserId", String.valueOf(_iduser));
        params.put("ContentId",String.valueOf(ContentID));
        // UserShareId and Viewed are sent as empty strings. Because the map is String to String,
        // every value, numbers included, goes out as a JSON string.
        params.put("UserShareId","");
        params.put("UserContentTypeId",String.valueOf(miHelper.userContentTypeReport));
        params.put("ReportTypeId",String.valueOf(ReportId));
        params.put("ReportDescription",motivo);
        params.put("Viewed","");

        JSONObject js = new JSONObject(params);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, miHelper.getURL()+"ContentAPI/SaveUserContent", js, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try
                {
                    progressDialog.dismiss();
                    if(response.getBoolean("Result"))
                    {
                       Toast.makeText(ref, "Publicación reportada exitosamente.",
                                Toast.LENGTH_SHORT).show();
                         // On success the screen closes. On a false Result the user stays here and
                         // can send again.
                         onBackPressed();
                    }
                    else{
                        Toast.makeText(ref, "No se pudo reportar la publicación.",
                                Toast.LENGTH_SHORT).show();
                    }

                }
                catch (Exception ex)
                {
                    // A response with no Result key lands here: the spinner goes away and no
                    // message is shown.
                    progressDialog.dismiss();
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e)
            {
                progressDialog.dismiss();
                if ((e.networkResponse == null) && (e.getClass().equals(TimeoutError.class)))
                {
                    AlertDialog.Builder adb = new AlertDialog.Builder(ref);
                    adb.setTitle("Error en la conexión");
                    adb.setMessage("Vuelva a intentarlo.")
                            .setNegativeButton("Reintentar", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {

                                }
                            }).show();
                }

            }
        })
        {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                String cred="";
                try {
                    cred =new String(miHelper.decodeBase64(prefManager.getUserCredentials()),"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                headers.put("Authorization", String.format("bearer %s", cred));
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY,DefaultRetryPolicy.DEFAULT_MAX_RETRIES ,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An item without a title is taken as the toolbar's back control; after handling it, the
        // call still falls through to super.
        if (item.getTitle() == null) {
            //Botón Atrás
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
