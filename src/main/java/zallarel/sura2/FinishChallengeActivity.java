/*
 * Shows the result of a challenge. onCreate reads the content id and the count of correct answers
 * from the intent, hides every content panel and starts an asynchronous POST. The response sets
 * the points threshold, the points value and limitDate, and reveals the text, image or video panel
 * that matches the content type. Leaving through the back key, a menu item without a title or the
 * exit button, or choosing share, runs terminar. terminar may save the points, at most once per
 * instance through pointsSaved, and then opens the next screen.
 */
package zallarel.sura2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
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
import com.rollbar.android.Rollbar;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import models.MiHelper;
import models.PrefManager;
import models.Singleton;
import models.publish.Comment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result screen shown after a challenge. It loads the challenge's content and point rules, shows
 * how many points were earned, and records them once, on the first exit or share.
 */
public class FinishChallengeActivity extends AppCompatActivity implements View.OnClickListener {

    Context miContex;
    MiHelper miHelper;
    List<Comment> items;
    FinishChallengeActivity ref;
    TextView txtTitle;
    TextView txtPoints;
    TextView title;
    TextView contentText;
    VideoView videoView;
    Button btnPoints;
    Button btnCorrect;
    PrefManager prefManager;
    RelativeLayout play;
    RelativeLayout pause;
    SeekBar seekbar;

    ImageView imageView;
    RelativeLayout r1, r2, r3;
    /**
     * Created and shown only by the first request; a retry after a timeout reuses it without
     * showing it again, and each callback dismisses it.
     */
    ProgressDialog progressDialog = null;

    Button exitResult;
    Button shareResult;

    /**
     * Taken from the intent and then replaced by the ChallengeId in the server response.
     */
    int ChallengeID;
    /**
     * Read from the "ContentId" extra, sent as ContentId in the request, and passed on to
     * ShareActivity under the key "ContentID".
     */
    int ContentID;
    /**
     * The points shown for the challenge; a Points value of 0 from the server is shown as 3.
     */
    int ChallengePoints = 0;
    // Until the challenge has loaded, no number of right answers reaches it.
    int PointsNeeded = Integer.MAX_VALUE;
    /**
     * Compared against PointsNeeded in two places: for the points label in the response and for
     * saving in terminar.
     */
    int QuestionCorrect = 0;
    String _company;

    String _nombre;
    String _email;
    String _city;
    String _foto;
    /**
     * Taken from the singleton in onCreate before the request is built, so it is what the request
     * sends as UserId.
     */
    int _iduser;
    /**
     * Set by the response when the challenge limit date has passed; while true, terminar saves no
     * points.
     */
    boolean limitDate = false;
    /**
     * Needed because sharing leaves this activity open, so terminar can run again on a later exit.
     */
    boolean pointsSaved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Rollbar is initialised before anything else, so errors from the rest of setup can be
        // reported through it.
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        super.setContentView(R.layout.activity_finish_challenge);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        Bundle extras = getIntent().getExtras();

        miHelper = new MiHelper();
        prefManager = new PrefManager(this);

        // Missing extras read as 0, which would leave ContentID at 0 in the request.
        ChallengeID = extras.getInt("ChallengeID");
        ContentID = extras.getInt("ContentId");
        QuestionCorrect = extras.getInt("questionCorrect");
        Singleton singleton = Singleton.getInstance();
        // When the singleton has no name yet, it is given the application context before any of
        // its values are read below.
        if (singleton.getName() == null || singleton.getName().length() == 0) {
            singleton.setContextDB(this.getApplicationContext());
        }
        _nombre = singleton.getName();
        _foto = singleton.getName();
        _iduser = singleton.getUserID();
        _email = singleton.getName();
        _city = singleton.getName();
        _company = singleton.getName();

        exitResult = (Button) findViewById(R.id.exitResult);
        shareResult = (Button) findViewById(R.id.shareResult);
        btnPoints = (Button) findViewById(R.id.btnPoints);
        btnCorrect = (Button) findViewById(R.id.btnCorrect);
        txtTitle = (TextView) findViewById(R.id.title1);
        txtPoints = (TextView) findViewById(R.id.points1);

