/*
 * Starts by fetching the publication for the "ContentID" extra through the Retrofit client. It
 * decodes the author picture and lists the comments in the RecyclerView; an error status or a
 * false result offers a retry. Sending wraps the trimmed text in a comment-type Content for the
 * same id. The sending flag blocks a second send while a request is open. Both requests share one
 * lazily built ProgressDialog. Tapping play wires the video controls: a completion listener, a
 * touch-to-pause overlay, a draggable seek bar and a 10 ms progress loop.
 */
package zallarel.sura2;

import adapters.CommentAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.rollbar.android.Rollbar;

import java.util.List;

import models.MiHelper;
import models.PrefManager;
import models.Singleton;
import models.content.Content;
import models.content.ResultsContent;
import models.publish.Comment;
import models.publish.Publish;
import models.publish.PublishRequest;
import models.publish.PublishResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import services.client.ClientInstance;

/**
 * Shows a publication's comments and lets the user post one comment on ContentID. Once the server
 * has saved it, it notifies UserTo and closes.
 */
public class CommentActivity extends AppCompatActivity implements View.OnClickListener {

    ProgressDialog progressDialog = null;
    ImageView imageView, btnSend,photoProfile;
    /**
     * _iduser is the signed-in user's id from the singleton. It is sent with both requests.
     */
    int _iduser,ContentID, Redirect;
    TextView txtNombre, txtComment, contentText,descriptionText;
    MiHelper miHelper;
    int ChallegeTypeID;
    PrefManager prefManager;
    Context miContex;
    RecyclerView recycler;
    int ChallengeID;

    VideoView videoView;
    RelativeLayout play,pause;
    SeekBar seekbar;
    CommentActivity ref;
    LinearLayout linearComment;
    /**
     * Taken from the "UserTo" extra, defaulting to 0. It is passed to notificar after a successful
     * save.
     */
    int UserTo = 0;
    int ContentIDOther = 0;
    /**
     * Set before saving and reset only when the save fails, so each screen instance sends at most
     * one comment. Later taps are ignored while it is set.
     */
    boolean sending = false;


    List<Comment> items;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        setContentView(R.layout.activity_comment);

        photoProfile = (ImageView)findViewById(R.id.photoProfile);
        txtNombre = (TextView)findViewById(R.id.txtNombre);
        txtNombre.setText("");

        contentText = (TextView)findViewById(R.id.contentText);
        imageView = (ImageView) findViewById(R.id.imageView);

        videoView = (VideoView) findViewById(R.id.videoView);
        linearComment = (LinearLayout)findViewById(R.id.linearComment);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        btnSend = (ImageView)findViewById(R.id.send);

        descriptionText = (TextView)findViewById(R.id.descriptionText);

        // The media and text views start hidden. Only the play overlay's listener below touches
        // the video.
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        contentText.setVisibility(View.GONE);

        play = (RelativeLayout)findViewById(R.id.play);
        pause = (RelativeLayout)findViewById(R.id.pause);
        seekbar = (SeekBar) findViewById(R.id.seekBarVideo);

        play.setVisibility(View.GONE);
        seekbar.setVisibility(View.GONE);

        miContex = CommentActivity.this;
        ref = this;

        miHelper = new MiHelper();
        prefManager = new PrefManager(this);

        btnSend.setOnClickListener(this);
        play.setOnClickListener(this);
        pause.setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // Para poner Flecha back en Toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(null);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        Bundle extras = getIntent().getExtras();

        // Bundle.getInt gives 0 for a missing key, so a missing "ContentID" requests content 0.
        ContentID = extras.getInt("ContentID");
        Redirect = extras.getInt("Redirect");
        UserTo = extras.getInt("UserTo",0);

        Singleton rs = Singleton.getInstance();
        if(rs.getName() == null || rs.getName().length() ==0){
            rs.setContextDB(getApplicationContext());
        }

        _iduser = rs.getUserID();

        txtComment = (TextView)findViewById(R.id.txtComment);

        txtComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the active send icon only when the text has non-blank content.
                if (s.toString().trim().length() > 0)
                    btnSend.setBackgroundResource(R.drawable.send);
                else
                    btnSend.setBackgroundResource(R.drawable.send_gray);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });




        // Loads the publication as soon as the screen opens.
        GetPublishByContentId();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getTitle() == null) { // Home - Otherwise the navigation item get a null title.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.send){
            String msg = txtComment.getText().toString().trim();
            // Blank text, or a send still in progress, is ignored without any message.
            if (msg.length() > 0 && !sending) {

                // The limit is checked on the trimmed text. diff counts the untrimmed text, so 520
                // characters against a limit of 500 asks the user to delete 20.
                if (msg.length() > miHelper.limitText) {
                    int diff = txtComment.getText().toString().length() - miHelper.limitText;
                    txtComment.setError("El límite son 500 caracteres, debes borrar " + diff);
                    return;
                }
                sending = true;
                SaveContent(ContentID, msg);
            }
        }
        else if (view.getId() == R.id.play )
        {
            // The seek bar maximum is the video duration in milliseconds, which matches the
            // getCurrentPosition values fed to it below.
            play.setVisibility(View.GONE);
            videoView.start();

            seekbar.setMax(videoView.getDuration());

            // A one-element array lets the anonymous listeners change a flag that must stay
            // effectively final.
            final boolean[] mVideoCompleted = {false};

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mVideoCompleted[0] = true; // Para saber final de Video
                    // At the end the video rewinds to 100 ms and shows the play overlay again,
                    // ready for replay.
                    videoView.seekTo(100);
                    play.setVisibility(View.VISIBLE);
                }
            });

            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (mVideoCompleted[0]) { // Fin de Video
                        play.setVisibility(View.VISIBLE);
                        videoView.seekTo(100);
                    }

                    // A tap on a playing video pauses it and shows the pause overlay for 500 ms,
                    // after which the play overlay replaces it. Returning true consumes every
                    // touch.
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

            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {
                // toque is 1 only while the user drags. Progress set by the update loop therefore
                // never seeks the video back.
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
                    if (toque == 1){
                        videoView.seekTo(progress);
                    }
                }
            });

            // Copies the playback position into the seek bar and reschedules itself every 10 ms.
            // It stops once the video is no longer playing.
            Runnable ejecucionlocal = new Runnable() {
                public void run() {
                    if (seekbar != null) {
                        seekbar.setProgress(videoView.getCurrentPosition());
                    }

                    if (videoView.isPlaying()) {

                        //seek update
                        seekbar.postDelayed(this, 10);
                    }
                }
            };
            seekbar.postDelayed(ejecucionlocal, 10);
        }
    }

    public void SaveContent(int ContentID, String comment){

        // The dialog is built and shown only while the field is null.
        if(this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setMessage(miHelper.loadinMsg);
            this.progressDialog.show();
        }

        // Builds the payload from the author id, the text, MiHelper's comment content type and the
        // id of the content being commented on.
        Content content = new Content(_iduser, comment,miHelper.contentComment,ContentID);

        // Retrofit runs the call in the background and delivers both callbacks on the main thread,
        // so they can touch views directly.
        ClientInstance.get(this).saveContent(content).enqueue(new Callback<ResultsContent>() {
            @Override
            public void onResponse(Call<ResultsContent> call, Response<ResultsContent> response) {

                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // An error status has no body, and a false Result saved nothing: both go to onFailure.
                if (response.body() == null || !response.body().results) {
                    onFailure(call, new Exception(getString(R.string.null_response)));
                    return;
                }

                // Uses the ContentID field, which SaveContent receives from onClick. finish()
                // closes the screen only after this success path.
                Singleton.getInstance().notificar(UserTo,CommentActivity.this.ContentID);
                finish();
            }

            @Override
            public void onFailure(Call<ResultsContent> call, Throwable e) {
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The comment was not saved: the screen stays open and the user can send it again.
                sending = false;
                // The dialog only offers "Cerrar". The text stays in the field for another try.
                AlertDialog.Builder builder = new AlertDialog.Builder(miContex);
                builder.setTitle("Error en la conexión");
                builder.setMessage("Vuelva a intentarlo.").setNegativeButton("Cerrar", null).show();
            }
        });
    }

    public void GetPublishByContentId(){

        if(this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setMessage(miHelper.loadinMsg);
            this.progressDialog.show();
        }

        // Sends the viewer's id together with the content id.
        ClientInstance.get(this).getPublish(new PublishRequest(_iduser,ContentID)).enqueue(new Callback<PublishResponse>() {
            @Override
            public void onResponse(Call<PublishResponse> call, Response<PublishResponse> response) {
                // Retrofit calls onResponse for error statuses too. Their body is null, so they
                // are routed to onFailure and its retry dialog, as is a false Result, which lists
                // no publication (one removed meanwhile).
                progressDialog.dismiss();

                PublishResponse body = response.body();
                if (body == null || !body.results) {
                    onFailure(call, new Exception(getString(R.string.null_response)));
                    return;
                }

                // Only the first publication in the list is used.
                Publish publish = body.publishs.get(0);

                // publish.picture holds the author's photo as Base64, decoded here into a bitmap.
                byte[] decodedString = Base64.decode(publish.picture,Base64.DEFAULT);
                // BitmapFactory returns null when the bytes are not a valid image. The view then
                // shows nothing.
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                photoProfile.setImageBitmap(decodedByte);

                // A new layout manager and adapter are installed on every successful load,
                // including loads started from the retry button.
                LinearLayoutManager manager = new LinearLayoutManager(miContex);
                recycler.setLayoutManager(manager);

                CommentAdapter adapter = new CommentAdapter(publish.comments);

                recycler.setAdapter(adapter);

            }

            @Override
            public void onFailure(Call<PublishResponse> call, Throwable e) {
                // The retry button repeats the whole load through GetPublishByContentId.
                progressDialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(miContex);
                builder.setTitle("Error en la conexión");
                builder.setMessage("Vuelva a intentarlo.")
                        .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                GetPublishByContentId();
                            }
                        }).show();
            }
        });

    }
}
