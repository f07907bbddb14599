/*
 * Lets a user view and edit their profile: city, company, email domain, email name and photo.
 * onCreate reads the launch extras and then starts a chain of four requests (cities, companies,
 * domains, then the user). Each step fills a spinner or the form and then starts the next, and a
 * single progress dialog stays up until the counter peticiones reaches 4. Picking and cropping a
 * photo turns it into a Base64 JPEG in imageString. Submitting validates the form and POSTs it,
 * then copies the result into the Singleton, the local database and Firebase before closing or
 * moving on. Every request sends a bearer header built from the stored credentials.
 */
package zallarel.sura2;

import adapters.CityAdapter;
import adapters.CompanyAdapter;
import adapters.DomainAdapter;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.rollbar.android.Rollbar;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import models.City;
import models.Company;
import models.DbHelper;
import models.Domain;
import models.MiHelper;
import models.PrefManager;
import models.Singleton;
import models.auth.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single activity acts as the click listener for both the photo button and the update button.
 * onClick tells them apart by view id.
 */
public class EditprofileActivity extends Activity implements View.OnClickListener {

    //Parametros
    RequestQueue queue;
    JsonObjectRequest request;
    /**
     * Body of the update request, built from params each time the update button passes validation.
     */
    JSONObject jsonObj;
    /**
     * Form values for the update POST, replaced with a new map on each submit. getUserMethod and
     * the header methods use their own local maps of the same name.
     */
    Map<String, String> params;
    /**
     * Request code for the combined camera and storage permission request made in
     * verifyPermissionCamera. The storage request made after picking an image uses code 0 instead.
     */
    int MY_PERMISSIONS_CAMERA = 1;

    //Views
    ImageView photoProfile;
    ImageButton editarFoto;
    TextView txtNombre;
    EditText txtEmail;
    Spinner spinner1, spinner2, spinner3;


    /**
     * Kept so the anonymous Volley listeners can build their dialogs with the activity as context.
     */
    Context miContext;

    /**
     * Reads the stored user row to preselect the spinners during loading, and saves the updated
     * user after a successful update.
     */
    DbHelper dbHelper;
    /**
     * Taken from the "role" extra and copied into the saved User. The Singleton does not receive
     * it.
     */
    private String role;
    PrefManager prefManager;
    /**
     * Base64 JPEG sent as Picture. It starts empty, is set from the server picture (or emptied) in
     * getUserMethod, and is overwritten by a newly cropped image; whichever happened last is what
     * gets sent.
     */
    String imageString = "";
    MiHelper miHelper;
    /**
     * Starts empty in onCreate and has the server summary appended in getUserMethod.
     */
    public String _summary;
    /**
     * Summary saved with the user. It comes from the intent's Summary extra, and is filled from
     * the server in getUserMethod only while it is still null.
     */
    String summ;

    private Button btnUpdate;

    /**
     * Counts completed load responses. City, company, domain and user responses raise it to 1, 2,
     * 3 and 4 in turn; at 4 the loading dialog is dismissed instead of a next request being
     * started. Failed requests do not raise it.
     */
    private int peticiones = 0;
    /**
     * A value of 0 means no UserID extra was given; onCreate then falls back to the Singleton's
     * user id.
     */
    private int _iduser = 0;

    /**
     * Created in getCityMethod, which onCreate calls, so it already exists when onClick shows it
     * during an update.
     */
    private ProgressDialog progressDialog = null;


    /**
     * Set when the intent carries a "first" key at all, whatever its value. It makes the update
     * award points and makes Back move the task to the background.
     */
    boolean first = false;

    /**
     * Launch extras kept for the update callback, which reads "perfil" to decide whether to just
     * close.
     */
    Bundle extras2;

    //imagen
    private Uri mCropImageUri;


