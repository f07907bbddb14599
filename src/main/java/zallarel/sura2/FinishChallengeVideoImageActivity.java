/*
 * Shows a photo or video just captured for a challenge, then sends the user to the challenges list
 * or to sharing. onCreate reads the challenge ids and the media type from the intent extras, and
 * the user data and media (a bitmap or a video path) from the Singleton. When the video is
 * prepared, the play button's branch of onClick starts it and sets up the completion,
 * touch-to-pause, seek bar and progress polling. The exit button, the share button and the system
 * back press all go through terminar, and the pointsSaved field carries the award state between
 * those calls.
 */
package zallarel.sura2;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.rollbar.android.Rollbar;

import models.MiHelper;
import models.PrefManager;
import models.Singleton;

/**
 * Shows the photo or video just captured for a challenge. Leaving through exit, share or back
 * awards points, once, before moving on.
 */
public class FinishChallengeVideoImageActivity extends AppCompatActivity  implements View.OnClickListener {

    /**
     * ChallengeID, ChallengeTypeID and ContentID are only passed on to MainActivity or
     * ShareActivity. _type picks the preview: 1 shows the bitmap, and any other value, including 0
     * for a missing extra, loads the video.
     */
    int ChallengeTypeID,ContentID,ChallengeID,_type,_iduser;
    String _city,_nombre,_foto,_email,_company;
    Button exitResult,shareResult;
    RelativeLayout  layoutVideo,layoutImage, play, pause;
    VideoView videoView;
    ImageView imgPreview;
    SeekBar seekbar;
    MiHelper miHelper;
    PrefManager prefManager;
    /**
     * Set on the first terminar call and never cleared for this instance, so a share followed by a
     * return and an exit saves points only once.
     */
    boolean pointsSaved = false;
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        setContentView(R.layout.activity_finish_challenge_video_image);
        Toolbar toolbar = (Toolbar)findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(null);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        // The activity must be started with extras, because the bundle is read without a null
        // check.
        Bundle bundle = getIntent().getExtras();
        miHelper = new MiHelper();
        prefManager = new PrefManager(this);
        ChallengeID = bundle.getInt("ChallengeID");
        ChallengeTypeID = bundle.getInt("ChallengeTypeID");
        ContentID = bundle.getInt("ContentID");
        _type = bundle.getInt("type");

        Singleton singleton = Singleton.getInstance();
        // A null or empty name triggers setContextDB with the application context, so this check
        // must run before the user fields below are read.
        if(singleton.getName() == null || singleton.getName().length() ==0) {
            singleton.setContextDB(getApplicationContext());
        }
        _nombre = singleton.getName();
        _foto = singleton.getPhoto();
        _iduser = singleton.getUserID();
        _email  = singleton.getEmail();
        _city  = singleton.getCity();
        _company = singleton.getCompany();

        layoutImage = (RelativeLayout) findViewById(R.id.layoutImage);
        layoutVideo = (RelativeLayout) findViewById(R.id.layoutVideo);
        layoutImage.setVisibility(View.GONE);
        layoutVideo.setVisibility(View.GONE);

        exitResult = (Button) findViewById(R.id.exitResult);
        shareResult = (Button) findViewById(R.id.shareResult);
        exitResult.setOnClickListener(this);
        shareResult.setOnClickListener(this);

        videoView = (VideoView)findViewById(R.id.videoView);
        imgPreview = (ImageView)findViewById(R.id.imageView);
        play = (RelativeLayout)findViewById(R.id.play);
        pause = (RelativeLayout)findViewById(R.id.pause);
        seekbar = (SeekBar)findViewById(R.id.seekBarVideo);
        // The play button and seek bar stay hidden until a video is prepared. For an image they
        // never appear.
        play.setVisibility(View.GONE);
        seekbar.setVisibility(View.GONE);
        play.setOnClickListener(this);
        pause.setOnClickListener(this);

