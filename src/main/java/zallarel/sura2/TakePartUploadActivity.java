/*
 * Lets the user submit an image or video for a challenge. It reads the challenge IDs and the media
 * type from the intent extras and shows a preview of the file held by Singleton. The finish button
 * uploads that file as multipart through Retrofit, then posts the returned path to a save endpoint
 * with Volley. On success it opens FinishChallengeVideoImageActivity and closes itself. The
 * loading flag, shared by onClick, upload and every callback, blocks repeat submits. btnCargar
 * opens MediaChallengeActivity, and on return onResume reads the chosen file from Singleton when
 * the "hasFile" preference is set, then clears that preference.
 */
package zallarel.sura2;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import models.MiHelper;
import models.PrefManager;
import models.Singleton;
import models.base.ResultResponse;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import services.client.ClientInstance;
import services.client.RestService;

/**
 * One onClick handles taps on btnCargar, finishChallege and the play and pause overlays.
 */
public class TakePartUploadActivity extends AppCompatActivity implements View.OnClickListener {
    TextView txt_point, txt_title;
    Button btnCargar, finishChallege;
    ProgressDialog progressDialog = null;
    RelativeLayout layoutImage, layoutVideo, play, pause;
    ImageView imgPreview;
    SeekBar seekbar;
    VideoView videoView;
    /**
     * _type 1 selects the image preview; any other value, including the default 0, selects the
     * video preview.
     */
    int _type, _iduser;
    String _nombre, _foto;
    MiHelper miHelper;
    /**
     * Taken from Singleton in onCreate or onResume; while it is null, tapping finish only shows a
     * toast.
     */
    File file = null;
    private RestService service;
    PrefManager prefManager;

    private ProgressBar progressBar;
    TextView txtPercentage;
    long totalSize = 0;
    /**
     * True from the start of a submit until the upload fails, the upload body is null, or the save
     * request answers.
     */
    boolean loading = false;

    /**
     * Read from the extras, forwarded to MediaChallengeActivity and to the finish screen, and
     * ChallengeID also goes into the save request body.
     */
    int ChallengeID, ContentID, ChallengeTypeID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Rollbar.init(this);

        setContentView(R.layout.activity_take_part_upload);

        service = ClientInstance.get(this);

        txt_point = (TextView) this.findViewById(R.id.txt_point);
        txt_title = (TextView) this.findViewById(R.id.txt_title);
        imgPreview = (ImageView) this.findViewById(R.id.imgPreview);
        videoView = (VideoView) this.findViewById(R.id.videoPreview);

        layoutImage = (RelativeLayout) this.findViewById(R.id.layoutImage);
        layoutVideo = (RelativeLayout) this.findViewById(R.id.layoutVideo);
        // Both preview layouts stay hidden until the type check at the end of onCreate shows the
        // matching one.
        layoutImage.setVisibility(View.GONE);
        layoutVideo.setVisibility(View.GONE);

        btnCargar = (Button) this.findViewById(R.id.btnCargar);
        btnCargar.setOnClickListener(this);
        finishChallege = (Button) this.findViewById(R.id.finishChallege);
        finishChallege.setOnClickListener(this);
        play = (RelativeLayout) this.findViewById(R.id.play);
        pause = (RelativeLayout) this.findViewById(R.id.pause);
        seekbar = (SeekBar) this.findViewById(R.id.seekBarVideo);
        // The play overlay and seek bar appear only once the video is prepared.
        play.setVisibility(View.GONE);
        seekbar.setVisibility(View.GONE);

        play.setOnClickListener(this);
        pause.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        txtPercentage = (TextView) this.findViewById(R.id.txtPercentage);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // The title is cleared and a custom back arrow is set; onOptionsItemSelected treats the
        // untitled item as that arrow.
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        // onCreate expects extras to be present; Bundle.getInt returns 0 for any missing ID or
        // type key.
        Bundle extras = getIntent().getExtras();

        miHelper = new MiHelper();
        prefManager = new PrefManager(this);

        _type = extras.getInt("type");
        ChallengeID = extras.getInt("ChallengeID");
        ContentID = extras.getInt("ContentID");
        ChallengeTypeID = extras.getInt("ChallengeTypeID");
        txt_point.setText(extras.getString("txtPoints"));
        txt_title.setText(extras.getString("txtTitle"));

        Singleton s = Singleton.getInstance();
        // When no user name is cached, the singleton is given the application context before the
        // name, ID and photo are read.
        if (s.getName() == null || s.getName().length() == 0) {
            s.setContextDB(getApplicationContext());
        }
        _nombre = s.getName();
        _iduser = s.getUserID();
        _foto = s.getPhoto();