    /**
     * Builds the form, reads the launch extras and starts the loading chain. getCityMethod must
     * run here, because it creates the progress dialog and the request queue that the later steps
     * and onClick rely on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Rollbar.init(this);
        setContentView(R.layout.activity_editprofile);

        miContext = this;
        dbHelper = new DbHelper(getApplicationContext());

        extras2 = getIntent().getExtras();
        TextView perfil = (TextView) findViewById(R.id.titulo1);
        TextView colaborador = (TextView) findViewById(R.id.titulo2);
        // Both typefaces are loaded from the app's assets folder. The light one goes to the first
        // title and the bold one to the second.
        Typeface light = Typeface.createFromAsset(this.getAssets(), "fonts/DINPro-Light 2.otf");
        Typeface bold = Typeface.createFromAsset(this.getAssets(), "fonts/DINPro-Bold.otf");
        perfil.setTypeface(light);
        colaborador.setTypeface(bold);

        photoProfile = (ImageView) findViewById(R.id.photoProfile);
        editarFoto = (ImageButton) findViewById(R.id.editarFoto);
        this.btnUpdate = (Button) findViewById(R.id.btnUpdate);

        btnUpdate.setOnClickListener(this);
        txtNombre = (TextView) findViewById(R.id.txtNombre);
        // Name and email start blank; getUserMethod fills them once the chain reaches it.
        txtNombre.setText("");
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtEmail.setText("");
        txtEmail.clearFocus();
        editarFoto.setOnClickListener(this);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // UserID is read only when the key is present, so without it _iduser stays 0 and the
            // fallback below applies.
            if (extras.containsKey("UserID")) {
                _iduser = extras.getInt("UserID");

            }
            // When Summary is absent, summ stays null, which lets getUserMethod fill it from the
            // server.
            if (extras.containsKey("Summary")) {
                summ = extras.getString("Summary");

            }

            // role and the button text are read without a key check, so an absent key yields null
            // for each.
            role = (String) extras.get("role");
            btnUpdate.setText((CharSequence) extras.get("textoBtn"));
            // Only the presence of the key is tested; its value is never read.
            this.first = extras.containsKey("first");
        }

        // Example: launched without UserID, _iduser is 0 here, and the Singleton's id is then used
        // for every request and for the saved user.
        if (_iduser == 0) {
            _iduser = Singleton.getInstance().getUserID();
        }

        prefManager = new PrefManager(this);

        miHelper = new MiHelper();
        spinner1 = (Spinner) this.findViewById(R.id.spinner1);
        spinner2 = (Spinner) this.findViewById(R.id.spinner2);

        spinner3 = (Spinner) this.findViewById(R.id.spinner3);
        _summary="";

        // Starts the four-step load that peticiones tracks.
        this.getCityMethod();

    }

    // Handles the edit photo button
    public void onSelectImageClick() {
        // start picker to get image for cropping and then use the image in cropping activity
        CropImage.startPickImageActivity(this);
    }

    /**
     * On the update path, the selected items of the three spinners are cast to City, Company and
     * Domain. This relies on the load chain having set adapters of those types.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.editarFoto) {
            verifyPermissionCamera();
        } else if (v.getId() == R.id.btnUpdate) {

            // The field holds only the part before the domain chosen in spinner3, so the pattern
            // allows just letters, digits, underscore, dot and hyphen. Example: "ana.p" passes,
            // while "ana@x" fails with "Ingresa un correo válido". An empty field also matches, so
            // emptiness is checked separately below.
            Pattern mailPattern = Pattern.compile("[A-Za-z0-9_.-]*");
            Matcher mailMatcher = mailPattern.matcher(this.txtEmail.getText());

            Spinner mySpinner1 = (Spinner) findViewById(R.id.spinner1);
            final City obj_city = (City) mySpinner1.getSelectedItem();
            Spinner mySpinner2 = (Spinner) findViewById(R.id.spinner2);
            final Company company = (Company) mySpinner2.getSelectedItem();
            Spinner mySpinner3 = (Spinner) findViewById(R.id.spinner3);
            final Domain domain = (Domain) mySpinner3.getSelectedItem();

            /*Validación de los campos*/
            String message = "";

