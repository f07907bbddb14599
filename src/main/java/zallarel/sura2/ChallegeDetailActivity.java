/*
 * Shows one challenge content item and lets the user like, save, report, share, comment on or take
 * part in it. The three ids come from the launching intent, and GetPublishByContentId fetches the
 * publish record for the user and content. That record fills the header, counters, participation
 * button, one body view (text, video or image) and the comment list. Every tap goes through the
 * single onClick, which either posts a UserContent record through SaveUserContent or starts
 * another activity carrying ContentID. The fetch runs from onCreate and again from every onResume,
 * so the screen reloads whenever it comes back to the front.
 */
package zallarel.sura2;

import adapters.CommentAdapter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rollbar.android.Rollbar;

import java.util.List;

import models.MiHelper;
import models.PrefManager;
import models.Singleton;
import models.auth.UserContent;
import models.base.ResultResponse;
import models.publish.Comment;
import models.publish.Publish;
import models.publish.PublishRequest;
import models.publish.PublishResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import services.client.ClientInstance;
import services.client.RestService;

public class ChallegeDetailActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView imageView;
    VideoView videoView;

    /**
     * Shared by the fetch and the save calls, each of which builds and shows it only while this
     * field is null.
     */
    ProgressDialog progressDialog=null;

    TextView contentText;
    TextView title;
    TextView description;
    RelativeLayout r1, r2,r3;
    RelativeLayout play;
    RelativeLayout pause;
    SeekBar seekbar;
    /**
     * Holds this activity; the alert builders and the comment list layout manager use it as their
     * context from inside the callbacks.
     */
    Context miContex ;
    ChallegeDetailActivity ref ;
    TextView txtTitle;
    TextView txtPoints;

    LinearLayout layoutLike;
    LinearLayout layoutComment;
    LinearLayout layoutShare;
    LinearLayout layoutReport;


    Button BtnIsParticipated;

    TextView countLike;
    TextView countComment;

    /**
     * Boxed and null until the first response arrives; the participate handler compares it with
     * Boolean.FALSE, so a null value opens nothing.
     */
    Boolean IsParticipated;

    /**
     * Reset from the server's liked flag on every load and flipped locally by each like tap.
     */
    Boolean isLike=false;
    MiHelper miHelper;

    /**
     * Set only when the body is text, whether plain or event text; it stays null for video and
     * image items and is sent as the message text when sharing privately.
     */
    String strContent;
    RecyclerView recycler;
    List<Comment> items;

    int ContentID;
    int ChallengeID;
    int ChallengeTypeID;

    PrefManager prefManager;

    String _nombre;
    String _foto;
    int _iduser;
    String _email;
    String _city;
    String _company;

    private RestService service;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);

        setContentView(R.layout.activity_challege_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        // getInt yields 0 for any of these keys that is absent.
        Bundle extras=getIntent().getExtras();
        ContentID=extras.getInt("ContentID");
        ChallengeID=extras.getInt("ChallengeID");
        ChallengeTypeID=extras.getInt("ChallengeTypeID");

        this.countLike=(TextView) findViewById(R.id.countLike);
        this.countComment=(TextView) findViewById(R.id.countComment);
        this.txtPoints=(TextView) findViewById(R.id.txtPoints);
        this.txtTitle=(TextView) findViewById(R.id.txtTitle);

        // The singleton gets the application context only while its name is null or empty; its
        // user id is what every request on this screen sends as the user.
        Singleton singleton = Singleton.getInstance();
        if(singleton.getName()==null || singleton.getName().length()==0) {
            singleton.setContextDB(getApplicationContext());
        }
        _nombre=singleton.getName();
        _foto=singleton.getName();
        _iduser=singleton.getUserID();
        _email=singleton.getName();
        _city=singleton.getName();
        _company=singleton.getName();

        this.miHelper=new MiHelper();
        this.prefManager=new PrefManager(this);

        r1 = (RelativeLayout)findViewById(R.id.r1);
        r2 = (RelativeLayout)findViewById(R.id.r2);
        r3 = (RelativeLayout)findViewById(R.id.r3);

        layoutLike = (LinearLayout)findViewById(R.id.layoutLike);
        layoutLike.setOnClickListener(this);


        layoutComment = (LinearLayout)findViewById(R.id.layoutComment);
        layoutComment.setOnClickListener(this);


        layoutShare = (LinearLayout)findViewById(R.id.layoutShare);
        layoutShare.setOnClickListener(this);


        layoutReport = (LinearLayout)findViewById(R.id.layoutReport);
        layoutReport.setOnClickListener(this);


        title = (TextView)findViewById(R.id.title);
        description = (TextView)findViewById(R.id.description);

        BtnIsParticipated = (Button)findViewById(R.id.BtnIsParticipated);

        contentText = (TextView)findViewById(R.id.contentText);
        imageView = (ImageView)findViewById(R.id.contentImg);
        videoView = (VideoView)findViewById(R.id.videoView);

        recycler = (RecyclerView) findViewById(R.id.recycler);

        // All three body views start hidden; the fetch response makes visible only the one that
        // matches the content type.
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        contentText.setVisibility(View.GONE);


        play = (RelativeLayout)findViewById(R.id.play);
        pause = (RelativeLayout)findViewById(R.id.pause);


        seekbar = (SeekBar) findViewById(R.id.seekBarVideo);
        // The play button and seek bar stay hidden until a video has been prepared.
        play.setVisibility(View.GONE);
        seekbar.setVisibility(View.GONE);


        miContex = this;
        ref = this;

        play.setOnClickListener(this);
        pause.setOnClickListener(this);

        BtnIsParticipated.setOnClickListener(this);

        service = ClientInstance.get(this);

        // First load; onResume, which runs right after onCreate in the activity lifecycle, calls
        // it again.
        GetPublishByContentId();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only an item whose title is null closes the screen; any other item goes straight to the
        // default handling.
        if(item.getTitle()==null )
        {
            finish();
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Loads the publish record for this user and ContentID and rebuilds the screen from it. On a
     * null body or a network failure it shows an alert whose button calls this method again, so
     * retries can repeat without limit.
     */
    public void GetPublishByContentId(){
        MiHelper miHelper=new MiHelper();

        if(progressDialog==null){
            this.progressDialog =new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(miHelper.loadinMsg);
            progressDialog.show();
        }

        PublishRequest dataSend = new PublishRequest(_iduser,ContentID);
        service.getPublish(dataSend).enqueue(new Callback<PublishResponse>() {
            @Override
            public void onResponse(Call<PublishResponse> call, Response<PublishResponse> response) {
                // Dismissed before the body is checked, so the success path and the null-body path
                // both close the spinner; onFailure dismisses it once more.
                progressDialog.dismiss();

                PublishResponse res = response.body();
                if (res != null) {

                    // Expects at least one publish in the list and uses only the first.
                    Publish publish= res.publishs.get(0);
                    IsParticipated=publish.participated;

                    countLike.setText(String.valueOf(publish.likes));
                    countComment.setText(String.valueOf(publish.count));

                    txtTitle.setText(publish.title.toUpperCase());
                    // Shows the points value followed by " Pts.", e.g. 50 gives "50 Pts.".
                    txtPoints.setText(publish.getPoints()+" Pts.");

                    isLike=publish.liked;

                    ImageView img= (ImageView)findViewById(R.id.like);
                    // Only the liked state changes the icon here; when the item is not liked, the
                    // icon keeps whatever background it already has.
                    if (isLike) {
                        isLike = true;
                        img.setBackgroundResource(R.mipmap.like_blue);
                    }

                    // A participated user gets a disabled button, so the participate branch of
                    // onClick cannot fire for this item.
                    if(IsParticipated){
                        BtnIsParticipated.setBackgroundResource(R.drawable.double_blue_participated_xs);
                        BtnIsParticipated.setText("Ya has participado");
                        BtnIsParticipated.setEnabled(false);
                    }
                    else{
                        BtnIsParticipated.setBackgroundResource(R.drawable.double_blue_xs);
                        BtnIsParticipated.setText("Participar");
                        BtnIsParticipated.setEnabled(true);
                    }


                    title.setText(publish.title);
                    description.setText(publish.description);
                    // publish.contentType is compared with MiHelper's content-kind constants to choose the
                    // layout. For events, publish.type picks the sub-kind within the same
                    // constants.
                    if(publish.contentType==miHelper.contentText){
                        contentText.setVisibility(View.VISIBLE);
                        contentText.setText(publish.content);
                        strContent=publish.content;
                    }
                    else if(publish.contentType == miHelper.contentVideo){
                        // An empty URL shows the unavailable-video image in place of the player.
                        if(publish.url.length()>0) {
                            r3.setVisibility(View.VISIBLE);
                            videoView.setBackground(new ColorDrawable(Color.TRANSPARENT));

                            videoView.setVisibility(View.VISIBLE);
                            Uri uri = Uri.parse(publish.url);
                            videoView.setVideoURI(uri);
                            // The loading indicator stays visible until onPrepared hides it.
                            findViewById(R.id.loading).setVisibility(View.VISIBLE);

                            // Returning true tells MediaPlayer the error was handled, so it does
                            // not go on to call the completion listener.
                            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mp, int what, int extra) {
                                    videoView.stopPlayback();
                                    videoView.start();
                                    return true;
                                }
                            });

                            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    //stop loading...
                                    seekbar.setVisibility(View.VISIBLE);
                                    videoView.setVisibility(View.VISIBLE);
                                    // After preparation the play button appears only if playback
                                    // has not already started.
                                    if (!videoView.isPlaying())
                                        play.setVisibility(View.VISIBLE);
                                    findViewById(R.id.loading).setVisibility(View.GONE);
                                }
                            });

                            // The listener installed when play is tapped replaces this one and
                            // also rewinds the video.
                            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                public void onCompletion(MediaPlayer mp) {
                                    play.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        else {
                            imageView.setBackgroundResource(R.drawable.video_no_disponible);
                            imageView.setVisibility(View.VISIBLE);
                        }
                    }
                    else if(publish.contentType==miHelper.contentEvent){
                        if(publish.type==miHelper.contentText){
                            contentText.setVisibility(View.VISIBLE);
                            contentText.setText(publish.content);
                            strContent=publish.content;
                        }
                        else if(publish.type==miHelper.contentVideo){
                            // An event video is positioned at 100 ms and shows its play button as
                            // soon as it is prepared.
                            videoView.setVisibility(View.VISIBLE);
                            Uri uri = Uri.parse(publish.url);
                            videoView.setVideoURI(uri);
                            videoView.seekTo(100);

                            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    seekbar.setVisibility(View.VISIBLE);
                                    play.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        else if(publish.type==miHelper.contentImage) {
                            imageView.setVisibility(View.VISIBLE);
                            // Event images use only a placeholder, while plain images below also
                            // use it as the error image.
                            Glide.with(ChallegeDetailActivity.this).load(publish.url).apply(new RequestOptions().placeholder(R.drawable.sin_imagen).dontAnimate()).into(imageView);
                        }
                    }
                    else if(publish.contentType==miHelper.contentImage){
                        imageView.setVisibility(View.VISIBLE);
                        Glide.with(ChallegeDetailActivity.this).load(publish.url).apply(new RequestOptions().placeholder(R.drawable.sin_imagen).error(R.drawable.sin_imagen).dontAnimate()).into(imageView);
                    }

                    LinearLayoutManager llm = new LinearLayoutManager(miContex);
                    recycler.setLayoutManager(llm);

                    // A new adapter is built from the publish's comments on every load, replacing
                    // the previous list.
                    CommentAdapter mAdapter = new CommentAdapter(publish.comments);
                    recycler.setAdapter(mAdapter);

                } else {
                    // A null body is treated like a network failure, so the user gets the same
                    // retry alert.
                    onFailure(call,new Exception(getString(R.string.null_response)));
                }
            }

            @Override
            public void onFailure(Call<PublishResponse> call, Throwable t) {


                ChallegeDetailActivity.this.progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(miContex);

                builder.setTitle("Error en la conexión");
                builder.setMessage("Vuelva a intentarlo.")
                        .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The dialog field is already set by now, so a retry does not
                                // build a new spinner.
                                GetPublishByContentId();
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public void onClick(View v) {

        if (v.getId()==R.id.BtnIsParticipated){
            // Types 1 and 2 open the upload screen with the type equal to the challenge type. Type
            // 3 opens the questions screen only once a load has shown it not yet participated. Other
            // values do nothing.
            switch (ChallengeTypeID){
                case 1:{
                    goToTakePartUpload(ChallengeID,ContentID,1);
                    break;
                }
                case 2:{
                    goToTakePartUpload(ChallengeID,ContentID,2);
                    break;
                }
                case 3:{
                    if(Boolean.FALSE.equals(IsParticipated)) {
                        Intent intent = new Intent(this, ChallengeQuestionActivity.class);
                        intent.putExtra("ContentID", ContentID);
                        startActivity(intent);
                    }
                    break;
                }
            }
        }


        else if(v.getId()==R.id.play){
            // Each play tap starts the video and installs fresh completion, touch, seek and
            // progress handlers, each one replacing the handler set by an earlier tap.
            play.setVisibility(View.GONE);
            videoView.start();
            // The seek bar works in milliseconds, with its max set to the duration so that
            // progress maps straight to seekTo. Example: a 30 s video gives max 30000, and
            // dragging to 15000 seeks to the middle.
            seekbar.setMax(videoView.getDuration());
            // A one-element array lets the anonymous listeners below change a flag held in this
            // final local.
            final boolean mVideoCompleted[] = {false};
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mVideoCompleted[0] = true;
                    // On completion the video goes back to 100 ms and the play button returns.
                    videoView.seekTo(100);
                    play.setVisibility(View.VISIBLE);
                }
            });

            videoView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    // Once the video has completed, any touch shows the play button and rewinds to
                    // 100 ms; the flag stays set until the next play tap creates a fresh one.
                    if (mVideoCompleted[0]) {
                        play.setVisibility(View.VISIBLE);
                        videoView.seekTo(100);
                    }
                    // A touch during playback pauses the video and shows the pause icon for 500 ms
                    // before it swaps back to the play icon. Returning true consumes every touch
                    // on the video.
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        play.setVisibility(View.GONE);
                        pause.setVisibility(View.VISIBLE);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // This method will be executed once the timer is over
                                play.setVisibility(View.VISIBLE);
                                pause.setVisibility(View.GONE);
                            }
                        }, 500);
                    }
                    return true;
                }
            });

            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                // toque is 1 only between the start and the stop of a user drag, so
                // onProgressChanged seeks only then; the setProgress calls from the updater below
                // arrive with toque 0 and do not seek.
                int toque = 0;

                public void onStopTrackingTouch(SeekBar seekBar) {
                    toque = 0;
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    toque = 1;

                }

                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (toque == 1) {
                        videoView.seekTo(progress);
                    }
                }
            });

            // Every 10 ms it copies the playback position into the seek bar, and it reposts itself
            // only while the video is playing, so pausing or finishing ends the loop until play is
            // tapped again.
            Runnable updateSeekBar = new Runnable() {
                public void run() {

                    if (seekbar != null) {
                        seekbar.setProgress(videoView.getCurrentPosition());
                    }

                    if (videoView.isPlaying()) {

                        seekbar.postDelayed(this, 10);

                    }

                }

            };
            seekbar.postDelayed(updateSeekBar, 10);
        }

        // The count is read back from its current text, so "12" becomes "13" on like and returns
        // to "12" on unlike. Both directions send the same userContentTypeLike record with empty
        // content, so the request does not say which way the toggle went.
        if(v.getId()==R.id.layoutLike) {
            TextView countLike= (TextView)((View)v.getParent()).findViewById(R.id.countLike);

            ImageView img= (ImageView)v.findViewById(R.id.like);
            if (!this.isLike) {
                countLike.setText(String.valueOf( Integer.parseInt(countLike.getText().toString())+1));
                this.isLike = true;
                img.setBackgroundResource(R.mipmap.like_blue);
                SaveUserContent(ContentID,miHelper.userContentTypeLike,"");
            } else {
                countLike.setText(String.valueOf( Integer.parseInt(countLike.getText().toString())-1));
                this.isLike = false;
                img.setBackgroundResource(R.mipmap.like);
                SaveUserContent(ContentID,miHelper.userContentTypeLike,"");
            }
        }
        else if(v.getId()==R.id.layoutComment) {
            goToComment(ContentID);
        }

        else if(v.getId()==R.id.layoutReport){
            // The report popup has no title, wraps its content, does not dim the screen, has a
            // transparent background and is cancelable; its two options either open the report
            // screen or save the item.
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflate = LayoutInflater.from(this);
            View layout_dialog = inflate.inflate(R.layout.popup_report, null);
            dialog.setContentView(layout_dialog);

            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setCancelable(true);

            dialog.show();

            TextView reportBtn = (TextView)layout_dialog.findViewById(R.id.ReportContent);
            reportBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToReport(ContentID);
                    dialog.dismiss();
                }
            });

            TextView saveBtn = (TextView)layout_dialog.findViewById(R.id.SaveContent);
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toast appears right after the request is queued, before the server
                    // answers; a failed save then shows the alert from SaveUserContent.
                    SaveUserContent(ContentID,miHelper.userContentTypeSave,"");
                    Toast.makeText(ChallegeDetailActivity.this, "Contenido guardado", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });
        }
        else if(v.getId()==R.id.layoutShare){

            // Built the same way as the report popup.
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflate = LayoutInflater.from(this);
            View layout_dialog = inflate.inflate(R.layout.popup_share, null);
            dialog.setContentView(layout_dialog);

            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setCancelable(true);

            dialog.show();

            TextView shareBtn = (TextView)layout_dialog.findViewById(R.id.ShareWithFriends);
            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToShare(String.valueOf(ContentID));
                    dialog.dismiss();
                }
            });

            TextView privateMsgBtn = (TextView)layout_dialog.findViewById(R.id.SendAsPrivateMsg);
            privateMsgBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends strContent, which is null unless the item's body is text, with 42
                    // under the Redirect extra.
                    goToShare(String.valueOf(ContentID),42, strContent);
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Opens the share screen with the content id parsed back from its string form, the given text,
     * and contentType stored under the Redirect key. Callers pass String.valueOf of an int, so
     * parseInt gets a numeric string.
     */
    public void goToShare(String ContentID,int contentType,String ContentText){
        Intent intent =new Intent(this,ShareActivity.class);
        intent.putExtra("ContentID",Integer.parseInt(ContentID));
        intent.putExtra("ContentText",ContentText);
        intent.putExtra("Redirect",contentType);

        startActivity(intent);
    }

    /**
     * Posts a UserContent record holding the user, content id, record type and text, using the
     * same user id as the fetch. A null body or a false results flag goes to onFailure, whose
     * alert button only closes the alert, so nothing is sent again.
     */
    public void SaveUserContent(int contentID,int contentType,String content) {
        MiHelper miHelper=new MiHelper();

        // As in the fetch, the spinner is built and shown only while the field is null.
        if(progressDialog==null){
            this.progressDialog =new ProgressDialog(miContex);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(miHelper.loadinMsg);
            progressDialog.show();
        }

        UserContent dataSend = new UserContent(_iduser,contentID,contentType,content);
        service.saveUserContent(dataSend).enqueue(new Callback<ResultResponse>() {
            @Override
            public void onResponse(Call<ResultResponse> call, Response<ResultResponse> response) {
                ResultResponse res = response.body();
                progressDialog.dismiss();
                // Covers both a missing body and a server that reports results as false.
                if (res == null || !res.results) {
                    onFailure(call,new Exception(getString(R.string.null_response)));
                }
            }

            @Override
            public void onFailure(Call<ResultResponse> call, Throwable t) {
                AlertDialog.Builder builder = new AlertDialog.Builder(miContex);

                builder.setTitle("Error en la conexión");
                builder.setMessage("Vuelva a intentarlo.")
                        .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .show();
            }
        });
    }

    public void goToComment(int ContentID){
        Intent intent =new Intent(this,CommentActivity.class);
        intent.putExtra("ContentID",ContentID);
        startActivity(intent);
    }

    public void goToReport(int ContentID){
        Intent intent =new Intent(this,ReportActivity.class);
        intent.putExtra("ContentID",ContentID);
        startActivity(intent);
    }

    public void goToShare(String ContentID){
        Intent intent =new Intent(this,ShareActivity.class);
        intent.putExtra("ContentID",this.ContentID);
        startActivity(intent);
    }

    /**
     * Passes the challenge and content ids plus the title and points text now on screen, so these
     * reflect the last loaded publish, e.g. the uppercased title and "50 Pts.". ChallengeTypeID
     * comes from the field and type from the argument.
     */
    public void goToTakePartUpload(int challengeID,int contentID,int type){
        Intent intent =new Intent(this,TakePartUploadActivity.class);
        intent.putExtra("ChallengeID",challengeID);
        intent.putExtra("ContentID",contentID);
        intent.putExtra("ChallengeTypeID",ChallengeTypeID);
        intent.putExtra("txtTitle",txtTitle.getText());
        intent.putExtra("txtPoints",txtPoints.getText());
        intent.putExtra("type",type);
        startActivity(intent);
    }

    /**
     * Reloads the record each time the activity comes to the front, so the counters and the like
     * and participation state reflect changes made in the screens it opened.
     */
    @Override
    protected void onResume() {
        super.onResume();
        GetPublishByContentId();
    }
}