        // Only the presence of the key is checked, not its value; the finish button is enabled
        // only if Singleton also holds a file.
        if (extras.containsKey("hasFile")) {
            if (Singleton.getInstance().getFile() != null) {
                file = Singleton.getInstance().getFile();
                finishChallege.setEnabled(true);
                finishChallege.setBackgroundResource(R.drawable.double_blue);
            }
            if (_type == 1) {
                imgPreview.setImageBitmap(Singleton.getInstance().getBitmap());
                imgPreview.setVisibility(View.VISIBLE);
            } else {
                videoView.setVisibility(View.VISIBLE);
                videoView.setVideoPath(Singleton.getInstance().getVideoPath());
                // Moves to 100 ms, the same position the completion and touch handlers return to.
                videoView.seekTo(100);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        seekbar.setVisibility(View.VISIBLE);
                        play.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        // Runs whether or not a file was passed, so the layout matching the type always shows.
        if (_type == 1) {
            imgPreview.setVisibility(View.VISIBLE);
            layoutImage.setVisibility(View.VISIBLE);
        } else {
            videoView.setVisibility(View.VISIBLE);
            layoutVideo.setVisibility(View.VISIBLE);
        }


    }

    public void onClick(View v) {
        // Reset on every tap, including play and pause.
        progressBar.setProgress(0);

        if (v.getId() == R.id.btnCargar) {
            goToMediaChallenge(ChallengeID, ContentID, _type);
        } else if (v.getId() == R.id.finishChallege) {
            // Ignores taps while an upload or save is in progress; loading is cleared in every
            // callback that ends the submit.
            if (loading) return;
            if (file == null) {
                Toast.makeText(this, "No seleccionaste ningún archivo", Toast.LENGTH_SHORT).show();
                return;
            }
            loading = true;
            progressBar.setProgress(0);
            // The dialog is built and shown only when none exists yet; the upload and save
            // callbacks dismiss this same instance.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(miHelper.loadinMsg);
                progressDialog.show();
            }
            // Exceptions thrown while building or enqueuing the upload are printed here.
            try {
                upload();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (v.getId() == R.id.play) {
            play.setVisibility(View.GONE);
            videoView.start();
            // The max is the duration in ms, so it uses the same units as getCurrentPosition in
            // the updater below.
            seekbar.setMax(videoView.getDuration());

            // A one-element array lets the anonymous listeners write the flag, since captured
            // locals must be effectively final.
            final boolean[] mVideoCompleted = {false};
            // This listener, and the touch and seek bar listeners below, are registered again on
            // each tap of play.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mVideoCompleted[0] = true;
                    videoView.seekTo(100);
                    play.setVisibility(View.VISIBLE);
                }
            });

            // A touch on a playing video pauses it and shows the pause overlay for 500 ms before
            // switching back to play; returning true consumes every touch.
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
                // toque is 1 only while the user drags, so setProgress calls from the updater
                // never seek the video back.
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
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    if (toque == 1)
                        videoView.seekTo(i);
                }
            });

            // Keeps the seek bar in step with playback while the video plays
            Runnable updateSeekBar = new Runnable() {
                // Posts itself again every 10 ms while playing; after a pause or completion the
                // loop stops until the next play tap starts a new one.
                public void run() {
                    if (seekbar != null)
                        seekbar.setProgress(videoView.getCurrentPosition());
                    if (videoView.isPlaying())
                        seekbar.postDelayed(this, 10);
                }
            };

            seekbar.postDelayed(updateSeekBar, 10);
        }


    }

    /**
     * Sends file as the single multipart part and, when the server returns a body, passes its
     * message on to SaveChallengeUploadFileByUser.
     */
    private void upload() throws Exception {
        progressBar.setProgress(0);
        loading = true;
        progressBar.setVisibility(View.VISIBLE);

        Map<String, RequestBody> map = new HashMap<>();
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);

        // Part name carries the file name for the multipart Content-Disposition header
        map.put(String.format("file\"; filename=\"%s\"", file.getName()), requestFile);

        // Retrofit on Android delivers these callbacks on the main thread, so they can change
        // views directly.
        Call<ResultResponse> call = service.uploadChallenge(map);
        call.enqueue(new retrofit2.Callback<ResultResponse>() {
            @Override
            public void onResponse(@NonNull Call<ResultResponse> call, @NonNull retrofit2.Response<ResultResponse> response) {
                progressDialog.dismiss();
                progressBar.setVisibility(View.GONE);
                // body() is null for non-success responses; then no save request is made and the
                // user stays here with loading cleared. Otherwise loading stays set until the save
                // replies.
                ResultResponse result = response.body();
                if (result != null) {
                    // The message from the upload response becomes FilePath in the save request.
                    SaveChallengeUploadFileByUser(result.message);
                } else {
                    loading = false;
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultResponse> call, @NonNull Throwable t) {
                // Clearing loading lets the user tap finish again.
                loading = false;
                progressDialog.dismiss();
                progressBar.setVisibility(View.GONE);
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An item with no title is taken as the toolbar back arrow and closes the activity.
        if (item.getTitle() == null) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Leaves this activity on the back stack, so onResume runs again when the user returns.
     */
    public void goToMediaChallenge(int ChallengeID, int ContentID, int type) {
        Intent i = new Intent(this, MediaChallengeActivity.class);
        i.putExtra("ChallengeID", ChallengeID);
        i.putExtra("ContentID", ContentID);
        i.putExtra("type", type);
        startActivity(i);
    }

    /**
     * Records the uploaded path for this challenge and user. On success it clears loading and
     * moves to the finish screen; on error it clears loading and, for timeouts only, shows a
     * dialog.
     */
    public void SaveChallengeUploadFileByUser(final String filePath) {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(miHelper.loadinMsg);
                progressDialog.show();
            }
        } catch (Exception e) {

        }

        // A new request queue is created on each call.
        RequestQueue queue = Volley.newRequestQueue(this);
        Map<String, String> values = new HashMap<String, String>();
        // Both IDs are sent as strings, and FileDescription is always empty.
        values.put("ChallengeId", "" + ChallengeID);
        values.put("UserId", String.valueOf(_iduser));
        values.put("FileDescription", "");
        values.put("FilePath", filePath);

        JSONObject jsonBody = new JSONObject(values);

        // The endpoint path is appended to the base URL from miHelper.getURL().
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, miHelper.getURL() + "ChallengeAPI/SaveChallengeUploadFileByUser", jsonBody
                , new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    progressDialog.dismiss();
                    loading = false;
                    // finish() after startActivity removes this screen, so back from the finish
                    // screen does not return here.
                    Intent i = new Intent(TakePartUploadActivity.this, FinishChallengeVideoImageActivity.class);
                    i.putExtra("ContentID", ContentID);
                    i.putExtra("ChallengeID", ChallengeID);
                    i.putExtra("ChallengeTypeID", ChallengeTypeID);
                    i.putExtra("type", _type);

                    startActivity(i);
                    finish();
                } catch (Exception ex) {
                    progressDialog.dismiss();
                    ex.printStackTrace();
                }
            }

        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                loading = false;
                // Only a timeout with no network response shows a dialog; any other error just
                // dismisses the progress dialog and clears loading. The dialog's button does
                // nothing beyond closing it.
                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TakePartUploadActivity.this);
                        builder.setTitle("Error en la conexión");
                        builder.setMessage("Vuelva a intentarlo.")
                                .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }).show();
                    }
                }
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                String Credentials = "";
                try {
                    Credentials = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                headers.put("Authorization", String.format("bearer %s", Credentials));
                return headers;
            }
        };

        // One retry is allowed; with a backoff multiplier of 1.0, Volley doubles the timeout for
        // it, so T ms becomes 2T.
        request.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, 1, 1.0f));
        queue.add(request);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (prefManager == null)
            prefManager = new PrefManager(this);
        if (prefManager.getValue("hasFile", false)) {

            // Prefers the file in Singleton; otherwise it builds a File from the video path,
            // skipping a null or empty path.
            if (Singleton.getInstance().getFile() != null) {
                file = Singleton.getInstance().getFile();
                finishChallege.setEnabled(true);
                finishChallege.setBackgroundResource(R.drawable.double_blue);
            } else if (Singleton.getInstance().getVideoPath() != null && Singleton.getInstance().getVideoPath().length() > 0) {
                file = new File(Singleton.getInstance().getVideoPath());
                finishChallege.setEnabled(true);
                finishChallege.setBackgroundResource(R.drawable.double_blue);
            }

            // The type comes from preferences and overrides the extra; with the default 0, the
            // video branch runs.
            _type = prefManager.getValue("type", 0);
            if (_type == 1) {
                imgPreview.setImageBitmap(Singleton.getInstance().getBitmap());
                imgPreview.setVisibility(View.VISIBLE);
            } else {
                videoView.setVisibility(View.VISIBLE);
                videoView.setVideoPath(Singleton.getInstance().getVideoPath());

                videoView.seekTo(100);

                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        seekbar.setVisibility(View.VISIBLE);
                        play.setVisibility(View.VISIBLE);
                    }
                });
            }

            if (_type == 1) {
                imgPreview.setVisibility(View.VISIBLE);
                layoutImage.setVisibility(View.VISIBLE);
            } else {
                videoView.setVisibility(View.VISIBLE);
                layoutVideo.setVisibility(View.VISIBLE);
            }

            // Resetting both preferences stops a later resume from loading the preview again.
            prefManager.setValue("hasFile", false);
            prefManager.setValue("type", 0);
        }
    }
}
