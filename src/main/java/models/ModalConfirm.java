/*
 * A frameless dialog that lets the user redeem a quantity of an award for points. newInstance
 * supplies the award, its company and user name, and the calling AwardFragment. onCreateView shows
 * these, checks the entered address and quantity, and compares quantity times the award's point
 * cost with the user's points. When the points suffice, SaveRedemption POSTs the redemption with a
 * bearer header built from stored credentials. A true Result closes the dialog, passes the
 * remaining points to the fragment and opens ModalResume; otherwise a not-enough-points message
 * appears.
 */
package models;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import fragments.AwardFragment;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import zallarel.sura2.R;

import models.award.Award;

import org.json.JSONObject;

public class ModalConfirm extends DialogFragment {
    /**
     * newInstance builds the dialog in this static field. The dialog and its listeners read and
     * write only their own instance.
     */
    static ModalConfirm instance;
    /**
     * Taken from the inflated view in onCreateView, and SaveRedemption and the alert dialogs need
     * it, so they only run after the view exists.
     */
    Context context;
    Button btnCancel;
    Button btnSend;

    TextView txtNombre;
    TextView txtCompany;
    TextView txtAddress;
    TextView txtQuantity;

    String Name;
    String Company;
    String Address;
    String City;
    int Quantity;
    int AwardId;
    int CompanyId;
    int UserID;
    int Cityid;
    int Point;
    AwardFragment awardFragment;
    Award Award;
    MiHelper miHelper;
    PrefManager prefManager;
    /**
     * Set true just before SaveRedemption and cleared first in both response listeners, so taps on
     * Send while a request is pending do nothing.
     */
    boolean loading = false;

    public static ModalConfirm newInstance(AwardFragment awardFragment, Award award) {

            instance = new ModalConfirm();
            instance.Award = award;
            instance.Company = award.getCompany();
            instance.Name = award.getNameUser();
            instance.awardFragment = awardFragment;
            instance.setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);

        return instance;
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Recreated by the framework (rotation, process restart) without what newInstance gave it,
        // the fragment closes itself and shows no dialog.
        if (awardFragment == null) {
            setShowsDialog(false);
            dismiss();
            return null;
        }
        // A fully transparent window background leaves only the inflated layout visible, and
        // STYLE_NO_FRAME from newInstance draws no frame around it.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View v = inflater.inflate(R.layout.modal_confirm, container, false);
        context = v.getContext();

        RelativeLayout relativeLayout = (RelativeLayout) v.findViewById(R.id.popup_root);
        // Alpha 30 of 255 makes the popup_root background mostly see-through.
        relativeLayout.getBackground().setAlpha(30);

        txtNombre = (TextView) v.findViewById(R.id.txtNombre);
        txtCompany = (TextView) v.findViewById(R.id.txtCompany);
        txtQuantity = (TextView) v.findViewById(R.id.txtQuantity);
        txtAddress = (TextView) v.findViewById(R.id.txtAddress);
        btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnSend = (Button) v.findViewById(R.id.btnSend);

        txtCompany.setText(Company);
        txtNombre.setText(Name);

        v.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        v.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(loading) return;

                // User id, name, city and company are read from Singleton at send time. Name and
                // Company are overwritten here, though the text views keep the award values shown
                // at creation.
                UserID = Singleton.getInstance().getUserID();
                Name = Singleton.getInstance().getName();
                City = Singleton.getInstance().getCity();
                Company = Singleton.getInstance().getCompany();
                Point = Award.getPoint();
                AwardId = Award.getId();
                Cityid = Singleton.getInstance().getCityID();
                CompanyId = Singleton.getInstance().getCompanyID();
                Address = txtAddress.getText().toString();

                // All three checks run, so each empty or invalid field shows its own error at
                // once, and any failure stops the send.
                Boolean cancel = false;
                if(txtAddress.getText().toString().trim().length() <= 0){
                    txtAddress.setError("La dirección es obligatoria");
                    cancel = true;
                }
                if(txtQuantity.getText().toString().trim().length() <= 0){
                    txtQuantity.setError("La cantidad es obligatoria");
                    cancel = true;
                }
                if(txtQuantity.getText().toString().trim().length() > 0 ){
                    Quantity = Integer.parseInt(txtQuantity.getText().toString());
                    // A quantity of 0 passes the empty-text check above but is rejected here.
                    if(Quantity <= 0){
                        txtQuantity.setError("La cantidad debe ser mayor a 0");
                        cancel = true;
                    }
                }

