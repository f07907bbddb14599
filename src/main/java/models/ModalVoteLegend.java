/*
 * Shows the same vote dialog for a person picked from a list. newInstance keeps the UserAdapter,
 * the shown User, the current user's id and the vote flag, and onCreateView fills modal_vote from
 * that User. The vote button follows the same non-blank rule and calls SaveUserVote, which posts
 * the vote with Volley behind a spinner. On a true Result the list item is recolored, the stored
 * vote count rises for an active vote and sets IsAvailable to false when it reaches three, and,
 * unless the vote is for oneself or for id 10, Singleton saves points for both users.
 */
package models;

import adapters.UserAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import java.util.Map;

import zallarel.sura2.R;

import models.auth.User;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ModalVoteLegend extends DialogFragment {
    /**
     * Reset in each SaveUserVote call; getHeaders reads it when the request is sent.
     */
    MiHelper miHelper;
    ProgressDialog progressDialog;
    /**
     * Holds the count of votes used, the IsAvailable flag and the credentials for the
     * Authorization header.
     */
    PrefManager prefManager;
    Activity legendActivity;
    /**
     * Its item for the voted user is recolored after a saved vote; a null value makes onCreateView
     * close the dialog.
     */
    UserAdapter userAdapter;

    /**
     * Sent as UserId and compared with the voted id to decide whether points are saved.
     */
    int _iduser;
    /**
     * Supplies the shown name, mail, company and photo; its id is sent as UserIdVote and used for
     * the list update and the points.
     */
    User user;
    /**
     * Sent as IsActive; only when true does a saved vote add one to the stored count.
     */
    boolean vote;
    /**
     * newInstance builds the dialog in this static field. The handlers and callbacks work on their
     * own instance.
     */
    static ModalVoteLegend modalVoteLegend;
    EditText txtDescripcion;
    Button btn;
    /**
     * Taken from the inflated view and used by SaveUserVote and its callbacks, so a vote can only
     * be sent after onCreateView.
     */
    Context context;

    public ModalVoteLegend() {
        // Required empty public constructor
    }

    /**
     * _vote is unboxed into the boolean field, so passing a null Boolean throws
     * NullPointerException here.
     */
    public static ModalVoteLegend newInstance(UserAdapter _userAdapter, User _user, int _iduser, Boolean _vote, Activity _legendActivity) {
        modalVoteLegend = new ModalVoteLegend();
        modalVoteLegend.userAdapter= _userAdapter;
        modalVoteLegend.user= _user;
        modalVoteLegend._iduser=_iduser;
        modalVoteLegend.vote= _vote;
        modalVoteLegend.legendActivity= _legendActivity;
        modalVoteLegend.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
        return modalVoteLegend;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the framework (rotation, process restart) without what newInstance gave it,
        // the fragment closes itself and shows no dialog.
        if (userAdapter == null) {
            setShowsDialog(false);
            dismiss();
            return null;
        }
        // Clears the window background so only the layout's own shape is visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.modal_vote, container, false);
        context=view.getContext();
        TextView titulo = (TextView) view.findViewById(R.id.titulo);
        ImageView profilePhoto = (ImageView) view.findViewById(R.id.photoProfile);
        TextView txtNombre = (TextView) view.findViewById(R.id.txtNombre);
        TextView txtCorreo = (TextView) view.findViewById(R.id.txtCorreo);
        TextView txtEmpresa = (TextView)view.findViewById(R.id.txtEmpresa);
        TextView votesTextView= (TextView)view.findViewById(R.id.txtVotos);
        txtDescripcion=(EditText)view.findViewById(R.id.txtDescripcion);
        txtDescripcion.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Sets the keyboard's input type without changing the view's layout, so the keyboard can
        // offer Done.
        txtDescripcion.setRawInputType(InputType.TYPE_CLASS_TEXT);

        btn=(Button)view.findViewById(R.id.btn_vote);
        if(prefManager==null)
            prefManager= new PrefManager(context);

        // Three minus the stored count of votes used: with 2 used the text reads "Votos restantes:
        // 1".
        String votes="Votos restantes:  "+(3-prefManager.getUserAvailableVotes());
        votesTextView.setText(votes);
        txtDescripcion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Trimming means a description of only spaces keeps the button disabled and grey.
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
        txtNombre.setText(user.getName());
        txtCorreo.setText(user.getEmail());
        txtEmpresa.setText(user.getCompany());
        // getPicture must not return null. An empty string, or one that isn't Base64, keeps the
        // default image.
        if(user.getPicture().length()>0) {
            try {
                byte[] decodedString = Base64.decode(user.getPicture(), Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                profilePhoto.setImageBitmap(decodedByte);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        Typeface myFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/DINPro-Bold.otf");
        titulo.setTypeface(myFont);
        txtNombre.setTypeface(myFont);


        // Starts disabled because the watcher only reacts to later changes in the text.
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
                if(txtDescripcion.getText().length()>0){
                    txtDescripcion.setError(null);
                    // Passes the field _iduser and the shown user's id; SaveUserVote's parameters
                    // shadow the fields of the same names.
                    SaveUserVote(_iduser, user.getId(),txtDescripcion.getText().toString(),vote);
                }else{
                    txtDescripcion.setError("Esta campo es obligatorio.");
                }
            }
        });
        return view;
    }

    /**
     * Posts UserId, UserIdVote, Description and IsActive, all as strings, to the SaveUserVote
     * endpoint. It resets miHelper and prefManager, which getHeaders reads later, and builds a new
     * request queue per call.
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

        JSONObject job = new JSONObject(params);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                miHelper.getURL()+"UsersAPI/SaveUserVote", job,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try{progressDialog.dismiss();

                            // getBoolean throws when Result is missing or not a boolean; the catch
                            // closes only the spinner and the dialog stays open.
                            Boolean result=response.getBoolean("Result");
                            Log.e("Log votes",response.toString());
                            if(result==true){
                                // Actualizar campo
                                userAdapter.UpdateColorItem(user.getId());
                                // Actualizar votos
                                int miVotos = prefManager.getUserAvailableVotes();

                                if(isActive){
                                    miVotos++;
                                }

                                prefManager.setUserAvailableVotes(miVotos);
                                // Example: a stored 2 with an active vote becomes 3 and
                                // IsAvailable is written as false. Only a count of exactly 3
                                // triggers it.
                                if(miVotos==3){
                                    prefManager.getEditor().putBoolean("IsAvailable",false);
                                    prefManager.getEditor().commit();
                                }

                                // For a vote for oneself, or when the voted id is 10, no points
                                // are saved; only the dialog closes with the success message.
                                if(_iduser==_iduser_vote || _iduser_vote==10){
                                    dismiss();
                                    Toast.makeText(context,"Voto guardado exitosamente",Toast.LENGTH_SHORT).show();
                                }else{
                                    Singleton singleton= Singleton.getInstance();
                                    // When the id is 0, setContextDB is called with this context
                                    // before the id and name are read.
                                    if(singleton.getUserID()==0)
                                        singleton.setContextDB(context);
                                    int _iduserSql=singleton.getUserID();
                                    String name = singleton.getName();
                                    // The first call records NotificationContentVote points for
                                    // the voted user from the current user; the second records
                                    // AccountTypeVotar points with the current user as both sender
                                    // and receiver.
                                    singleton.SaveUserPoints(MiHelper.NotificationContentVote, _iduser_vote,_iduserSql,name,0);
                                    singleton.SaveUserPoints(MiHelper.AccountTypeVotar, _iduserSql,_iduserSql,name,0);
                                    dismiss();

                                    Toast.makeText(context,"Voto guardado exitosamente",Toast.LENGTH_SHORT).show();

                                }
                            }else{
                                dismiss();
                                // A false Result closes the dialog with a message saying three
                                // votes were already cast.
                                Toast.makeText(context, "Ya has votado por tres compañeros. No es posible votar por cuarta vez",Toast.LENGTH_SHORT).show();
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
                // Only a timeout with no server response shows the retry alert; other errors just
                // close the spinner.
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

        // One retry, whose timeout Volley doubles with a multiplier of 1.0, for a total wait of up
        // to three times TIMEOUT_VOLLEY.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(MiHelper. TIMEOUT_VOLLEY , 1 , 1.0f ));
        queue.add ( jsonObjReq );

    }

}