        exitResult.setOnClickListener(this);
        shareResult.setOnClickListener(this);
        r1 = (RelativeLayout) findViewById(R.id.r1);
        r2 = (RelativeLayout) findViewById(R.id.r2);
        r3 = (RelativeLayout) findViewById(R.id.r3);

        // The three content panels stay hidden until the response picks one; if Result is false or
        // parsing fails, none is shown.
        r1.setVisibility(View.GONE);
        r2.setVisibility(View.GONE);
        r3.setVisibility(View.GONE);
        title =  (TextView) findViewById(R.id.title);

        contentText = (TextView) findViewById(R.id.contentText);
        imageView = (ImageView)findViewById(R.id.imageView);
        videoView = (VideoView)findViewById(R.id.videoView);
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        contentText.setVisibility(View.GONE);
        play = (RelativeLayout)findViewById(R.id.play);
        pause = (RelativeLayout) findViewById(R.id.pause);
        seekbar = (SeekBar)findViewById(R.id.seekBarVideo);
        // Play button and seek bar appear only once a video is prepared.
        play.setVisibility(View.GONE);
        seekbar.setVisibility(View.GONE);
        miContex = this;
        ref = this;
        play.setOnClickListener(this);
        pause.setOnClickListener(this);

        // The request is asynchronous, so PointsNeeded is still Integer.MAX_VALUE right after this
        // call, and an exit before the response saves nothing.
        GetChallengerByContentId();
        // Appends the count to the label's existing text; with 4 correct answers, " 4" is added to
        // whatever the layout text says.
        btnCorrect.setText(btnCorrect.getText() + " " + QuestionCorrect);
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any menu item whose title is null triggers a plain exit, and then the default handling
        // still runs.
        if(item.getTitle() == null){
            terminar(false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes this activity first; terminar then still saves points
        // and starts MainActivity.
        super.onBackPressed();
        terminar(false);
    }

    /**
     * Records the challenge points, once, when the threshold is met and limitDate is false, then
     * either opens ShareActivity or returns to the challenges list.
     */
    public void terminar(boolean share){

        // Example: with MinimumQueryResponse 3 and 4 correct answers, 4 >= 3 and the points are
        // saved; with 2 correct answers nothing is saved, but navigation still happens.
        if(QuestionCorrect >= PointsNeeded){
            Singleton singleton = Singleton.getInstance();
            // The singleton needs a context before SaveUserPoints is called.
            if(singleton.getContext() == null){
                singleton.setContext(this.getApplicationContext());
            }
            int _iduser = singleton.getUserID();
            String _userName = singleton.getName();
            if(!this.limitDate && !pointsSaved) {
                singleton.SaveUserPoints(MiHelper.NotificationContentPointsChellenge, _iduser, _iduser, _userName, 0);
                // The flag is set right after the call, so a second exit or share on this instance
                // never calls SaveUserPoints again.
                pointsSaved = true;
            }
        }
        if(share){
            // This activity is not finished on this path, so backing out of ShareActivity returns
            // here.
            Intent intent = new Intent(this, ShareActivity.class);
            intent.putExtra("ContentID", ContentID);
            intent.putExtra("Redirect", 2);
            startActivity(intent);
        }else{
            // The "retos" extra tells MainActivity which fragment to show; this activity is then
            // finished.
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("fragment", "retos");
            startActivity(intent);
            FinishChallengeActivity.this.finish();
        }

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.exitResult){
            terminar(false);
        }else if(v.getId() == R.id.shareResult){
            terminar(true);
        }else if(v.getId() == R.id.play){
            // Hidden before start; the prepared listener shows it again only if playback did not
            // begin.
            play.setVisibility(View.GONE);
            videoView.start();

            // Called from onPrepared, where the duration in milliseconds is known, so the seek bar
            // range matches the video.
            seekbar.setMax(videoView.getDuration());
            // A one-element array, so the anonymous listeners below can change the flag from
            // inside their callbacks.
            final boolean[] mVideoCompleted = {false};
            // Replaces the restart-on-error listener set during loading; from now on, errors are
            // swallowed without restarting.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    return true;
                }
            });

            // Replaces the completion listener set during loading; it marks completion, moves back
            // to 100 ms and shows the play button again.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mVideoCompleted[0] = true;
                    videoView.seekTo(100);
                    play.setVisibility(android.view.View.VISIBLE);
                }
            });

            // Returning true consumes every touch on the video. A touch while playing pauses it,
            // shows the pause icon for 500 ms and then swaps it back to the play icon.
            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // mVideoCompleted is never reset, so after one completion every touch also
                    // seeks back to 100 ms.
                    if (mVideoCompleted[0]) {
                        play.setVisibility(android.view.View.VISIBLE);
                        videoView.seekTo(100);
                    }
                    if(videoView.isPlaying()) {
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

            // toque is 1 only while the user drags, so progress set by the updater below does not
            // seek the video, and only user drags do.
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int toque = 0;
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(toque == 1){
                        videoView.seekTo(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    toque = 1;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    toque = 0;

                }
            });

            // Polls the playback position every 10 ms and stops rescheduling once the video is not
            // playing. Only another play click starts it again.
            Runnable updateSeekBar = new Runnable() {
                @Override
                public void run() {
                    if(seekbar != null) {
                        seekbar.setProgress(videoView.getCurrentPosition());
                    }
                    if (videoView.isPlaying()) {
                        // After a touch pauses the video, this loop ends and the bar freezes at
                        // the paused position.
                        seekbar.postDelayed(this, 10);
                    }
                }
            };

            seekbar.postDelayed(updateSeekBar, 10);
        }
        }

    public void GetChallengerByContentId(){
        // The null check keeps a single dialog across retries.
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(miHelper.loadinMsg);
            progressDialog.show();
        }
        // Each call builds a new request queue.
        RequestQueue queue = Volley.newRequestQueue(this);

        Map<String, String> params = new HashMap<String, String>();
        params.put("UserId", String.valueOf(_iduser));
        params.put("ContentId",  String.valueOf(ContentID));
        JSONObject jsonBody = new JSONObject(params);

        // POSTs UserId and ContentId as a JSON body to the server base URL from MiHelper.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, miHelper.getURL() + "ChallengeAPI/GetChallengerByContentId", jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            progressDialog.dismiss();
                            // A false Result leaves every panel hidden and the points at their
                            // initial values.
                            Boolean r = response.getBoolean("Result");
                            if (r) {
                                items = new ArrayList<>();

                                JSONArray challenges = response.getJSONArray("ArrayChallenger");
                                // Only the first challenge in the array is used; an empty array
                                // throws and lands in the catch below.
                                JSONObject challenge = challenges.getJSONObject(0);

                                // The threshold arrives as a string and is parsed; a non-numeric
                                // value throws, which leaves PointsNeeded at Integer.MAX_VALUE.
                                PointsNeeded = Integer.parseInt(challenge.getString("MinimumQueryResponse"));
                                ChallengePoints = challenge.getInt("Points");
                                // Example: Points 5 stays 5, while Points 0 becomes 3 and is shown
                                // as "3 Pts.".
                                ChallengePoints = ChallengePoints != 0 ? challenge.getInt("Points") : 3; // default
                                txtTitle.setText(challenge.getString("ChallegeTitle"));
                                txtPoints.setText(ChallengePoints + " Pts.");
                                title.setText(challenge.getString("ChallegeTitle"));
                                ChallengeID = challenge.getInt("ChallengeId");
                                String ChallengeLimitDate = challenge.getString("ChallengeLimitDate");
                                // The limit date is read in this day/month/year, 12-hour format
                                // with an AM/PM marker, using the US locale for that marker.
                                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.US);
                                Date limit = null;
                                try {
                                    limit = format.parse(ChallengeLimitDate);
                                }catch (ParseException e) {
                                    e.printStackTrace();

                                }
                                // Now is today's date with the hour set to 23 and the current
                                // minutes and seconds kept. A limit at any earlier time, including
                                // one earlier today, counts as passed.
                                Calendar now = Calendar.getInstance();
                                now.set(Calendar.HOUR_OF_DAY, 23);
                                // A date that can't be read sets no limit.
                                limitDate = limit != null && limit.before(now.getTime());

                                // The same comparison as in terminar, so the label shows points
                                // only when terminar would save them.
                                if(QuestionCorrect >= PointsNeeded){
                                    btnPoints.setText("Puntos ganados : " + ChallengePoints + " Pts.");
                                }else{
                                    btnPoints.setText("Puntos ganados : 0 Pts.");
                                }
                                // ContentTypeId arrives as a string; a value that matches none of
                                // the three MiHelper constants shows no content.
                                if(Integer.parseInt(challenge.getString("ContentTypeId")) == miHelper.contentText){
                                    r1.setVisibility(View.VISIBLE);
                                    contentText.setVisibility(View.VISIBLE);
                                    contentText.setText(challenge.getString("StrContent"));
                                }else if(Integer.parseInt(challenge.getString("ContentTypeId")) == miHelper.contentVideo){
                                    r3.setVisibility(View.VISIBLE);
                                    videoView.setVisibility(View.VISIBLE);

                                    // FilePath is used directly as the video URI.
                                    Uri v = Uri.parse(challenge.getString("FilePath"));
                                    videoView.setVideoURI(v);
                                    // The loading indicator stays visible until onPrepared hides
                                    // it.
                                    findViewById(R.id.loading).setVisibility(View.VISIBLE);
                                    // On a playback error before the video is prepared, playback
                                    // is restarted; the play handler then replaces this listener.
                                    // Returning true suppresses VideoView's default error dialog.
                                    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                        @Override
                                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                                            videoView.stopPlayback();
                                            videoView.start();
                                            return true;
                                        }
                                    });
                                    // The seek bar is shown only once the video is ready.
                                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer mp) {
                                            seekbar.setVisibility(View.VISIBLE);
                                            // Playback starts automatically, through the play
                                            // button's handler, which also sets up the seek bar and
                                            // touch to pause. The play button appears only if start
                                            // did not take effect.
                                            onClick(play);
                                            videoView.setVisibility(View.VISIBLE);
                                            if(!videoView.isPlaying()) {
                                                play.setVisibility(View.VISIBLE);
                                            }
                                            findViewById(R.id.loading).setVisibility(View.GONE);
                                        }
                                    });

                                    // Only in effect until onClick(play) installs its own
                                    // completion listener.
                                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            play.setVisibility(android.view.View.VISIBLE);
                                        }
                                    });
                                }else if(Integer.parseInt(challenge.getString("ContentTypeId")) == miHelper.contentImage){
                                    imageView.setVisibility(View.VISIBLE);
                                    r2.setVisibility(View.VISIBLE);
                                    // Glide loads the image from FilePath into the view, showing
                                    // sin_imagen both while loading and if loading fails.
                                    Glide.with(FinishChallengeActivity.this).load(challenge.getString("FilePath"))
                                            .apply(new RequestOptions().placeholder(R.drawable.sin_imagen).error(R.drawable.sin_imagen))
                                            .into(imageView);
                                }
                            }
                        } catch (Exception e) {
                            // Any exception, such as a missing JSON key or a bad number, dismisses
                            // the dialog. The screen keeps whatever was set before the failure.
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Only a timeout with no network response gets a message and a retry button; every
                // other error just dismisses the dialog.
                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        // Show timeout error message
                        AlertDialog.Builder builder = new AlertDialog.Builder(miContex);
                        builder.setTitle("Error en la conexión");
                        builder.setMessage("Vuelva a intentarlo.")
                                .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Retrying sends the same request again; the existing
                                        // dialog is not shown again.
                                        GetChallengerByContentId();
                                    }
                                }).show();
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                String authorization = "";
                try {
                // The stored credentials are Base64-decoded and read as UTF-8. The resulting text
                // is sent after "bearer " in the Authorization header.
                authorization = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
                params.put("Authorization", String.format("bearer %s", authorization));
                return params;
            }

            };
        // Uses the MiHelper timeout, one retry and a backoff multiplier of 1.
        request.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, 1, 1f));
        queue.add(request);
    }
}