        if(_type ==1) {
            imgPreview.setImageBitmap(singleton.getBitmap());
            imgPreview.setVisibility(View.VISIBLE);
        }
        else {
            videoView.setBackground(null);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(singleton.getVideoPath());
            // Moves to 100 ms, the same position the completion and touch handlers rewind to.
            videoView.seekTo(100);
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
            // Stops and restarts playback on any error. Returning true marks the error handled, so
            // VideoView does not show its own error dialog or call the completion listener.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                    videoView.stopPlayback();
                    videoView.start();
                    return true;
                }
            });
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Playback starts as soon as the video is prepared, through the play button's
                    // handler, which also sets up the seek bar and touch to pause. The play button
                    // appears only if that start did not take effect.
                    seekbar.setVisibility(View.VISIBLE);
                    // Runs the play branch of onClick directly. At this point getDuration is
                    // valid, so the seek bar's maximum is set correctly.
                    onClick(play);
                    videoView.setVisibility(View.VISIBLE);
                    if(!videoView.isPlaying())
                        play.setVisibility(View.VISIBLE);
                    findViewById(R.id.loading).setVisibility(View.GONE);
                }
            });
            // This listener is replaced by the play handler's own once the video is prepared.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    play.setVisibility(View.VISIBLE);
                }
            });
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The navigation (back arrow) item has no title
        if (item.getTitle() == null) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("fragment", "retos");
                intent.putExtra("ChallengeTypeID", ChallengeTypeID);
                intent.putExtra("ContentID", ContentID);
                intent.putExtra("ChallengeID", ChallengeID);
                startActivity(intent);
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first. terminar still runs afterwards, saving
        // points if not yet saved and starting MainActivity.
        super.onBackPressed();
        terminar(false);
    }

    /**
     * Saves the challenge points (account type 5) for the current user, who is passed as both user
     * ids, on the first exit or share only. Sharing keeps this activity on the stack; exiting
     * finishes it.
     */
    public void terminar(boolean share){
        Singleton singleton = Singleton.getInstance();
        if(singleton.getContext() == null) {
            singleton.setContext(getApplicationContext());
        }
        int userid = singleton.getUserID();
        if(!pointsSaved)
            singleton.SaveUserPoints(MiHelper.NotificationContentPointsChellenge, userid, userid, singleton.getName(), 0);
        pointsSaved = true;
        // Sharing starts ShareActivity with Redirect 2 and leaves this activity running, so the
        // user can come back and exit later.
        if(share)
        {
            Intent intent = new Intent(this, ShareActivity.class);
            intent.putExtra("ContentID", ContentID);
            intent.putExtra("Redirect", 2);
            startActivity(intent);
        }
        else
        {
              Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("fragment", "retos");
                startActivity(intent);
                finish();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.exitResult)
            terminar(false);
        else if(v.getId() == R.id.shareResult)
            terminar(true);
        else if(v.getId() == R.id.play ){
            // The seek bar's maximum and getCurrentPosition are both in milliseconds, so progress
            // maps directly to the play position.
            play.setVisibility(View.GONE);
            videoView.start();
            seekbar.setMax(videoView.getDuration());
            // A one-element array lets the anonymous listeners change a flag from an effectively
            // final local. Each press of play creates a new flag and replaces the completion,
            // touch and seek listeners.
            final boolean[] mVideoCompleted = {false};
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mVideoCompleted[0] = true;
                    videoView.seekTo(100);
                    play.setVisibility(View.VISIBLE);
                }
            });
            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Once the video has completed, every later touch shows play and rewinds to
                    // 100 ms, because the flag is never reset.
                    if(mVideoCompleted[0]) {
                        play.setVisibility(View.VISIBLE);
                        videoView.seekTo(100);
                    }

                    // A touch while playing pauses the video and shows the pause indicator for 500
                    // ms, then swaps it for the play button. Returning true consumes every touch
                    // on the video.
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
                // toque is 1 only between the start and end of a user drag. Progress set by the
                // polling runnable, for example 4200 while toque is 0, moves the bar without
                // seeking the video.
                int toque =0;
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    toque =0;
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    toque =1;
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(toque == 1) videoView.seekTo(progress);
                }
            });

            // Copies the play position to the seek bar every 10 ms. The runnable re-posts itself
            // only while playing, so pausing or completion ends the loop, and the next play press
            // starts a new one. Without braces, the null check covers only the setProgress line.
            Runnable progressRunnable = new Runnable() {

                @Override
                public void run() {

                    if(seekbar!=null)
                        seekbar.setProgress(videoView.getCurrentPosition());
                        if(videoView.isPlaying())
                            seekbar.postDelayed(this,10);
                }
            };
            seekbar.postDelayed(progressRunnable, 10);

        }
    }
}
