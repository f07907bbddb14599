/*
 * Lets the user write a text post and publish it by POST to ContentAPI/SaveContent. onCreate fills
 * the header with the user's name and photo from the shared Singleton. The toolbar's publish
 * action checks the text, disables itself while the request runs, and calls SaveContent. On
 * success, the new content id is recorded in preferences, points are recorded through the
 * Singleton, and the screen closes. Both response paths re-enable the publish item, and the error
 * path does too.
 */
package zallarel.sura2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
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
import com.rollbar.android.Rollbar;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import models.MiHelper;
import models.PrefManager;
import models.Singleton;

import org.json.JSONObject;

public class ExpressYourselfActivity extends AppCompatActivity {
    EditText txtExpresate;
    MiHelper miHelper;
    Context miContex;
    ProgressDialog progressDialog=null;
    PrefManager prefManager;
    String _nombre, _email, _foto;
    int _iduser;
    ImageView photoProfile;
    /**
     * Kept from onCreateOptionsMenu so the network callbacks can enable or disable the publish
     * item. It is null until the menu is created.
     */
    Menu menu=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        setContentView(R.layout.activity_express_yourself);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        myToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        miContex = this;

        miHelper = new MiHelper();
        prefManager = new PrefManager(this);
        txtExpresate = (EditText) findViewById(R.id.txtExpresate);
        photoProfile=(ImageView)findViewById(R.id.photoProfile);
        TextView user_name=(TextView)findViewById(R.id.txtNombre);
        // Reloads shared user data from the database when no name is cached, before the name, id
        // and photo are read.
        Singleton sing = Singleton.getInstance();
        if (sing.getName() == null || sing.getName().length()==0) {
            sing.setContextDB(this.getApplicationContext());
        }
        _nombre=sing.getName();
        _iduser=sing.getUserID();
        _email=sing.getName();
        _foto=sing.getPhoto();

            // La foto puede venir en base64 o como ruta relativa en el servidor
            if (_foto != null && _foto.length()>0) {
                // A value without "Image" in it is decoded as Base64 image bytes. Otherwise it is
                // treated as a path and appended to the server's base address for Glide to
                // download.
                if (!_foto.contains("Image")) {
                    byte[] decodedString = Base64.decode(_foto, Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    Glide.with(this).load(decodedByte)
                            .apply(new RequestOptions().placeholder(R.drawable.default_user).error(R.drawable.default_user).optionalFitCenter())
                            .into(photoProfile);
                } else {
                    Glide.with(this).load("https://app.example/WebAPI/"+_foto)
                            .apply(new RequestOptions().placeholder(R.drawable.default_user).error(R.drawable.default_user).optionalFitCenter())
                            .into(photoProfile);
                }
            } else {
                // Without any stored photo, the default avatar is shown directly without Glide.
                photoProfile.setImageResource(R.drawable.default_user);
            }


        user_name.setText(_nombre);
    }
    // Agrega items a la barra de acción si existe.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_express_yourself, menu);
        // Stored so the publish item can be looked up later by id.
        this.menu=menu;
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An item with no title, such as the navigation arrow, acts as back.
        if(item.getTitle()==null ){
            onBackPressed();
        }
        if (item.getItemId() == R.id.expresate) {
            // The emptiness check uses the trimmed text, so whitespace-only input is rejected. The
            // length check uses the untrimmed text and must be strictly below limitText.
            if(txtExpresate.getText().toString().trim().length()>0){
                if(txtExpresate.getText().toString().length()< miHelper.limitText) {
                    // Disabled before sending so a second tap can't post the same text again while
                    // the request is in flight; the callbacks turn it back on.
                    menu.findItem(R.id.expresate).setEnabled(false);
                    SaveContent(txtExpresate.getText().toString());
                }else{
                    // The count to delete is the length minus limitText. For example, with a limit
                    // of 500, a 503-character text gives 3.
                    txtExpresate.setError("El límite son 500 caracteres, debes borrar "+(txtExpresate.getText().toString().length()-miHelper.limitText));
                }
            }else {
                // Re-enabled here as well, so a rejected empty post leaves the action usable.
                menu.findItem(R.id.expresate).setEnabled(true);
                txtExpresate.setError("Este campo no puede estar vacío");
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new spinner and request queue on each call. The body marks the post active, leaves
     * File and ContentParent empty, and uses MiHelper.contentText as the content type.
     */
    public void SaveContent(String contenido){
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(miHelper.loadinMsg);
        progressDialog.show();
        RequestQueue queue = Volley.newRequestQueue(this);
        Map<String,String> params = new HashMap<String,String>();
        params.put("UserId", String.valueOf(_iduser));
        params.put("File", "");
        params.put("Content",contenido);
        params.put("IsActive","true");
        params.put("ContentParent","");
        params.put("ContentTypeId",String.valueOf(miHelper.contentText));
        JSONObject parameters = new JSONObject(params);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, miHelper.getURL()+"ContentAPI/SaveContent/",parameters,
                new Response.Listener<JSONObject>() {


                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();
                        try {
                           // Re-enabled before parsing, so a parse failure in the try still leaves
                           // the action usable.
                           menu.findItem(R.id.expresate).setEnabled(true);
                            Boolean success=response.getBoolean("Result");
                            if(success) {
                                Toast.makeText(miContex,"Publicado exitosamente",Toast.LENGTH_SHORT).show();

                                // The server's id for the new post is saved through PrefManager
                                // and passed to the points call. A missing key throws, which skips
                                // both the points call and finish.
                                int _ContentId= response.getInt("ContentId");
                                prefManager.setContentChanged(_ContentId);

                                Singleton sing = Singleton.getInstance();
                                // The Singleton needs a context before SaveUserPoints. The current
                                // user id is passed as both user arguments, with
                                // AccountTypePublicacion as the account type.
                                if (sing.getContext() == null) {
                                    sing.setContext(getApplicationContext());
                                }
                                int _iduser=sing.getUserID();
                                sing.SaveUserPoints(MiHelper.AccountTypePublicacion,_iduser,_iduser,sing.getName(),_ContentId);
                                // The screen closes only after a successful save. The failure and
                                // error paths keep the typed text.
                                finish();
                            }else{
                                // When Result is false, a dialog with a close button is shown and
                                // the text stays in place for another attempt.
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(miContex);
                                // set title
                                alertDialogBuilder.setTitle("Error");
                                // set dialog message
                                alertDialogBuilder
                                        .setMessage("No se pudo obtener datos del usuario.")
                                        .setNegativeButton("Cerrar",new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int id) {
                                            }
                                        }).show();
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                progressDialog.dismiss();
                // The publish item is turned back on for every error, whether or not a dialog
                // follows.
                menu.findItem(R.id.expresate).setEnabled(true);
                // A dialog appears only for a timeout with no server response. Other errors just
                // stop the spinner and restore the button.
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
        // One retry, with its timeout doubled by the backoff multiplier of 1.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, 1, 1f));
        queue.add(jsonObjReq);
    }




}
