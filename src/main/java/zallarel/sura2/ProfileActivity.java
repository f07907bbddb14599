/*
 * Shows one profile, loaded by GetUser on every resume, and lets the viewer act on it. onCreate
 * reads the extras to settle whose profile it is and which buttons appear. GetUser then fills the
 * text, follow label, vote state and picture from the server reply, replacing the follow state the
 * caller passed. The follow button runs SaveUserFollow, the vote button opens ModalVote, which
 * calls back YaHasVotado, and the edit button opens the edit screen, after which onResume reloads.
 * Every server call sends the bearer header from headers() and offers a retry dialog only on a
 * timeout.
 */
package zallarel.sura2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import com.rollbar.android.Rollbar;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import models.DbHelper;
import models.MiHelper;
import models.ModalVote;
import models.PrefManager;
import models.Singleton;

import org.json.JSONObject;

/**
 * A user's profile: name, photo, company, city and summary from UsersAPI/GetUser. Without the
 * "userIdFollow" extra it is the logged-in user's own profile, which can be edited. With
 * "showButtons" another user's profile can be followed and voted for.
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * _iduser is the viewer and _idprofile the person whose profile is shown; they are equal on
     * one's own profile.
     */
    int _iduser, _idprofile;
    /**
     * isFollow starts from the caller's extra and is replaced by the server's IsFollow and by each
     * confirmed follow change.
     */
    boolean showButtons, isFollow;
    /**
     * Filled from the last GetUser reply and passed on to ModalVote and the edit screen; empty
     * strings until that reply arrives.
     */
    String _nombre = "", _correo = "", _empresa = "", _foto = "", _summary = "";
    ImageView photoProfile;
    TextView txtNombre, txtEmpresa, txtCiudad, txtSummary;
    Button btnSeguir, btnVotar, btnEditar;
    /**
     * Kept for the dialogs built inside Volley callbacks, where this refers to the anonymous
     * listener.
     */
    Context miContex;
    MiHelper miHelper;
    PrefManager prefManager;
    ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        setContentView(R.layout.activity_profile);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(null);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        myToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        miContex = this;
        miHelper = new MiHelper();
        prefManager = new PrefManager(this);

        Singleton singleton = Singleton.getInstance();
        if (singleton.getName() == null || singleton.getName().length() == 0) {
            singleton.setContextDB(this.getApplicationContext());
        }
        _iduser = singleton.getUserID();

        // With no "userIdFollow" extra the profile shown is the logged-in user's own.
        _idprofile = _iduser;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("userIdFollow")) {
                _idprofile = extras.getInt("userIdFollow");
            }
            // Missing booleans read as false, so without these extras follow and vote stay hidden
            // and the label starts as Seguir.
            showButtons = extras.getBoolean("showButtons");
            isFollow = extras.getBoolean("isFollow");
        }

        photoProfile = (ImageView) findViewById(R.id.photoProfile);
        txtNombre = (TextView) findViewById(R.id.txtNombre);
        txtNombre.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/DINPro-Bold.otf"));
        txtEmpresa = (TextView) findViewById(R.id.txtEmpresa);
        txtCiudad = (TextView) findViewById(R.id.txtCiudad);
        txtSummary = (TextView) findViewById(R.id.txtSummary);
        btnSeguir = (Button) findViewById(R.id.btnSeguir);
        btnVotar = (Button) findViewById(R.id.btnVotar);
        btnEditar = (Button) findViewById(R.id.btnEditar);

        btnSeguir.setOnClickListener(this);
        btnVotar.setOnClickListener(this);
        btnEditar.setOnClickListener(this);
        findViewById(R.id.btnSeguidores).setOnClickListener(this);
        findViewById(R.id.btnSeguidos).setOnClickListener(this);

        // Follow and vote are offered only on another user's profile; editing only on one's own.
        boolean own = _idprofile == _iduser;
        btnSeguir.setVisibility(showButtons && !own ? View.VISIBLE : View.GONE);
        btnVotar.setVisibility(showButtons && !own ? View.VISIBLE : View.GONE);
        btnEditar.setVisibility(own ? View.VISIBLE : View.GONE);
        // Shows the caller's follow state until the server reply replaces it.
        showFollow();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs after the first onCreate, and after returning from the edit screen.
        GetUser();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSeguir) {
            // Asks for the opposite state; isFollow itself changes only after the server confirms.
            SaveUserFollow(!isFollow);
        } else if (v.getId() == R.id.btnVotar) {
            // ModalVote decodes the photo as Base64, so a server path is not passed on.
            String foto = _foto.length() > 0 && !_foto.contains("Image") ? _foto : null;
            ModalVote.newInstance(this, _nombre, _correo, _empresa, foto, _iduser, _idprofile, true)
                    .show(getFragmentManager(), "ModalVote");
        } else if (v.getId() == R.id.btnSeguidores) {
            Intent followers = new Intent(this, FollowersActivity.class);
            followers.putExtra("idprofile", _idprofile);
            startActivity(followers);
        } else if (v.getId() == R.id.btnSeguidos) {
            Intent followed = new Intent(this, FollowedActivity.class);
            followed.putExtra("idprofile", _idprofile);
            startActivity(followed);
        } else if (v.getId() == R.id.btnEditar) {
            // "perfil" true makes the edit screen just finish after saving, back to this profile.
            Intent edit = new Intent(this, EditprofileActivity.class);
            // Sends the viewer's id, which is the shown profile's id here because the edit button
            // is visible only on one's own profile.
            edit.putExtra("UserID", _iduser);
            edit.putExtra("Summary", _summary);
            edit.putExtra("role", getRole());
            edit.putExtra("textoBtn", (CharSequence) "Actualizar");
            edit.putExtra("perfil", true);
            startActivity(edit);
        }
    }

    /**
     * Called by ModalVote after the vote was saved.
     */
    public void YaHasVotado(Boolean voted) {
        // Only true changes the button; false leaves it as it is, so the voted state is never
        // undone here.
        if (voted) {
            btnVotar.setText("Ya has votado");
            btnVotar.setEnabled(false);
            btnVotar.setBackgroundResource(R.drawable.btn_disabled);
        }
    }

    void showFollow() {
        btnSeguir.setText(isFollow ? "Siguiendo" : "Seguir");
    }

    /**
     * The edit screen stores the role it is given into the local user row, so the row's own role
     * is passed on.
     */
    String getRole() {
        // Stays null when the cursor is null or the local table has no user row.
        String role = null;
        Cursor cursor = new DbHelper(getApplicationContext()).getUser();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                role = cursor.getString(cursor.getColumnIndex("role"));
            }
            // Closed whether or not a row was read.
            cursor.close();
        }
        return role;
    }

    static String texto(JSONObject response, String key) throws Exception {
        // Gives an empty string both for a JSON null and for a missing key, since org.json's
        // isNull treats them alike; other values come back in their string form.
        return response.isNull(key) ? "" : response.getString(key);
    }

    /** The bearer header of every call, from the stored credentials. */
    Map<String, String> headers() {
        Map<String, String> params = new HashMap<String, String>();
        String decoded = "";
        try {
            // The stored credentials are Base64 text, decoded here to the token. If decoding to
            // UTF-8 fails, decoded stays empty and the header carries only the bearer prefix.
            decoded = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("Authorization", String.format("bearer %s", decoded));
        return params;
    }

    public void GetUser() {
        RequestQueue queue = Volley.newRequestQueue(this);
        Map<String, String> params = new HashMap<>();
        // Map values are strings, so for profile 42 the JSON body holds UserId as "42", not 42.
        params.put("UserId", String.valueOf(_idprofile));
        params.put("Width", "800");

        JSONObject jsonObject = new JSONObject(params);
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.POST, miHelper.getURL() + "UsersAPI/GetUser", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A false Result leaves the screen as it was; a missing Result or a
                            // failing field read is caught below and only logged.
                            if (response.getBoolean("Result")) {
                                _nombre = texto(response, "Name");
                                _correo = texto(response, "Email");
                                _empresa = texto(response, "Company");
                                _foto = texto(response, "Picture");
                                _summary = texto(response, "Summary");
                                txtNombre.setText(_nombre);
                                txtEmpresa.setText(_empresa);
                                txtCiudad.setText(texto(response, "City"));
                                txtSummary.setText(_summary);
                                // The server knows the follow and vote state; the "isFollow" extra
                                // is only what the opening screen believed (a wall row always says true).
                                isFollow = response.optBoolean("IsFollow", isFollow);
                                showFollow();
                                // The server's vote flag can only disable the button, through the
                                // same path ModalVote uses.
                                if (response.optBoolean("IsVoted")) YaHasVotado(true);

                                // A picture containing "Image" is a path under the WebAPI base
                                // URL; any other non-empty value is Base64 image bytes.
                                if (_foto.contains("Image")) {
                                    Glide.with(ProfileActivity.this).load("https://wall.example/WebAPI/" + _foto).apply(new RequestOptions()
                                            .placeholder(R.drawable.default_user)
                                            .error(R.drawable.default_user))
                                            .into(photoProfile);
                                } else if (_foto.length() > 0) {
                                    // The picture text is decoded to raw image bytes, and the
                                    // bitmap is handed to Glide with the same placeholder and
                                    // error images as the path case.
                                    byte[] decodedString = Base64.decode(_foto, Base64.DEFAULT);
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                    Glide.with(ProfileActivity.this).load(bitmap).apply(new RequestOptions()
                                            .placeholder(R.drawable.default_user)
                                            .error(R.drawable.default_user))
                                            .into(photoProfile);
                                } else {
                                    // An empty picture sets the default image directly, without
                                    // Glide.
                                    photoProfile.setImageResource(R.drawable.default_user);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a timeout with no response gets the retry dialog; any other error stays
                // silent and the screen keeps its last loaded values.
                if (error.networkResponse == null && error.getClass().equals(TimeoutError.class)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(miContex);
                    builder.setTitle("Error en la conexión");
                    builder.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retrying starts a new request through a fresh queue.
                            GetUser();
                        }
                    }).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return headers();
            }
        };
        // One retry with a backoff multiplier of 1: Volley adds the timeout times the multiplier
        // on each retry, so the retry waits twice as long as the first attempt.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, 1, 1));
        queue.add(getRequest);
    }

    /**
     * Follows or unfollows the profile's user. On success the "followed"+id preference that the
     * legends list reads keeps the new state, and "followedchanged" makes the legends slider reload.
     */
    public void SaveUserFollow(final boolean follow) {
        // The dialog is shown before the request, and both listeners dismiss it first, so it
        // closes whatever the outcome.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(miHelper.loadinMsg);
        progressDialog.show();
        RequestQueue queue = Volley.newRequestQueue(this);
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("UserId", String.valueOf(_iduser));
        postParam.put("UserFollowId", String.valueOf(_idprofile));
        // Carries the requested state as the string "true" or "false".
        postParam.put("IsFollow", String.valueOf(follow));

        JSONObject jsonObject = new JSONObject(postParam);
        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, miHelper.getURL() + "UsersAPI/SaveUserFollow", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                try {
                    if (response.getBoolean("Result")) {
                        // The state and the preferences change only when the server reports
                        // success; on a false Result the label keeps its old text.
                        isFollow = follow;
                        prefManager.setValue("followed" + _idprofile, follow);
                        prefManager.setValue("followedchanged", true);
                        showFollow();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                if (error.networkResponse == null && error.getClass().equals(TimeoutError.class)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(miContex);
                    builder.setTitle("Error en la conexión");
                    builder.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retries with the same requested state, not with a new toggle of
                            // isFollow.
                            SaveUserFollow(follow);
                        }
                    }).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return headers();
            }
        };
        // Unlike GetUser, this request uses Volley's default retry count and backoff multiplier.
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's navigation arrow arrives as an item with no title and is handled as back.
        if (item.getTitle() == null) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
