/*
 * Shows FAQ entries in a RecyclerView, where tapping a question expands or collapses its answer
 * and the last row becomes a form that mails a new question to the server. A click on a question
 * goes from FaqViewHolder.onClick to FaqAdapter.setSelected. That method clears the flag on the
 * entry whose index is saved under "position" in the "faq" SharedPreferences, saves the new index
 * and flags the new entry; onBindViewHolder then colours rows from those flags. The send button
 * posts the typed question with the Singleton user id as JSON and reports the outcome with toasts
 * or a dialog.
 */
package adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.List;
import java.util.Map;

import zallarel.sura2.FaqActivity;
import zallarel.sura2.R;

import models.Faq;
import models.MiHelper;
import models.PrefManager;
import models.Singleton;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONObject;

public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {

    private List<Faq> items;
    FaqActivity faqActivity;
    /**
     * Preferences file "faq" holds the selected index under "position"; mEditor writes it with
     * commit, which writes synchronously.
     */
    private SharedPreferences mPref;
    private SharedPreferences.Editor mEditor;

    /**
     * The old selection is found through the index saved in preferences, not a field, so it
     * carries over from any earlier adapter. With one entry or none, nothing is saved and only the
     * flag at pos is set. If pos is out of range, for example -1 from an unbound holder, the old
     * flag is still cleared and pos saved before items.get(pos) throws, and the exception is only
     * printed. No notify call follows, so row colours follow the new flags only when rows are next
     * bound.
     */
    public void setSelected(int pos) {
        try {
            if (items.size() > 1) {
                items.get(mPref.getInt("position", 0)).setSeleted(false);
                mEditor.putInt("position", pos);
                mEditor.commit();
            }
            items.get(pos).setSeleted(true);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Every row wires the same expand toggle and send form; onBindViewHolder decides which parts
     * are visible.
     */
    public static class FaqViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        //Elements contenidos en el item
        ImageView Icon;
        TextView Question;
        TextView Answer;
        LinearLayout LayoutQuestion;
        ExpandableLayout LayoutAnswer;
        Button sendFaq;
        EditText msgFaq;
        TextView titleFaq;

        //Declaración de los elementos utilizados
        FaqActivity faqActivity;
        FaqAdapter faqAdapter;


        /**
         * activity supplies the context for toasts, dialogs and the request queue. adapter receives
         * selection changes.
         */
        FaqViewHolder(View itemView, FaqActivity activity, FaqAdapter adapter) {
            super(itemView);

            //Se obtienen los elementos contenidos en el item
            Icon =  itemView.findViewById(R.id.Icon);
            Question =itemView.findViewById(R.id.Question);
            Answer = itemView.findViewById(R.id.Answer);
            LayoutQuestion = itemView.findViewById(R.id.LayoutQuestion);
            LayoutAnswer = itemView.findViewById(R.id.LayoutAnswer);
            sendFaq =itemView.findViewById(R.id.sendFaq);
            msgFaq =itemView.findViewById(R.id.txtFaq);
            titleFaq=itemView.findViewById(R.id.titleFaq);

            faqActivity=activity;
            faqAdapter=adapter;

            LayoutQuestion.setOnClickListener(this);
            // Keeps the send button enabled only while the text holds a non-space character: "  "
            // disables it and " a" enables it. Each change also swaps the background drawable to
            // match.
            msgFaq.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0) {
                        if (s.toString().trim().length() > 0) {
                            sendFaq.setEnabled(true);
                            sendFaq.setBackgroundResource(R.drawable.double_blue);
                        } else {
                            sendFaq.setEnabled(false);
                            sendFaq.setBackgroundResource(R.drawable.btn_disabled);
                        }
                    } else {
                        sendFaq.setEnabled(false);
                        sendFaq.setBackgroundResource(R.drawable.btn_disabled);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // The empty check guards a click made before any typing. It counts spaces as text, so
            // "  " passes it whenever the button is enabled. Each click builds a new request
            // queue.
            sendFaq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(msgFaq.getText().toString().length()==0){
                        Toast.makeText(faqActivity,"Ingresa tu pregunta en el campo de texto",Toast.LENGTH_LONG).show();
                        return;
                    }
                    final RequestQueue queue = Volley.newRequestQueue(faqActivity);
                    Map<String,String> params=new HashMap<>();
                    params.put("UserId",String.valueOf(Singleton.getInstance().getUserID()));
                    params.put("Question",msgFaq.getText().toString());
                    final MiHelper mHelper=new MiHelper();
                    final PrefManager prefManager=new PrefManager(faqActivity);
                    // The spinner can't be dismissed by touching outside it, so every response and
                    // error path below closes it explicitly.
                    final ProgressDialog loading = new ProgressDialog(faqActivity);
                    loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loading.setIndeterminate(true);
                    loading.setCanceledOnTouchOutside(false);
                    loading.setMessage(mHelper.loadinMsg);
                    loading.show();

                    // The map becomes a JSON body with string values, so UserId is sent as text,
                    // for example "42" rather than 42.
                    JSONObject jsonRequest = new JSONObject(params);

                    JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, mHelper.getURL() + "FaqAPI/SendMailFaq", jsonRequest,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        loading.dismiss();
                                        // A reply without a boolean Result makes getBoolean throw,
                                        // and the catch closes the spinner without any toast. On
                                        // success, clearing the field fires the watcher, which
                                        // disables the button again.
                                        if (response.getBoolean("Result")){
                                            Toast.makeText(faqActivity,"Mensaje enviado con éxito",Toast.LENGTH_LONG).show();
                                            msgFaq.setText("");

                                        } else {
                                            Toast.makeText(faqActivity,"El mensaje no se pudo enviar",Toast.LENGTH_LONG).show();
                                        }

                                    } catch (Exception e) {
                                        loading.dismiss();
                                        e.printStackTrace();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    loading.dismiss();
                                    // A dialog appears only for a failure with no HTTP response
                                    // whose class is exactly TimeoutError. Server errors and other
                                    // network errors just close the spinner. The dialog's button
                                    // only closes it and does not resend.
                                    if (volleyError.networkResponse == null){
                                        if (volleyError.getClass().equals(TimeoutError.class)) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(faqActivity);
                                            builder.setTitle("Error en la conexión");
                                            builder.setMessage("Vuelva a intentarlo.")
                                                    .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    }).show();
                                        }
                                    }
                                }}){
                        //This is for Headers If You Needed
                        @Override
                        public Map<String, String> getHeaders() {
                            // Built again for each send. The stored credentials go through
                            // mHelper.decodeBase64 and are read as UTF-8 to form a bearer
                            // Authorization header.
                            Map<String, String> params = new HashMap<String, String>();
                            String postToken = "";
                            try {
                                postToken = new String(mHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            params.put("Authorization", String.format("bearer %s", postToken));
                            return params;
                        }};
                    // Timeout comes from MiHelper.TIMEOUT_VOLLEY with at most one retry. With a
                    // backoff multiplier of 1, Volley doubles the timeout for that retry.
                    objectRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, 1, 1f));
                    queue.add(objectRequest);
                }
            });
        }

        @Override
        public void onClick(View v)
        {
            // The position is read before the id check and passed to setSelected, which moves the
            // saved selection. Then the answer panel toggles, so a second tap on the same question
            // collapses it.
            int pos = getAdapterPosition();
            if (v.getId() == LayoutQuestion.getId())
            {
                faqAdapter.setSelected(pos);
                if (!LayoutAnswer.isExpanded()){
                    LayoutAnswer.expand();
                }
                else {
                    LayoutAnswer.collapse();
                }
            }
        }

    }

    public FaqAdapter(List<Faq> items, FaqActivity activity) {
        faqActivity = activity;
        this.items = items;
        // The selection index is read from the activity's private "faq" preferences, so it starts
        // from whatever an earlier adapter saved.
        mPref = faqActivity.getSharedPreferences("faq", Context.MODE_PRIVATE);
        mEditor = mPref.edit();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<Faq> getList(){
        return this.items;
    }

    @Override
    public FaqViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.base_faq, viewGroup, false);
        return new FaqViewHolder(view, faqActivity,this);
    }


    @Override
    public void onBindViewHolder(final FaqViewHolder faqViewHolder, final int i) {
        // Every row but the last gets question and answer text, with the answer shown and the send
        // form hidden. The last row gets its question, hides the answer and shows the title, input
        // field and send button. A recycled holder may come from either kind of row.
        if(i < (items.size() - 1)) {
            faqViewHolder.Question.setText(items.get(i).getQuestion());
            faqViewHolder.Answer.setText(items.get(i).getAnswer());
            faqViewHolder.Answer.setVisibility(View.VISIBLE);
            faqViewHolder.titleFaq.setVisibility(View.GONE);
            faqViewHolder.msgFaq.setVisibility(View.GONE);
            faqViewHolder.sendFaq.setVisibility(View.GONE);
        }
        else{
            faqViewHolder.Question.setText(items.get(i).getQuestion());
            faqViewHolder.Answer.setVisibility(View.GONE);
            faqViewHolder.titleFaq.setVisibility(View.VISIBLE);
            faqViewHolder.msgFaq.setVisibility(View.VISIBLE);
            faqViewHolder.sendFaq.setVisibility(View.VISIBLE);
        }
        // Selected questions get one background and text colour pair, and others get a transparent
        // background and a different text colour. Both branches set both values, so a recycled
        // holder never keeps the previous row's colours.
        if(items.get(i).getSeleted())
        {
            faqViewHolder.LayoutQuestion.setBackgroundColor(Color.parseColor("#056499"));
            faqViewHolder.Question.setTextColor(Color.parseColor("#ffffff"));
        }
        else{
            faqViewHolder.LayoutQuestion.setBackgroundColor(Color.TRANSPARENT);
            faqViewHolder.Question.setTextColor(Color.parseColor("#256289"));
        }
    }

}