                if(!cancel){
                    // CantPuntos is the cost and QuedanPuntos the balance left after it. With
                    // Quantity 3, Point 200 and 1000 user points, they are 600 and 400 and the
                    // send goes ahead. Quantity 6 would cost 1200 and shows the not-enough-points
                    // dialog instead.
                    int CantPuntos = Quantity * Point;
                    int QuedanPuntos = (Award.getPointUser()-(Quantity * Point));
                    if((Quantity * Point) <= Award.getPointUser() ){
                        loading = true;
                        // Redimido and Quedan are these locally computed figures, not values from
                        // the server. The success path shows them in ModalResume and passes Quedan
                        // to the fragment.
                        SaveRedemption(Award.getId(),UserID,Name,Cityid,CompanyId,Quantity,Address,CantPuntos,QuedanPuntos);
                    }
                    else {
/**
 PopUP Muestra No puntos suficientes
 */
                        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
                        alertDialogBuilder
                                .setMessage("No tienes puntos suficientes para redimir esta cantidad de productos, verifica la cantidad.")
                                .setCancelable(true)
                                .setPositiveButton("Cerrar",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        dialog.cancel();
                                    }
                                })
                        ;

                        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
            }
        });


        return v;
    }

    /**
     * Builds a JSON body from the arguments and POSTs it to RedemptionAPI/SaveRedemption on a
     * newly created Volley queue. It sets the miHelper and prefManager fields that getHeaders
     * reads later, when Volley sends the request. Redimido and Quedan are used only by the
     * listeners.
     */
    public void SaveRedemption(int AwardId, int UserID, String Name,int CityId, int CompanyId, int Quantity, String Address, final int Redimido, final int Quedan){
        miHelper = new MiHelper();
        this.prefManager = new PrefManager(this.context);
        final ProgressDialog progressDialog = new ProgressDialog(context);
        RequestQueue queue = Volley.newRequestQueue(context);

        Map<String, String> map = new HashMap<String, String>();
        map.put("AwardId", String.valueOf(AwardId));
        map.put("UserId", String.valueOf(UserID));
        map.put("Name", Name);
        map.put("Cityid", String.valueOf(CityId));
        map.put("CompanyId", String.valueOf(CompanyId));
        map.put("Quantity", String.valueOf(Quantity));
        map.put("Address", Address);

        // Every value, numbers included, becomes a JSON string because the map holds strings, for
        // example "Quantity":"3".
        JSONObject redemption = new JSONObject(map);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, miHelper.getURL()+"RedemptionAPI/SaveRedemption", redemption,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {

                        try{
                            ModalConfirm.this.loading = false;
                            progressDialog.dismiss();
                            // getBoolean throws if Result is missing or not a boolean. The catch
                            // then only closes the progress dialog, and no message appears.
                            if (response.getBoolean("Result")){

                                // On success this dialog closes, the fragment receives the locally
                                // computed remaining points, and ModalResume opens with the same
                                // Redimido and Quedan.
                                dismiss();
                                awardFragment.updatePoints(Quedan);
                                ModalResume.newInstance(awardFragment, Award, Redimido, Quedan).show(awardFragment.getActivity().getFragmentManager(), null);

                            } else {
                                // Any false Result is shown as not enough points, whatever the
                                // server's reason was.
                                android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
                                alertDialogBuilder
                                        .setMessage("No tienes puntos suficientes para redimir esta cantidad de productos, verifica la cantidad.")
                                        .setCancelable(true)
                                        .setPositiveButton("Cerrar",new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int id) {
                                                dialog.cancel();
                                            }
                                        })
                                ;

                                android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }

                        }catch (Exception e){
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                ModalConfirm.this.loading = false;
                progressDialog.dismiss();

                // Only a timeout without a server response gets a message. Other errors without a
                // response, and every error with an HTTP response, just close the progress dialog.
                if(error.networkResponse == null){
                    if(error.getClass().equals(TimeoutError.class)){
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                        builder.setTitle("Error en la conexión");
                        builder.setMessage("Vuelva a intentarlo.")
                                .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }
                }
            }
        }){
            // Volley calls this when it sends the request, after SaveRedemption has set miHelper
            // and prefManager. The stored credential string is Base64-decoded and read as UTF-8,
            // and the header becomes "bearer " followed by that text.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                String authorization = "";
                try {
                    authorization = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                headers.put("Authorization", String.format("bearer %s", authorization));
                return headers;
            }
        };

        // The timeout is 10 seconds with no retry: the server may have saved a redemption whose
        // answer comes late, and a resent POST would redeem it again.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, 0, 1f));
        queue.add(jsonObjectRequest);
    }
}