            boolean hayErrores = false;

            // Each spinner's placeholder row has id -1, so an id of 0 or less means nothing was
            // chosen. Example: the placeholder city with an empty email gives the message
            // "Selecciona una ciudad\nIngresa un correo\n".
            if (obj_city.getId() <= 0) {
                message += "Selecciona una ciudad\n";
                hayErrores = true;
            }
            if (company.getId() <= 0) {
                message += "Todos los compañeros\n";
                hayErrores = true;
            }
            if (this.txtEmail.getText().length() == 0) {
                message += "Ingresa un correo\n";
                hayErrores = true;
            }

            if (domain.getId() <= 0) {
                message += "Selecciona un dominio\n";
                hayErrores = true;
            }

            if (!mailMatcher.matches()) {
                message += "Ingresa un correo válido\n";
                hayErrores = true;

            }

            // Every failed check is reported together in one dialog, and no request is sent.
            if (hayErrores) {
                showMsgError("Error ", message);
            } else {
                //se muestra el mensaje
                progressDialog.show();
                // Values go into a JSON body as strings. Email joins the typed text with the
                // selected domain's text.
                this.params = new HashMap<String, String>();
                this.params.put("UserId", String.valueOf(this._iduser));
                this.params.put("CityId", String.valueOf(obj_city.getId()));
                this.params.put("CompanyId", String.valueOf(company.getId()));
                this.params.put("Email", this.txtEmail.getText().toString() + domain.getDomain());
                // Picture holds the loaded server picture, a newly cropped one, or an empty
                // string.
                this.params.put("Picture", imageString);

                // A new queue replaces the one created during loading.
                queue = Volley.newRequestQueue(this);

                jsonObj = new JSONObject(params);

                // The callback uses the city, company and domain objects chosen at submit time. It
                // reads the name and email fields again when the reply arrives.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, miHelper.getURL() + "UsersAPI/UpdateUser", jsonObj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();
                        // The stored user is built from the form values and summ (the intent's, else
                        // the server's), not from the server reply, which is not read.
                        User miUser = new User(_iduser, txtNombre.getText().toString(), role,
                                company.getName(), obj_city.getName(), txtEmail.getText() + domain.getDomain(),
                                company.getId(), obj_city.getId(), domain.getId(), imageString,summ);

                        // Copies the saved values into the shared Singleton. The role and the
                        // domain id go only into the stored User.
                        Singleton instance = Singleton.getInstance();
                        instance.setUserID(_iduser);
                        instance.setName(txtNombre.getText().toString());
                        instance.setEmail(txtEmail.getText() + domain.getDomain());
                        instance.setCompany(company.getName());
                        instance.setCompanyID(company.getId());
                        instance.setCity(obj_city.getName());
                        instance.setCityID(obj_city.getId());
                        instance.setPhoto(imageString);
                        instance.setSummary(summ);

                        dbHelper = new DbHelper(getApplicationContext());
                        // Inserts the user when the table has no row or the cursor is null;
                        // otherwise updates the stored row, found by its local _id.
                        Cursor cursorUser = dbHelper.getUser();
                        if (cursorUser != null) {
                            if (cursorUser.getCount() <= 0) {
                                dbHelper.saveUser(miUser, true, 0);
                            } else {
                                cursorUser.moveToFirst();
                                dbHelper.saveUser(miUser, false, cursorUser.getInt(cursorUser.getColumnIndex("_id")));
                            }
                        } else {
                            dbHelper.saveUser(miUser, true, 0);
                        }
                        // The cursor is closed after both branches, so the _id value is already
                        // read before closing.
                        if (cursorUser != null) {
                            cursorUser.close();
                        }

                        // Flags the profile as changed and stores the current Firebase messaging
                        // token, which is also written to the user's Firebase entry below.
                        prefManager.setIsProfileChanged(true);
                        String token = FirebaseInstanceId.getInstance().getToken();
                        prefManager.setToken(token);
                        //Actualizar en Firebase
                        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("users/");
                        Map<String, Object> childUpdates = new HashMap<>();
                        Map<String, Object> userValues = new HashMap<>();
                        userValues.put("nombre", txtNombre.getText());
                        userValues.put("imagen", imageString);
                        userValues.put("correo", txtEmail.getText().toString() + domain.getDomain());
                        userValues.put("token", token);
                        userValues.put("id", _iduser);

                        childUpdates.put(_iduser + "", userValues);
                        mDatabase.updateChildren(childUpdates);

                        // Points are awarded only when the "first" key was present at launch.
                        if (first)
                            Singleton.getInstance().SaveUserPoints(MiHelper.AccountTypeVerificarDatos, _iduser, _iduser, txtNombre.getText().toString(), 0);


                        // Without "perfil" (or without any extras, as from the drawer) the flow
                        // goes on to GetSocialActivity.
                        if (extras2 != null && extras2.getBoolean("perfil")) {
                            finish();
                        } else {
                            // Opens GetSocialActivity and finishes this form, so Back from there
                            // does not return to it.
                            Intent i = new Intent(EditprofileActivity.this, GetSocialActivity.class);
                            startActivity(i);
                            finish();
                        }

                    }
                }, new Response.ErrorListener() {
                    // Any error closes the dialog. Only a timeout or no-connection error that has
                    // no network response offers Reintentar; other errors close without a message.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        if (error.networkResponse == null) {
                            if (error.getClass().equals(TimeoutError.class) || error.getClass().equals(NoConnectionError.class)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(miContext);
                                builder.setCancelable(false);
                                builder.setTitle("Error en la conexión");
                                builder.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retrying re-runs the whole click, so validation and the
                                        // POST repeat with whatever the form holds at that moment.
                                        btnUpdate.performClick();

                                    }
                                }).show();
                            }
                        }
                    }
                }) {
                    // The stored credentials are Base64 text, decoded to a UTF-8 string and sent
                    // as "bearer <value>". If the decoding throws, creds stays empty. The three
                    // load requests build the same header.
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        String creds = "";
                        try {
                            creds = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        params.put("Authorization", String.format("bearer %s", creds));
                        return params;
                    }
                };

                // Uses the timeout from MiHelper, with Volley's default retry count and backoff
                // multiplier.
                request.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                queue.add(request);
            }

        }

    }

    /**
     * Shows a titled message with a Cerrar button that only closes the dialog. It is used for
     * validation failures.
     */
    public void showMsgError(String titulo, String mensaje) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titulo);
        builder.setMessage(mensaje).setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();

    }

    /**
     * Handles two results in turn. The picker's image goes to cropping, possibly after a storage
     * permission request. The crop's output becomes both the preview and imageString. Any other
     * request code passes through untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handle result of pick image chooser
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            // For API >= 23 we need to check specifically that we have permissions to read external storage
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {

                // request permissions and handle the result in onRequestPermissionsResult()
                mCropImageUri = imageUri;
                // requestPermissions exists only from API 23 on. Its code 0 differs from
                // MY_PERMISSIONS_CAMERA, so cropping resumes only through the mCropImageUri check
                // in onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                }
            } else {
                startCropImageActivity(imageUri);
            }
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();

                try {
                    // The preview is set from the crop URI first. If loading the bitmap below
                    // throws, the preview stays changed but imageString keeps its previous value
                    // and a toast appears.
                    photoProfile.setImageURI(result.getUri());

                    Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Only the width decides the JPEG quality, and the bitmap is not scaled.
                    // Example: a width of 2400 uses 40, a width of 1200 uses 70, and a width of
                    // 900 or less uses 100.
                    if(imageBitmap.getWidth() > 2000) {
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 40, bos);
                    } else if(imageBitmap.getWidth() > 900) {
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
                    } else {
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    }
                    // Base64.DEFAULT wraps the output with line breaks. This text is what the next
                    // update sends as Picture.
                    imageString = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);

                } catch (Exception e) {
                    Toast.makeText(this, "No se completó la operación", Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error shows the same toast as a failed load. A cancelled crop shows
                // nothing and leaves imageString unchanged.
                Toast.makeText(this, "No se completó la operación", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Start crop image activity for the given image.
     */
    private void startCropImageActivity(Uri imageUri) {
        // Opens the cropper with a fixed square 1:1 frame, guidelines and multi-touch. A
        // SecurityException while starting it is reported as a toast asking for permissions.
        try {
            CropImage.activity(imageUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .setAspectRatio(1, 1)
                    .start(this);
        } catch (SecurityException e) {
            Toast.makeText(this, "Debes aceptar los permisos para continuar", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * First step of the load chain. It creates the progress dialog and the queue that the next
     * steps reuse, so none of them can run before it. The reply fills spinner1 with a placeholder
     * city of id -1 followed by the server's list; on a false Result or an empty list, only the
     * placeholder is shown.
     */
    public void getCityMethod() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // The user cannot cancel the dialog. Only the end of the chain or an error closes it.
        progressDialog.setCancelable(false);

        progressDialog.setMessage(miHelper.loadinMsg);
        progressDialog.show();

        //Se prepara la petición WEB
        queue = Volley.newRequestQueue(this);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, miHelper.getURL() + "CityAPI", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                List<City> data = new ArrayList<>();
                JSONArray array;
                JSONObject cityObject;
                try {
                    // If a key is missing, the JSONException is only logged and spinner1 gets no
                    // adapter, yet the chain still continues below.
                    if (response.getBoolean("Result")) {
                        array = response.getJSONArray("arrayCities");
                        if (array.length() > 0) {
                            data.add(new City(-1, "¿En qué ciudad trabajas?"));

                            for (int i = 0; i < array.length(); i++) {
                                cityObject = array.getJSONObject(i);
                                data.add(new City(cityObject.getInt("Id"), cityObject.getString("Name")));
                            }

                            CityAdapter adapter = new CityAdapter(getBaseContext(), android.R.layout.simple_spinner_item, data);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner1.setAdapter(adapter);

                            CityAdapter myAdapter = (CityAdapter) spinner1.getAdapter();
                            List<City> miLista = myAdapter.getItems();

                            // Preselects the city whose id equals column 7 of the first stored
                            // user row, parsed from text. Example: column 7 holds "3" and the list
                            // ids are -1, 5 and 3, so index 2 is selected. getUserMethod may later
                            // change this by name.
                            Cursor crs = dbHelper.getUser();
                            if (crs != null && crs.moveToFirst()) {
                                for (int i = 0; i < miLista.size(); i++) {
                                    if (miLista.get(i).getId() == Integer.parseInt(crs.getString(7))) {
                                        spinner1.setSelection(i);
                                    }
                                }
                            }
                        } else {
                            data.add(new City(-1, "¿En qué ciudad trabajas?"));

                            CityAdapter adapter = new CityAdapter(getBaseContext(), android.R.layout.simple_spinner_item, data);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner1.setAdapter(adapter);
                        }

                    } else {
                        data.add(new City(-1, "¿En qué ciudad trabajas?"));

                        CityAdapter adapter = new CityAdapter(getBaseContext(), android.R.layout.simple_spinner_item, data);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner1.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // After this response peticiones is normally 1, so getCompaniesMethod starts next.
                // The branch for 4 applies only if three responses were already counted.
                peticiones++;
                if (peticiones == 4) {
                    if (progressDialog == null)
                        return;
                    if (!progressDialog.isShowing())
                        return;

                    try {
                        // The dismiss is wrapped so a failure while closing the dialog does not
                        // escape the callback.
                        progressDialog.dismiss();
                    } catch (Exception e) {

                    }
                } else
                    getCompaniesMethod();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any error closes the dialog and stops the chain. Reintentar calls getCityMethod
                // again, which makes a new dialog and queue and restarts from the first step.
                progressDialog.dismiss();
                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class) || error.getClass().equals(NoConnectionError.class)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(miContext);
                        builder.setCancelable(false);
                        builder.setTitle("Error en la conexión");
                        builder.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getCityMethod();

                            }
                        }).show();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                String creds = "";
                try {
                    creds = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("Authorization", String.format("bearer %s", creds));
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);
    }

    /**
     * Second step. It fills spinner2 with a placeholder company of id -1 and the server's list,
     * and preselects from column 8 of the stored user row. Then, with peticiones at 2, it starts
     * getDomainMethod. It uses the queue created by getCityMethod.
     */
    public void getCompaniesMethod() {
        //Se prepara la petición WEB
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, miHelper.getURL() + "CompanyAPI/GetCompanies", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                List<Company> data = new ArrayList<>();
                JSONArray array;
                JSONObject companyObject;
                try {
                    if (response.getBoolean("Result")) {
                        array = response.getJSONArray("arrayCompanies");
                        if (array.length() > 0) {
                            data.add(new Company(-1, "¿Para cuál compañía trabajas?"));

                            for (int i = 0; i < array.length(); i++) {
                                companyObject = array.getJSONObject(i);
                                data.add(new Company(companyObject.getInt("Id"), companyObject.getString("Name")));
                            }

                            CompanyAdapter adapter = new CompanyAdapter(getBaseContext(), android.R.layout.simple_spinner_item, data);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner2.setAdapter(adapter);

                            CompanyAdapter myAdapter = (CompanyAdapter) spinner2.getAdapter();
                            List<Company> miLista = myAdapter.getItems();

                            Cursor crs = dbHelper.getUser();
                            if (crs != null && crs.moveToFirst()) {
                                for (int i = 0; i < miLista.size(); i++) {
                                    if (miLista.get(i).getId() == Integer.parseInt(crs.getString(8))) {
                                        spinner2.setSelection(i);
                                    }
                                }
                            }
                        } else {
                            data.add(new Company(-1, "¿Para cual compañía trabajas?"));

                            CompanyAdapter adapter = new CompanyAdapter(getBaseContext(), android.R.layout.simple_spinner_item, data);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner2.setAdapter(adapter);
                        }

                    } else {
                        data.add(new Company(-1, "¿Para cual compañía trabajas?"));

                        CompanyAdapter adapter = new CompanyAdapter(getBaseContext(), android.R.layout.simple_spinner_item, data);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner2.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                peticiones++;
                // This step dismisses the dialog without checking whether it is showing.
                if (peticiones == 4) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } else
                    getDomainMethod();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reintentar resumes the chain at this step on the existing queue. The closed
                // dialog is not shown again.
                progressDialog.dismiss();
                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class) || error.getClass().equals(NoConnectionError.class)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(miContext);
                        builder.setCancelable(false);
                        builder.setTitle("Error en la conexión");
                        builder.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getCompaniesMethod();

                            }
                        }).show();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                String creds = "";
                try {
                    creds = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("Authorization", String.format("bearer %s", creds));
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);

    }

    /**
     * Third step. It requests DomainAPI/1 and fills spinner3 with a placeholder of id -1 followed
     * by each DomainName. It preselects from column 9 of the stored user row, then, with
     * peticiones at 3, starts getUserMethod.
     */
    public void getDomainMethod() {
        //Se prepara la petición WEB
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, miHelper.getURL() + "DomainAPI/1", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                List<Domain> data = new ArrayList<>();
                JSONArray array;
                JSONObject domainObject;

                try {
                    if (response.getBoolean("Result")) {
                        array = response.getJSONArray("arrayDomains");
                        if (array.length() > 0) {
                            data.add(new Domain(-1, "Selecciona el dominio"));

                            for (int i = 0; i < array.length(); i++) {
                                domainObject = array.getJSONObject(i);
                                data.add(new Domain(domainObject.getInt("Id"), domainObject.getString("DomainName")));
                            }

                            DomainAdapter adapter = new DomainAdapter(getBaseContext(), android.R.layout.simple_spinner_item, data);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner3.setAdapter(adapter);

                            DomainAdapter myAdapter = (DomainAdapter) spinner3.getAdapter();
                            List<Domain> miLista = myAdapter.getItems();

                            Cursor crs = dbHelper.getUser();
                            if (crs != null && crs.moveToFirst()) {
                                for (int i = 0; i < miLista.size(); i++) {
                                    if (miLista.get(i).getId() == Integer.parseInt(crs.getString(9))) {
                                        spinner3.setSelection(i);
                                    }
                                }
                            }
                        } else {
                            data.add(new Domain(-1, "Selecciona el dominio"));

                            DomainAdapter adapter = new DomainAdapter(getBaseContext(), android.R.layout.simple_spinner_item, data);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner3.setAdapter(adapter);
                        }

                    } else {
                        data.add(new Domain(-1, "Selecciona el dominio"));

                        DomainAdapter adapter = new DomainAdapter(getBaseContext(), android.R.layout.simple_spinner_item, data);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner3.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                peticiones++;
                // Ending at 4 here needs a response counted earlier. If the dialog is already
                // closed, the callback returns early.
                if (peticiones == 4) {
                    if (progressDialog == null)
                        return;
                    if (!progressDialog.isShowing())
                        return;
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {

                    }
                } else
                    getUserMethod();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reintentar repeats only the domain request, and the chain continues from it.
                progressDialog.dismiss();
                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class) || error.getClass().equals(NoConnectionError.class)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(miContext);
                        builder.setCancelable(false);
                        builder.setTitle("Error en la conexión");
                        builder.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getDomainMethod();

                            }
                        }).show();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                String creds = "";
                try {
                    creds = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("Authorization", String.format("bearer %s", creds));
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);

    }

    /**
     * Last step. It POSTs the user id and a width of 200, then fills the name, email, domain,
     * company, city, summary and photo from the reply. It runs after all three spinners have
     * adapters, so the name-based selections here find the lists and replace the id-based
     * preselections made from the stored row.
     */
    public void getUserMethod() {

        Map<String, String> params = new HashMap<String, String>();

        params.put("UserId", String.valueOf(this._iduser));
        params.put("Width", "200");

        JSONObject jsonObj = new JSONObject(params);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, miHelper.getURL() + "UsersAPI/GetUser/", jsonObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A JSON null reaches getString as the text "null", so each field is compared
                    // with that text.
                    if (!response.getString("Name").equals("null")) {
                        txtNombre.setText(response.getString("Name"));
                    } else
                        txtNombre.setText("");

                    if(!response.getString("Summary").equals("null")){
                        // _summary gets the server summary appended; the update saves summ from
                        // the intent, or this one when there was no "Summary" extra.
                        _summary=_summary+response.getString("Summary");
                        if (summ == null) summ = response.getString("Summary");
                    }

                    if (!response.getString("Email").equals("null")) {
                        String[] value = response.getString("Email").split("@");
                        String email = value[0];
                        String dominio = "@" + value[1];

                        if (!email.equals("null")) {
                            txtEmail.setText(email);
                            txtEmail.clearFocus();
                        } else {
                            txtEmail.setText("");
                            txtEmail.clearFocus();
                        }

                        if (!dominio.equals("null")) {
                            DomainAdapter myAdapter = (DomainAdapter) spinner3.getAdapter();
                            List<Domain> miLista = myAdapter.getItems();

                            for (int i = 0; i < miLista.size(); i++) {
                                if (miLista.get(i).getDomain().equals(dominio)) {
                                    spinner3.setSelection(i);
                                    break;
                                }
                            }
                        }

                    }

                    // Company and city are matched by name rather than id, and the first equal
                    // name is selected.
                    String company = response.getString("Company");
                    if (!company.equals("null")) {
                        CompanyAdapter myAdapter = (CompanyAdapter) spinner2.getAdapter();
                        List<Company> miLista = myAdapter.getItems();

                        for (int i = 0; i < miLista.size(); i++) {
                            if (miLista.get(i).getName().equals(company)) {
                                spinner2.setSelection(i);
                                break;
                            }
                        }

                    }

                    String city = response.getString("City");

                    if (!city.equals("null")) {
                        CityAdapter myAdapter = (CityAdapter) spinner1.getAdapter();
                        List<City> miLista = myAdapter.getItems();

                        for (int i = 0; i < miLista.size(); i++) {
                            if (miLista.get(i).getName().equals(city)) {
                                spinner1.setSelection(i);
                                break;
                            }
                        }

                    }

                    // The server picture is also kept in imageString, so an update without a new
                    // crop sends it back. It is decoded to a bitmap and shown through Glide, with
                    // the default image as placeholder and error fallback.
                    if (!response.getString("Picture").equals("null")) {
                        imageString = response.getString("Picture");
                        byte[] imageAsBytes = Base64.decode(response.getString("Picture"), Base64.DEFAULT);

                        Bitmap decodedByte = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);

                        Glide.with(EditprofileActivity.this)
                                .load(decodedByte)
                                .apply(new RequestOptions()
                                        .placeholder(R.drawable.default_user)
                                        .error(R.drawable.default_user)
                                        .optionalFitCenter()
                                )
                                .into(photoProfile);
                    }else{
                        // With no server picture, imageString is cleared, so the update sends an
                        // empty Picture unless a crop follows.
                        imageString = "";
                        Glide.with(EditprofileActivity.this)
                                .load(R.drawable.default_user)
                                .apply(new RequestOptions()
                                        .placeholder(R.drawable.default_user)
                                        .error(R.drawable.default_user)
                                        .optionalFitCenter()
                                )
                                .into(photoProfile);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reaching 4 here ends the chain and closes the dialog if it is still showing.
                peticiones++;
                if (peticiones == 4) {
                    if (progressDialog != null) {
                        if (!progressDialog.isShowing())
                            return;
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reintentar repeats only the user request, which still counts toward peticiones
                // when it succeeds.
                progressDialog.dismiss();
                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class) || error.getClass().equals(NoConnectionError.class)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(miContext);
                        builder.setCancelable(false);
                        builder.setTitle("Error en la conexión");
                        builder.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getUserMethod();

                            }
                        }).show();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                String creds = "";
                try {
                    creds = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("Authorization", String.format("bearer %s", creds));
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);

    }

    /**
     * The picker opens in every case except one: both the camera and storage permissions are
     * denied and the system asks for a rationale. In that case both permissions are requested with
     * MY_PERMISSIONS_CAMERA, and the picker opens from onRequestPermissionsResult.
     */
    private void verifyPermissionCamera() {
        int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int read = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED && read != PackageManager.PERMISSION_GRANTED) {

            // Neither permission is granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Request both permissions again
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_CAMERA);

            } else {
                // No rationale to show, open the picker
                onSelectImageClick();
            }
        } else {
            // At least one permission has already been granted
            onSelectImageClick();
        }
    }

    /**
     * For MY_PERMISSIONS_CAMERA the picker opens whatever the user answered. Separately, if
     * mCropImageUri is set and the first result is a grant, as after the storage request in
     * onActivityResult, cropping of that stored image starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MY_PERMISSIONS_CAMERA) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onSelectImageClick();
            } else {
                onSelectImageClick();
            }
        }
        if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCropImageActivity(mCropImageUri);
        }
    }

    /**
     * In the first-time flow, Back moves the whole task to the background instead of closing, so
     * the form stays until an update finishes it. Otherwise Back simply closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (!this.first) {
            finish();
        } else {
            moveTaskToBack(true);
        }
    }


}
