/*
 * Shows one published content item fetched by id and lets the user either reshare it with a
 * comment or send it as a chat message to followed users. onCreate reads ContentID and Redirect
 * from the intent and calls GetPublishByContentId, which fills the author header and the media
 * views, and for challenges a comment list. It also stores ContentTypeId, UserTo, FilePath and
 * ContentParent for later requests. When Redirect is 42, the recycler lists followed users loaded
 * by getFollowed, and the "Compartir" menu item runs SendMessage, which writes chat records to
 * Firebase. Otherwise the item runs SaveContent, whose success calls SharePublish. The loading
 * flag and one shared ProgressDialog span these steps.
 */
package zallarel.sura2;

import adapters.CommentAdapter;
import adapters.ShareAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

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
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import models.MiHelper;
import models.PrefManager;
import models.Singleton;
import models.firebase.MessageGroup;
import models.publish.Comment;
import models.social.Followed;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView photoProfile;
    TextView txtNombre;
    VideoView videoView;
    ImageView imageView;
    TextView txtComment;
    TextView contentText;
    Context miContex;
    /**
     * Content id taken from the intent extra. It is sent to GetPublishByContentId, used as
     * ContentParent in SaveContent, and carried inside each chat message sent by SendMessage.
     */
    int ContentID;
    /**
     * Chooses the flow. With 42, the screen sends messages to selected users. Any other value
     * reshares through SaveContent, where 1 and 2 also decide which MainActivity screen
     * SharePublish opens afterwards.
     */
    int Redirect;
    RecyclerView recycler;
    ShareAdapter shareAdapter;
    Menu menu = null;
    List<Comment> items;
    EditText txtSearch;
    PrefManager prefManager;
    MiHelper miHelper;
    /**
     * Built and shown by whichever method first finds it null. Later methods reuse the same
     * instance, and every request callback dismisses it.
     */
    ProgressDialog progressDialog = null;
    /**
     * Set from the fetched content only when it is a challenge: the content's own id when it has
     * no parent, otherwise the parent id.
     */
    String ContentParent = "";
    int _iduser;
    int ContentTypeId;
    /**
     * Stays empty unless contentText holds non-blank text when the share item is pressed.
     * SaveContent sends it as is.
     */
    String ContentDescription = "";
    /**
     * Author id of the fetched content. SaveContent notifies this user about the original
     * ContentID after a successful save.
     */
    int UserTo = 0;
    /**
     * Set when the share item is pressed and checked first, so a second press does nothing while a
     * request is in flight. Each failure path resets it. The SendMessage timer resets it just
     * before the activity finishes.
     */
    boolean loading = false;
    /**
     * Followed users from the latest getFollowed response. Each response builds a new list rather
     * than appending to this one.
     */
    ArrayList<Followed> users;
    CommentActivity ref;
    RelativeLayout play;
    RelativeLayout pause;
    SeekBar seekbar;
    TextView descriptionText;
    /**
     * Media path of the fetched content. SaveContent reuses it as the File of the new content, so
     * it is only filled once GetPublishByContentId has answered.
     */
    String FilePath;
    LinearLayout linearComment;

    /**
     * Binds views and hides every media view, then starts the content fetch. In message mode it
     * also sets up the recipient list.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        photoProfile = (ImageView) findViewById(R.id.photoProfile);
        txtComment = (TextView) findViewById(R.id.txtComment);
        txtNombre = (TextView) findViewById(R.id.txtNombre);
        contentText = (TextView) findViewById(R.id.contentText);
        imageView = (ImageView) findViewById(R.id.imageView);
        videoView = (VideoView) findViewById(R.id.videoView);
        linearComment = (LinearLayout) findViewById(R.id.linearComment);
        recycler = (RecyclerView) findViewById(R.id.recycler);
        txtSearch = (EditText) findViewById(R.id.txtSearch);
        descriptionText = (TextView) findViewById(R.id.descriptionText);
        // All three media views start hidden; the fetch response makes visible only the one that
        // matches the content type.
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        contentText.setVisibility(View.GONE);

        play = (RelativeLayout) findViewById(R.id.play);
        pause = (RelativeLayout) findViewById(R.id.pause);
        seekbar = (SeekBar) findViewById(R.id.seekBarVideo);

        // The play button and seek bar stay hidden until a video's onPrepared callback or a play
        // click shows them.
        play.setVisibility(View.GONE);
        seekbar.setVisibility(View.GONE);

        miContex = this;
        this.miHelper = new MiHelper();
        this.prefManager = new PrefManager(ShareActivity.this);

        play.setOnClickListener(this);
        pause.setOnClickListener(this);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        myToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        // The extras bundle is dereferenced without a check, so the starting intent must carry it.
        // A missing key makes Bundle.getInt return 0.
        final Bundle extras = getIntent().getExtras();
        ContentID = extras.getInt("ContentID");
        Redirect = extras.getInt("Redirect");
        final Singleton singleton = Singleton.getInstance();
        // Gives the shared Singleton the application context when its name is null or empty. This
        // happens before the user id is read from it on the next lines.
        if (singleton.getName() == null || singleton.getName().length() == 0) {
            singleton.setContextDB(getApplicationContext());
        }
        _iduser = singleton.getUserID();
        // The fetch is only queued here. Volley delivers its response later on the main thread, so
        // the recycler setup below always runs before the response handler.
        GetPublishByContentId();
        // Message mode: the recycler shows selectable followed users through ShareAdapter,
        // starting with page 0 and add set to false.
        if (Redirect == 42) { //para el caso de enviar mensajes
            users = new ArrayList<Followed>();
            shareAdapter = new ShareAdapter(users, this, _iduser);
            LinearLayoutManager llm = new LinearLayoutManager(miContex);
            recycler.setLayoutManager(llm);
            recycler.setAdapter(shareAdapter);
            getFollowed(0, false);
        } else {
            // Outside message mode the search box is hidden. The recycler is left for the
            // challenge comments that the fetch may supply.
            txtSearch.setVisibility(View.GONE);
        }
    }

    /**
     * Two cases: an item with no title goes back, and the item titled "Compartir" starts either
     * the message path or the reshare path. The method ends with the superclass result in every
     * case except the early returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getTitle() == null)
            onBackPressed();
        else if (item.getTitle().toString().compareToIgnoreCase("Compartir") == 0) {
            // A press that arrives while a previous one is still running is refused with false,
            // and nothing is sent twice.
            if (loading) {
                return false;
            }
            loading = true;

            // Only non-blank text overwrites ContentDescription, so blank text keeps its previous
            // value.
            if (contentText.getText().toString().trim().length() > 0) {
                ContentDescription = contentText.getText().toString().trim();
            }
            String comment = txtComment.getText().toString().trim();
            if (Redirect == 42) {
                // An empty recipient selection stops here. Loading is cleared so the user can pick
                // recipients and press again.
                if (shareAdapter.getSelected() != null && shareAdapter.getSelected().size() == 0) {
                    Toast.makeText(miContex,
                            "Debes seleccionar por lo menos un destinatario", Toast.LENGTH_LONG).show();
                    loading = false;
                    return false;
                }
                SendMessage(comment);

            } else {
                SaveContent(comment);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts UserId, ContentId and Top=100 with a bearer header. On Result true it reads only the
     * first entry of arrayContent and fills the screen from it. A Result of false only closes the
     * dialog.
     */
    public void GetPublishByContentId() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(miHelper.loadinMsg);
            progressDialog.show();
        }
        // A new RequestQueue is built on every call; each of the other request methods does the
        // same.
        RequestQueue queue = Volley.newRequestQueue(this);
        Map<String, String> params = new HashMap<>();
        params.put("UserId", String.valueOf(_iduser));
        params.put("ContentId", String.valueOf(ContentID));
        params.put("Top", "100");
        JSONObject jsObjRequest = new JSONObject(params);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, miHelper.getURL() + "ContentAPI/GetPublishByContentId", jsObjRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    progressDialog.dismiss();

                    // On false nothing is shown, and the fields used later (ContentTypeId,
                    // FilePath, UserTo) keep their defaults.
                    if (response.getBoolean("Result")) {
                        items = new ArrayList<>();
                        JSONArray arrayContent = null;
                        JSONObject jsonObject = null;

                        arrayContent = response.getJSONArray("arrayContent");
                        // Only element 0 is used. An empty array throws here, and the catch below
                        // closes the dialog and leaves the views hidden.
                        jsonObject = arrayContent.getJSONObject(0);
                        ContentTypeId = jsonObject.getInt("ContentTypeId");
                        UserTo = jsonObject.getInt("UserId"); //user to
                        FilePath = jsonObject.getString("FilePath");
                        // Example: ContentParentId 0 and ContentId 57 give "57"; ContentParentId
                        // 12 gives "12".
                        if (jsonObject.getBoolean("IsChallenge")) {
                            if (jsonObject.getInt("ContentParentId") == 0) {
                                ContentParent = String.valueOf(jsonObject.getInt("ContentId"));
                            } else {
                                ContentParent = String.valueOf(jsonObject.getInt("ContentParentId"));
                            }
                        }
                        // The author picture arrives as Base64 text. BitmapFactory returns null
                        // when the bytes are not a valid image.
                        byte[] decodedString = Base64.decode(jsonObject.getString("Picture"), Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                        Glide.with(ShareActivity.this)
                                .load(decodedByte)
                                .apply(new RequestOptions()
                                        .placeholder(R.drawable.default_user)
                                        .error(R.drawable.default_user)
                                        .dontAnimate())
                                .into(photoProfile);

                        txtNombre.setText(jsonObject.getString("Name"));
                        // ContentTypeId is read again as a string and parsed. Its value chooses
                        // text, video, event or image, compared against MiHelper's type codes.
                        // Events repeat the choice with Event_Type using the same codes.
                        if (Integer.parseInt(jsonObject.getString("ContentTypeId")) == miHelper.contentText) {
                            contentText.setVisibility(View.VISIBLE);
                        } else if (Integer.parseInt(jsonObject.getString("ContentTypeId")) == miHelper.contentVideo) {
                            videoView.setVisibility(View.VISIBLE);
                            Uri videoUri = Uri.parse(jsonObject.getString("FilePath"));

                            videoView.setVideoURI(videoUri);
                            // Moves playback to 100 ms, and the loading indicator stays visible
                            // until onPrepared hides it.
                            videoView.seekTo(100);
                            findViewById(R.id.loading).setVisibility(View.VISIBLE);
                            // Returning true tells VideoView the error is handled, so it shows no
                            // error dialog of its own. Playback is stopped and started again at
                            // once.
                            videoView.setOnErrorListener(  new MediaPlayer.OnErrorListener() {
                                public boolean onError(MediaPlayer mp, int what, int extra) {
                                    // restart playback after an error
                                    videoView.stopPlayback();
                                    videoView.start();
                                    return true;
                                }
                            });

                            // Playback starts by itself once the media is ready. The play button
                            // appears only if the video is still not playing right after start().
                            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer player) {
                                    seekbar.setVisibility(View.VISIBLE);
                                    videoView.start();
                                    videoView.setVisibility(View.VISIBLE);
                                    if(!videoView.isPlaying()){
                                        play.setVisibility(View.VISIBLE);
                                    }
                                    findViewById(R.id.loading).setVisibility(View.GONE);
                                }
                            });

                        } else if (Integer.parseInt(jsonObject.getString("ContentTypeId")) == miHelper.contentEvent) {

                            // Events use Event_Type rather than ContentTypeId, and the text, video
                            // and image handling mirrors the direct branches.
                            if (jsonObject.getInt("Event_Type") == miHelper.contentText) {
                                contentText.setVisibility(View.VISIBLE);
                            } else if (jsonObject.getInt("Event_Type") == miHelper.contentVideo) {
                                videoView.setVisibility(View.VISIBLE);
                                Uri videoUri = Uri.parse(jsonObject.getString("FilePath"));
                                videoView.setVideoURI(videoUri);
                                videoView.seekTo(100);
                                findViewById(R.id.loading).setVisibility(View.VISIBLE);
                                videoView.setOnErrorListener(  new MediaPlayer.OnErrorListener() {
                                    public boolean onError(MediaPlayer mp, int what, int extra) {
                                        // restart playback after an error
                                        videoView.stopPlayback();
                                        videoView.start();
                                        return true;
                                    }
                                });

                                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer player) {

                                        seekbar.setVisibility(View.VISIBLE);

                                        videoView.start();
                                        videoView.setVisibility(View.VISIBLE);
                                        if(!videoView.isPlaying()){
                                            play.setVisibility(View.VISIBLE);
                                        }
                                        findViewById(R.id.loading).setVisibility(View.GONE);
                                    }
                                });
                                // Only the event video sets a completion listener here. A later
                                // play click replaces it with the one set in onClick.
                                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer player) {
                                        play.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else if (jsonObject.getInt("Event_Type") == miHelper.contentImage) {
                                imageView.setVisibility(View.VISIBLE);
                                imageView.setBackground(null);
                                Glide.with(ShareActivity.this)
                                        .load(jsonObject.getString("FilePath"))
                                        .apply(new RequestOptions()
                                                .placeholder(R.drawable.sin_imagen)
                                                .error(R.drawable.sin_imagen)
                                                .dontAnimate())
                                        .into(imageView);
                            }
                        } else if (Integer.parseInt(jsonObject.getString("ContentTypeId")) == miHelper.contentImage) {
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setBackground(null);
                            Glide.with(ShareActivity.this)
                                    .load(jsonObject.getString("FilePath"))
                                    .apply(new RequestOptions()
                                            .placeholder(R.drawable.sin_imagen)
                                            .error(R.drawable.sin_imagen)
                                            .dontAnimate())
                                    .into(imageView);
                        }
                        // Non-empty strContent shows the text view for any content type, in
                        // addition to the media view chosen above.
                        if(jsonObject.getString("strContent") != null && jsonObject.getString("strContent").length() > 0) {
                            contentText.setVisibility(View.VISIBLE);
                            contentText.setText(jsonObject.getString("strContent"));
                        }
                        // Challenge comments go into the recycler only outside message mode,
                        // because in message mode the recycler already holds ShareAdapter's
                        // recipients.
                        if (jsonObject.getBoolean("IsChallenge")) {
                            if (Redirect != 42) {
                                JSONArray arrayComments = jsonObject.getJSONArray("ListComment");
                                if (arrayComments.length() > 0) {
                                    List<Comment> comments = new ArrayList<>();
                                    for (int i = 0; i < arrayComments.length(); i++) {
                                        JSONObject jsonObjectComment = arrayComments.getJSONObject(i);
                                        // Each comment keeps only its picture, full name and text;
                                        // a missing key throws and ends the whole handler in the
                                        // catch.
                                        comments.add(new Comment(jsonObjectComment.getString("Picture"), jsonObjectComment.getString("FullName"), jsonObjectComment.getString("StrComment")));
                                    }
                                    LinearLayoutManager llm = new LinearLayoutManager(miContex);
                                    recycler.setLayoutManager(llm);
                                    CommentAdapter commentAdapter = new CommentAdapter(comments);
                                    recycler.setAdapter(commentAdapter);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any parse failure lands here. Views filled before the failing key stay as
                    // they are.
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();

                // Only a timeout with no network response gets the retry dialog, whose button runs
                // this fetch again. Other errors just close the spinner.
                if (error.networkResponse == null && error.getClass().equals(TimeoutError.class)) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(miContex);
                    alert.setTitle("Error en la conexión");
                    alert.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GetPublishByContentId();
                        }
                    }).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();

                String token = "";
                try {
                    token = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("Authorization", String.format("bearer %s", token));

                return params;
            };
        };
        // Uses MiHelper's timeout with Volley's default retry count and backoff, so on a timeout
        // this POST can be sent more than once.
        request.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);
    }

    /**
     * Posts UserId, the given ContentId, an empty UserShareId and the type id. SaveContent calls
     * it with the id of the content it has just created. On Result true it may open MainActivity,
     * then shows a toast and notifies through Singleton. On either Result value it finishes this
     * activity.
     */
    public void SharePublish(final String ContentId, final String userContentTypeId) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(miHelper.loadinMsg);
            progressDialog.show();
        }
        RequestQueue queue = Volley.newRequestQueue(this);
        Map<String, String> params = new HashMap<>();
        params.put("UserId", String.valueOf(_iduser));
        params.put("ContentId", ContentId);
        params.put("UserShareId", "");
        params.put("UserContentTypeId", userContentTypeId);
        JSONObject jsObjRequest = new JSONObject(params);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, miHelper.getURL() + "ContentAPI/SharePublish", jsObjRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    progressDialog.dismiss();

                    if (response.getBoolean("Result")) {
                        // The new content id is recorded through prefManager only when the
                        // response carries it.
                        if (response.has("ContentId")) {
                            prefManager.setContentChanged(response.getInt("ContentId"));
                        }
                        // Redirect 1 opens MainActivity with the user id. Redirect 2 also passes
                        // fragment "retos". Any other value opens nothing, and finish() below just
                        // returns to the previous screen.
                        if (Redirect == 1) {
                            // returning to home activity
                            Intent in = new Intent(ShareActivity.this, MainActivity.class);
                            in.putExtra("userId", ShareActivity.this._iduser );
                            startActivity(in);
                        } else if (Redirect == 2) {
                            Intent in = new Intent(ShareActivity.this, MainActivity.class);
                            in.putExtra("fragment", "retos");
                            in.putExtra("userId", ShareActivity.this._iduser );
                            startActivity(in);
                        }
                        Toast.makeText(miContex, "Publicación compartida exitosamente.", Toast.LENGTH_SHORT).show();
                        // ContentId must be numeric here. A NumberFormatException skips finish()
                        // and lands in the catch, which clears loading.
                        Singleton.getInstance().notificar(_iduser, Integer.parseInt(ContentId));
                    } else {
                        Toast.makeText(miContex, "No se pudo compartir la publicación.", Toast.LENGTH_SHORT).show();
                    }
                    // Reached for both Result values, so loading does not need resetting here: the
                    // activity closes.
                    finish();
                } catch (Exception e) {
                    loading = false;
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Clearing loading lets the user press the share item again after a network
                // failure.
                loading = false;
                progressDialog.dismiss();

                if (error.networkResponse == null && error.getClass().equals(TimeoutError.class)) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(miContex);
                    alert.setTitle("Error en la conexión");
                    alert.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                String token = "";
                try {
                    token = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("Authorization", String.format("bearer %s", token));
                return params;
            };
        };
        request.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);
    }

    /**
     * Posts a new content record that takes FilePath, ContentTypeId and ContentDescription from
     * the fetched item, with the typed comment as Content and ContentID as its parent. A
     * successful save starts SharePublish with the new id.
     */
    public void SaveContent(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(miHelper.loadinMsg);
            progressDialog.show();
        }

        RequestQueue queue = Volley.newRequestQueue(this);
        Map<String, String> params = new HashMap<>();
        params.put("UserId", String.valueOf(_iduser));
        params.put("File", FilePath);
        params.put("Content", message);
        params.put("IsActive", "true");
        // The parent is always the shown content's ContentID, and not the challenge value kept in
        // ContentParent.
        params.put("ContentParent", "" + ContentID); //de quien es el comentario
        params.put("ContentTypeId", String.valueOf(ContentTypeId));
        params.put("ContentDescription", ContentDescription);
        JSONObject jsObjRequest = new JSONObject(params);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, miHelper.getURL() + "ContentAPI/SaveContent", jsObjRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    progressDialog.dismiss();

                    if (response.getBoolean("Result")) {
                        // Example: a response ContentId of "314" is saved through prefManager as
                        // 314 and then shared as "314" with the fetched type id.
                        String ContentId = response.getString("ContentId");

                        prefManager.setContentChanged(Integer.parseInt(ContentId));
                        // SharePublish only queues its request, so the notification to the author
                        // on the next line runs before the share response arrives.
                        SharePublish(ContentId, String.valueOf(ContentTypeId));
                        Singleton.getInstance().notificar(UserTo, ContentID);
                    } else {
                        // A refused save only clears loading; the user sees no message and can
                        // press the item again.
                        loading = false;
                    }
                } catch (Exception e) {
                    loading = false;
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                progressDialog.dismiss();

                if (error.networkResponse == null && error.getClass().equals(TimeoutError.class)) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(miContex);
                    alert.setTitle("Error en la conexión");
                    alert.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();

                String token = "";
                try {
                    token = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("Authorization", String.format("bearer %s", token));
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_shared, menu);
        // The inflated menu is kept in the field; the share item's title is matched by text in
        // onOptionsItemSelected.
        this.menu = menu;
        return true;
    }

    /**
     * For each selected recipient id, a Firebase query looks for an existing chat with the current
     * user. Once it has answered, one multi-path update writes the chat summary, the message and
     * the recipient's last-activity time. The activity closes on a fixed timer.
     */
    private void SendMessage(final String texto) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(miHelper.loadinMsg);
            progressDialog.show();
        } else {
            // The dialog may already exist and have been dismissed by the fetch, so it is shown
            // again here.
            progressDialog.show();
        }

        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference chats = database.getReference("chats/");
        // Each selected id is a string and is parsed with Integer.parseInt below, so it must be
        // numeric.
        for (final String id : shareAdapter.getSelected()) {
            // One-element arrays let the anonymous listeners below write values that other
            // listeners for the same recipient then read.
            final String[] id_chat = {""}; //específico para el child nodo de chat

            final String[] oldkey = {""};
            // Chat nodes store each participant's id under the other participant's key. For sender
            // 7 and recipient 15, the node holds "7":15 and "15":7. Ordering by child "7" and
            // matching 15 therefore finds their chat.
            final Query query = chats.orderByChild(_iduser + "").equalTo(Integer.parseInt(id));
            query.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    // With several matching chats, the key reported last wins.
                    oldkey[0] = dataSnapshot.getKey(); //ya existe un chat
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            // Each recipient's write waits for the query's value event, which Firebase delivers
            // after the query's child events, so an existing chat key is already in oldkey.
            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    DatabaseReference ref = database.getReference();

                    String chatKey;
                    // An existing chat key is reused; otherwise push() on "chat/" only generates a
                    // fresh unique key locally, and nothing is written at that path.
                    if(oldkey[0].length() > 0){
                        chatKey = oldkey[0];
                        id_chat[0] = chatKey;
                    }
                    else{
                        chatKey = database.getReference("chat/").push().getKey();
                    }

                    // For a new chat id_chat[0] is still empty, so the path is "messages/". The
                    // pushed key is used only as a unique id inside the chat's own messages node
                    // below.
                    String groupMessageKey = database.getReference("messages/" + id_chat[0]).push().getKey();

                    Timestamp ts = new Timestamp(System.currentTimeMillis());
                    Date date = new Date(ts.getTime());

                    // Times are stored in seconds: 123456789 ms becomes 123456. The message also
                    // carries the sender, the typed text, ContentID and the shown content text.
                    MessageGroup message = new MessageGroup(ts.getTime() / 1000, date.toString(), _iduser, texto, ContentID, contentText.getText().toString());

                    //HashMap for save to firebase two users
                    Map<String, Object> param = new HashMap<>();
                    // Writing both directions keeps the chat findable by the query above,
                    // whichever of the two users sends next.
                    param.put("" + _iduser, Integer.parseInt(id));
                    param.put("" + id, _iduser);
                    param.put("time", ts.getTime() / 1000); //para el último mensaje
                    param.put("ultimo", texto); //último mensaje

                    //Children path
                    Map<String, Object> childUpdates = new HashMap<>();
                    // All three paths go into one updateChildren call, so Firebase applies them
                    // together or not at all.
                    childUpdates.put("/chats/" + chatKey, param);
                    childUpdates.put("/messages/" + chatKey + "/" + groupMessageKey, message.toMap());
                    // Only the recipient's last-activity time is updated, not the sender's.
                    childUpdates.put("/last/" + id + "/time", ts.getTime() / 1000); //última fecha de la conversación

                    ref.updateChildren(childUpdates);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
        // This 2000 ms delay does not wait for the lookups above or for Firebase to confirm the
        // writes before it finishes the activity. A lookup that answers later still writes then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loading = false;
                Toast.makeText(miContex,
                        "Enviado correctamente", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                finish();
            }
        }, 2000);
    }

    /**
     * Only the play control starts anything. A click on pause reaches this method but matches no
     * branch. Each play click installs the completion, touch and seek listeners again and starts a
     * new seek-bar updater.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.play) {
            play.setVisibility(View.GONE);
            videoView.start();

            // The seek bar's maximum is the video duration in ms, so progress values map
            // one-to-one to playback positions.
            seekbar.setMax(videoView.getDuration());

            // Set by the completion listener and read by the touch listener, which shares it
            // through this array.
            final boolean[] mVideoCompleted = {false};
            // This replaces any completion listener set during the fetch. At the end the video
            // moves back to 100 ms and the play button reappears.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    mVideoCompleted[0] = true;
                    videoView.seekTo(100);
                    play.setVisibility(View.VISIBLE);
                }
            });
            // A touch after completion shows the play button at 100 ms. A touch while playing
            // pauses, shows the pause icon for 500 ms, then swaps back to play. Returning true
            // consumes every touch on the video.
            videoView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mVideoCompleted[0]) {
                        play.setVisibility(View.VISIBLE);
                        videoView.seekTo(100);
                    }
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        play.setVisibility(View.GONE);
                        pause.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                play.setVisibility(View.VISIBLE);
                                pause.setVisibility(View.GONE);
                            }
                        }, 500);
                    }
                    return true;
                }
            });
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Is 1 only while the user drags the thumb. This keeps the updater's setProgress
                // calls from making the video seek.
                int toque = 0;

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    toque = 0;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    toque = 1;
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (toque == 1) {
                        videoView.seekTo(progress);
                    }
                }
            });

            // Copies the current position into the seek bar every 10 ms and stops reposting once
            // playback is not running. A later play click posts a new updater.
            final Runnable seekbarUpdater = new Runnable() {
                public void run() {
                    if (seekbar != null) seekbar.setProgress(videoView.getCurrentPosition());
                    if (videoView.isPlaying()) {
                        seekbar.postDelayed(this, 10);
                    }
                }
            };

            seekbar.postDelayed(seekbarUpdater, 10);
        }
    }

    /**
     * Posts one page of the current user's followed users: page index, page size 10, 150x150
     * pictures and an empty search. The new page then replaces the recipient list.
     */
    public void getFollowed(final int page, final Boolean add) {
        // SERVICIO -- WEB
        RequestQueue queue = Volley.newRequestQueue(this);
        Map<String, String> params = new HashMap<>();
        params.put("UserId", String.valueOf(_iduser));
        params.put("Width", "150");
        params.put("Height", "150");
        params.put("PageIndex", String.valueOf(page));
        params.put("PageSize", "10");
        params.put("SearchQuery", "");
        JSONObject jsObjRequest = new JSONObject(params);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, miHelper.getURL() + "UsersAPI/GetUserFollow", jsObjRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("Result")) {
                        JSONArray arrayUser = response.getJSONArray("UserArray");
                        // A fresh list is built from this page alone, so earlier pages are not
                        // kept.
                        users = new ArrayList<Followed>();
                        for (int i = 0; i < arrayUser.length(); i++) {
                            JSONObject jsonObject = arrayUser.getJSONObject(i);
                            users.add(new Followed(jsonObject.getInt("UserId"), jsonObject.getString("Picture"), jsonObject.getString("Email"), jsonObject.getString("Name"), jsonObject.getBoolean("IsFollow"), false));
                        }
                        // With either value of add, the adapter is cleared, filled with this page
                        // and attached again before being told its data changed.
                        if (add == false) {
                            shareAdapter.clear();
                            shareAdapter.addAll(users);
                            recycler.setAdapter(shareAdapter);
                            shareAdapter.notifyDataSetChanged();
                        } else {
                            shareAdapter.clear();
                            shareAdapter.addAll(users);
                            recycler.setAdapter(shareAdapter);
                            shareAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a timeout with no network response, the dialog's retry button requests the
                // same page with the same add flag again.
                progressDialog.dismiss();

                if (error.networkResponse == null && error.getClass().equals(TimeoutError.class)) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(miContex);
                    alert.setTitle("Error en la conexión");
                    alert.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getFollowed(page, add);
                        }
                    }).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                String token = "";
                try {
                    token = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("Authorization", String.format("bearer %s", token));
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }
}
