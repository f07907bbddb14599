/*
 * Shows a vote dialog for one person on a profile screen. newInstance stores the person's name,
 * mail, company, Base64 photo and the two user ids, and onCreateView fills the modal_vote layout
 * from them and shows the remaining votes read from PrefManager. The vote button stays disabled
 * until the description holds non-blank text; a click then calls SaveUserVote, which posts the
 * vote with Volley while a spinner shows. On a true Result, notification sends a vote notification
 * through Singleton, the stored vote count rises if the vote is active, and the ProfileActivity is
 * told through YaHasVotado.
 */
package models;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import zallarel.sura2.ProfileActivity;
import zallarel.sura2.R;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ModalVote extends DialogFragment {
    /**
     * Created anew in each SaveUserVote call and read again by getHeaders when Volley sends the
     * request.
     */
    MiHelper miHelper;
    /**
     * Spinner shown while the request runs; the response listener and the error listener both
     * close it.
     */
    ProgressDialog progressDialog;
    /**
     * Created in onCreateView if still null and replaced in SaveUserVote; it holds the count of
     * votes used and the credentials that go into the Authorization header.
     */
    PrefManager prefManager;
    /**
     * Shown as given; foto is expected to be Base64 image data or null.
     */
    String nombre, correo, empresa, foto;
    /**
     * userId is sent as UserId; userIdFollow is sent as UserIdVote and is also the recipient of
     * the notification.
     */
    int userId, userIdFollow;
    /**
     * Sent as IsActive; only when true does a saved vote add one to the stored vote count.
     */
    boolean vote;
    /**
     * Receives YaHasVotado(true) after a saved vote; a null value here makes onCreateView close
     * the dialog.
     */
    ProfileActivity profile;
    /**
     * newInstance builds the dialog in this static field. The click handler and the request
     * callbacks act on their own instance.
     */
    static ModalVote modalVote;
    EditText txtDescripcion;
    Button btn;
    /**
     * Taken from the inflated view; SaveUserVote and its callbacks use it for the spinner, queue,
     * toasts and alert, so a vote can only be sent after onCreateView has run.
     */
    Context context;
    public ModalVote() {
        // Required empty public constructor
    }
    /**
     * Values are kept only in the instance's fields, not in fragment arguments, so a
     * framework-recreated copy has none of them.
     */
    public static ModalVote newInstance(ProfileActivity profile ,String _nombre, String _correo, String _empresa, String _foto, int _userID, int _userFollowID, boolean _vote) {
        modalVote = new ModalVote();
        modalVote.profile = profile;
        modalVote.nombre = _nombre;
        modalVote.correo = _correo;
        modalVote.empresa = _empresa;
        modalVote.foto = _foto;
        modalVote.userId = _userID;
        modalVote.userIdFollow = _userFollowID;
        modalVote.vote= _vote;
        modalVote.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
        return modalVote;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the framework (rotation, process restart) without what newInstance gave it,
        // the fragment closes itself and shows no dialog.
        if (profile == null) {
            setShowsDialog(false);
            dismiss();
            return null;
        }
        // Clears the window background so only the layout's own shape is visible around the dialog
        // content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.modal_vote, container, false);
        context=view.getContext();
        TextView titulo = (TextView) view.findViewById(R.id.titulo);
        ImageView profilePhoto = (ImageView) view.findViewById(R.id.photoProfile);
        TextView txtNombre = (TextView) view.findViewById(R.id.txtNombre);
        TextView txtCorreo = (TextView) view.findViewById(R.id.txtCorreo);
        TextView txtEmpresa = (TextView)view.findViewById(R.id.txtEmpresa);
        txtDescripcion=(EditText)view.findViewById(R.id.txtDescripcion);
        txtDescripcion.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // setRawInputType sets the keyboard's input type without changing how the view lays out
        // its text, which lets the keyboard offer the Done action.
        txtDescripcion.setRawInputType(InputType.TYPE_CLASS_TEXT);

        TextView txtVotos =(TextView)view.findViewById(R.id.txtVotos);
        if(prefManager==null){
            prefManager= new PrefManager(context);
        }
        // Three minus the stored count of votes used: a stored 1 shows "Votos restantes: 2".
        // Locale.ENGLISH keeps the digit format the same on any device locale.
        int Votes=3-prefManager.getUserAvailableVotes();
        txtVotos.setText(String.format(Locale.ENGLISH,"Votos restantes: %d",Votes));

        btn=(Button)view.findViewById(R.id.btn_vote);
        txtDescripcion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Trimming means a description of only spaces keeps the button disabled with the
                // grey background.
                if(charSequence.toString().trim().length()>0){
                    btn.setEnabled(true);
                    btn.setBackgroundResource(R.drawable.double_blue);
                }else{
                    btn.setEnabled(false);
                    btn.setBackgroundResource(R.drawable.btn_disabled);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        txtNombre.setText(nombre);
        txtCorreo.setText(correo);
        txtEmpresa.setText(empresa);
        // A null photo, or one that isn't Base64, leaves the layout's default image. If the bytes
        // can't be decoded into an image, decodeByteArray returns null and the view is cleared.
        if(foto != null) {
            try {
                byte[] decodedString = Base64.decode(foto, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                profilePhoto.setImageBitmap(decodedByte);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // Loaded from the app's assets on each view creation; only the title and the name use this
        // font.
        Typeface myFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/DINPro-Bold.otf");
        titulo.setTypeface(myFont);
        txtNombre.setTypeface(myFont);


        // Starts disabled because the watcher only reacts to later text changes, so an untouched
        // field leaves the button off.
        btn.setEnabled(false);
        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        view.findViewById(R.id.btn_vote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field gets the required-field error; otherwise the untrimmed text is
                // sent.
                if(txtDescripcion.getText().length()>0){
                    txtDescripcion.setError(null);
                    SaveUserVote(userId,userIdFollow,txtDescripcion.getText().toString(),vote);
                    MiHelper pref = new MiHelper();
                    Singleton s = Singleton.getInstance();
                    int _iduserSql = s.getUserID();
                    String nombre = s.getName();
                }else{
                    txtDescripcion.setError("Esta campo es obligatorio.");
                }
            }
        });
        return view;
    }

    /**
     * Posts UserId, UserIdVote, Description and IsActive to the SaveUserVote endpoint under
     * miHelper.getURL(). It must run after onCreateView because it needs context, and it resets
     * miHelper and prefManager, which getHeaders reads when the request goes out. Each call makes
     * a new request queue.
     */
    public void SaveUserVote(int _iduser, int _iduser_vote, String description, boolean isActive){
        miHelper= new MiHelper();
        prefManager= new PrefManager(context);

        progressDialog=new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Por espere ...");
        progressDialog.show();

        // Creando el RequestQueue
        RequestQueue queue = Volley.newRequestQueue(context);
        Map<String, String> params = new HashMap<>();

        params.put("UserId",String.valueOf(_iduser));
        params.put("UserIdVote",String.valueOf(_iduser_vote));
        params.put("Description",description);
        params.put("IsActive",String.valueOf(isActive));
        Log.e("Result", params.toString());
        // The map values are all strings, so ids and IsActive reach the server as text such as
        // "true" or "false".
        JSONObject job = new JSONObject(params);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                miHelper.getURL()+"UsersAPI/SaveUserVote", job,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try{progressDialog.dismiss();

                            Log.e("Result", response.toString());
                            // getBoolean throws when Result is missing or not a boolean; the catch
                            // below then closes only the spinner and the vote dialog stays open.
                            Boolean result=response.getBoolean("Result");
                            dismiss();
                            if(result==true){
                                // Sent before the stored count changes, with the voted user as
                                // recipient.
                                notification(_iduser_vote);
                                // Actualizar votos
                                int miVotos = prefManager.getUserAvailableVotes();
                                // Example: a stored count of 1 with an active vote becomes 2, so
                                // the next dialog shows 1 remaining. An inactive vote leaves the
                                // count unchanged.
                                if(isActive){
                                    miVotos++;
                                }
                                prefManager.setUserAvailableVotes(miVotos);

                                profile.YaHasVotado(result);
                                dismiss();
                                Toast.makeText(context,"Voto guardado exitosamente",Toast.LENGTH_SHORT).show();
                            }else{
                                dismiss();
                                Toast.makeText(context,"No fue posible votar, intenta después",Toast.LENGTH_SHORT).show();
                            }

                        } catch(Exception ex) {
                            progressDialog.dismiss();
                            ex.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse ( VolleyError error){
                progressDialog.dismiss();
                // Only a timeout with no server response shows the retry alert; any other error
                // just closes the spinner.
                if (error.networkResponse == null) {
                    if ( error.getClass ().equals ( TimeoutError.class )) {
                        AlertDialog.Builder alert = new AlertDialog.Builder ( context );
                        alert.setTitle ( "Error en la conexión" );
                        alert.setMessage ( "Vuelva a intentarlo." )
                                .setNegativeButton ( "Reintentar", new DialogInterface.OnClickListener ( ) {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                } ).show ( );
                    }
                }
            }
        }
        )
        {
            @Override
            public Map<String, String> getHeaders()
            {
                Map<String, String> headers = new HashMap<>();
                String auth = "";
                try{
                    auth = new String(miHelper.decodeBase64(prefManager.getUserCredentials()),"UTF-8");

                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }

                // The token comes from the stored credentials passed through miHelper.decodeBase64
                // and read as UTF-8; if that conversion throws, auth keeps its starting value.
                headers.put("Authorization", String.format("bearer %s", auth ));
                return headers;
            }
        };

        // One retry; with a backoff multiplier of 1.0 Volley doubles the timeout for that retry,
        // so the spinner can wait up to three times TIMEOUT_VOLLEY in total.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(MiHelper. TIMEOUT_VOLLEY , 1 , 1.0f ));
        queue.add ( jsonObjReq );

    }
    /**
     * Sends a vote notification to userTo from the current user as read from Singleton. Singleton
     * is given this context first if it has none, and when its name is null or empty the name
     * stored in PrefManager is used instead.
     */
    public void notification(int userTo){
        Singleton singleton= Singleton.getInstance();
        if(singleton.getContext()==null){
            singleton.setContextDB(context);
        }
        int idFromUser =singleton.getUserID();
        String name = singleton.getName();
        if(name==null || name.length()==0){
            if (prefManager==null)
                prefManager= new PrefManager(context);
            name=prefManager.getName();
        }
        singleton.SendNotification(MiHelper.NotificationContentVote, userTo,idFromUser,name,0);
    }
}
