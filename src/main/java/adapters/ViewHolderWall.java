/*
 * Binds the views of one wall row once and sends every tap in the row through a single onClick,
 * which finds the tapped Wall in the adapter's items by adapter position. Depending on which view
 * was tapped, it opens a profile, challenge detail, comment, report or share screen; toggles a
 * like, updating the screen at once and also calling the server; expands or collapses the row
 * text; or plays the row's video inline, with a seek bar that a posted runnable keeps updating.
 * Likes and saves go through SaveUserContent, which posts one authenticated JSON request on a new
 * Volley queue. The selectedWall field carries the tapped item from a report or share tap into the
 * listeners of the dialog that tap creates.
 */
package adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import at.blogc.android.views.ExpandableTextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import zallarel.sura2.ChallegeDetailActivity;
import zallarel.sura2.CommentActivity;
import zallarel.sura2.ContentLikeActivity;
import zallarel.sura2.ContentSavedActivity;
import zallarel.sura2.ProfileActivity;
import zallarel.sura2.R;
import zallarel.sura2.ReportActivity;
import zallarel.sura2.ShareActivity;

import models.MiHelper;
import models.PrefManager;
import models.Singleton;
import models.challenge.Wall;

import org.json.JSONObject;

/**
 * Row holder for the wall list; it handles every tap in the row itself and reads the tapped item
 * from the adapter's items.
 */
public class ViewHolderWall extends RecyclerView.ViewHolder implements View.OnClickListener {

    public ImageView pictureUser;
    public TextView nameUser, countLike, countComment;
    TextView tituloPuntos;
    TextView tituloChallenge;
    public TextView descChallenge;
    public TextView fechaLimite;
    public TextView seguirLeyendo;
    RelativeLayout layoutChallenge1;
    LinearLayout layoutUser;
    LinearLayout layoutChallenge2;
    public LinearLayout layoutContentText;
    ProgressBar progressVideo;
    public ExpandableTextView contentText;
    public VideoView contentVideo;
    public ImageView contentImg;
    RelativeLayout play;
    RelativeLayout pause;
    LinearLayout llTxtInfoContent;
    public TextView txtInfoContent;
    public ImageView like, comment, share, report;
    public LinearLayout layoutRecycler, layoutLike, layoutComment, layoutShare, layoutReport;
    RecyclerView listaComments;
    SeekBar seekBarVideo;
    Button viewDetailChallenge;
    public WallAdapter wallAdapter;
    public Context context;
    /**
     * Any popup held here is dismissed at the start of every click, before the tapped view is
     * examined.
     */
    PopupWindow mpopup = null;
    /**
     * Set by the report and share taps just before their dialog opens, so the dialog's button
     * listeners can read the tapped item when they fire later.
     */
    public Wall selectedWall = null;
    /**
     * Passed unchanged as the Redirect extra to the comment screen and to the share-with-friends
     * screen.
     */
    int Redirect;
    /**
     * Created lazily in the like branch and created again on every SaveUserContent call; the
     * request's getHeaders reads it when Volley asks for headers.
     */
    PrefManager prefManager;

    /**
     * Looks up every row view once so later code can reuse the references, and registers this
     * holder as the click listener on ten views, so onClick must tell them apart by view id.
     */
    public ViewHolderWall(View itemView, Context context, WallAdapter wallAdapter, int Redirect) {
        super(itemView);
        this.context = context;
        this.wallAdapter = wallAdapter;
        this.Redirect = Redirect;
        viewDetailChallenge = (Button) itemView.findViewById(R.id.viewDetailChallenge);
        pictureUser = (ImageView) itemView.findViewById(R.id.pictureUser);
        nameUser = (TextView) itemView.findViewById(R.id.user);
        countLike = (TextView) itemView.findViewById(R.id.countLike);
        countComment = (TextView) itemView.findViewById(R.id.countComment);
        tituloPuntos = (TextView) itemView.findViewById(R.id.tituloPuntos);
        tituloChallenge = (TextView) itemView.findViewById(R.id.tituloChallenge);
        descChallenge = (TextView) itemView.findViewById(R.id.descChallenge);
        fechaLimite = (TextView) itemView.findViewById(R.id.fechaLimite);
        seguirLeyendo = (TextView) itemView.findViewById(R.id.seguirLeyendo);
        layoutChallenge1 = (RelativeLayout) itemView.findViewById(R.id.layoutChallenge1);
        layoutUser = (LinearLayout) itemView.findViewById(R.id.layoutUser);
        layoutChallenge2 = (LinearLayout) itemView.findViewById(R.id.layoutChallenge2);
        layoutContentText = (LinearLayout) itemView.findViewById(R.id.layoutContentText);
        progressVideo = (ProgressBar) itemView.findViewById(R.id.loading);
        contentText = (ExpandableTextView) itemView.findViewById(R.id.contentText);
        // Expanding and collapsing the row text animates over 1000 ms with an overshoot curve in
        // both directions.
        contentText.setAnimationDuration(1000L);
// set interpolators for both expanding and collapsing animations
        contentText.setInterpolator(new OvershootInterpolator());
// or set them separately.
        contentText.setExpandInterpolator(new OvershootInterpolator());
        contentText.setCollapseInterpolator(new OvershootInterpolator());
        contentImg = (ImageView) itemView.findViewById(R.id.contentImg);
        contentVideo = (VideoView) itemView.findViewById(R.id.contentVideo);
        play = (RelativeLayout) itemView.findViewById(R.id.play);
        // Play, pause and the seek bar start hidden; the click handler later shows play again when
        // the video completes or is paused by a touch.
        play.setVisibility(View.GONE);
        pause = (RelativeLayout) itemView.findViewById(R.id.pause);
        pause.setVisibility(View.GONE);
        llTxtInfoContent = (LinearLayout) itemView.findViewById(R.id.llTxtInfoContent);
        txtInfoContent = (TextView) itemView.findViewById(R.id.txtInfoContent);
        listaComments = (RecyclerView) itemView.findViewById(R.id.listaComments);
        seekBarVideo = (SeekBar) itemView.findViewById(R.id.seekBarVideo);
        seekBarVideo.setVisibility(View.GONE);
        like = (ImageView) itemView.findViewById(R.id.like);
        comment = (ImageView) itemView.findViewById(R.id.comment);
        share = (ImageView) itemView.findViewById(R.id.share);
        report = (ImageView) itemView.findViewById(R.id.report);
        // The report icon is tinted with the grey color resource instead of keeping the drawable's
        // own color.
        report.setColorFilter(ContextCompat.getColor(context, R.color.titulo_gris));
        layoutRecycler = (LinearLayout) itemView.findViewById(R.id.layoutRecycler);
        layoutLike = (LinearLayout) itemView.findViewById(R.id.layoutLike);
        layoutComment = (LinearLayout) itemView.findViewById(R.id.layoutComment);
        layoutShare = (LinearLayout) itemView.findViewById(R.id.layoutShare);
        layoutReport = (LinearLayout) itemView.findViewById(R.id.layoutReport);
        layoutLike.setOnClickListener(this);
        layoutComment.setOnClickListener(this);
        layoutShare.setOnClickListener(this);
        layoutReport.setOnClickListener(this);
        viewDetailChallenge.setOnClickListener(this);
        play.setOnClickListener(this);
        pause.setOnClickListener(this);
        seguirLeyendo.setOnClickListener(this);
        pictureUser.setOnClickListener(this);
        nameUser.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The position indexes items, the list the adapter displays; it must still
        // be a valid index when the click arrives.
        final int position = getAdapterPosition();
        final Wall miWall = wallAdapter.items.get(position);
        if (mpopup != null)
            mpopup.dismiss();
        final MiHelper MH = new MiHelper();
        // A tap on the picture opens the poster's profile, using the own-profile variant when the
        // poster id equals the signed-in user id and the follow variant otherwise. The return
        // keeps the later branches from running.
        if (view.getId() == R.id.pictureUser) {
            // The poster id is parsed from a string here, outside any try. Only the GoToProfile
            // call below is wrapped, and any exception there is ignored without notice.
            if (Integer.parseInt(miWall.getUserId()) == Singleton.getInstance().getUserID()) {
                GoToMyProfile(Integer.parseInt(miWall.getUserId()));
            } else {
                try {
                    GoToProfile(Integer.parseInt(miWall.getUserId()));
                } catch (Exception e) {

                }
            }
            return;
        }
        // Same routing as the picture tap, for a tap on the user name text.
        if (view.getId() == R.id.user) {
            if (Integer.parseInt(miWall.getUserId()) == Singleton.getInstance().getUserID()) {
                GoToMyProfile(Integer.parseInt(miWall.getUserId()));
            } else {
                try {
                    GoToProfile(Integer.parseInt(miWall.getUserId()));
                } catch (Exception e) {

                }
            }
            return;
        }
        // The challenge button first checks the deadline and warns if it has passed, then opens
        // challenge detail whether or not the warning was shown.
        if (view.getId() == R.id.viewDetailChallenge) {
            String fechaLimiteStr = miWall.getLimitDateChallenge();
            // The limit date must be dd-MM-yyyy. If parsing fails, the trace is printed, date
            // stays null and no expiry warning appears.
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
            Date date = null;
            try {
                date = formatter.parse(fechaLimiteStr);
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
            // now is today with only the hour moved to 23. The parsed limit is midnight at the
            // start of its day, so a limit dated today is already before now and counts as
            // expired, while a limit dated tomorrow does not.
            Calendar now = Calendar.getInstance();
            now.set(Calendar.HOUR_OF_DAY, 23);
            if (date != null && date.before(now.getTime())) {
                Toast.makeText(context, "Este reto ha expirado, no dará puntos", Toast.LENGTH_LONG).show();
            }
            // When the content has a positive parent id, detail opens on that parent id; otherwise
            // it opens on the row's own content id, parsed from its string.
            if (miWall.getContentParentId() > 0) {
                goToChallegeDatail(miWall.getContentParentId(), miWall.getChallengeId(), miWall.getChallengeTypeId());
            } else {
                goToChallegeDatail(Integer.parseInt(miWall.getContentId()), miWall.getChallengeId(), miWall.getChallengeTypeId());
            }
        } else if (view.getId() == seguirLeyendo.getId()) {
            TextView seguirLeyendo = (TextView) view;
            View vista = (View) view.getParent();
            ExpandableTextView contentText = (ExpandableTextView) vista.findViewById(R.id.contentText);
            if (contentText.isExpanded()) {
                contentText.collapse();
                seguirLeyendo.setText("Seguir Leyendo");
            } else {
                contentText.expand();
                seguirLeyendo.setText("Ocultar");
            }
        } else if (view.getId() == R.id.layoutLike) {
            // The count text is found through the like layout's parent, and the icon is found
            // inside the like layout itself.
            final TextView countLike = (TextView) ((View) view.getParent()).findViewById(R.id.countLike);
            final ImageView likeImg = (ImageView) view.findViewById(R.id.like);
            // On the liked-content and saved-content screens, the content id is also recorded as
            // changed in preferences before the like state flips.
            if (context instanceof ContentLikeActivity || context instanceof ContentSavedActivity) {
                if (prefManager == null) {
                    prefManager = new PrefManager(context);
                }
                prefManager.setContentChanged(Integer.parseInt(wallAdapter.items.get(position).getContentId()));
            }
            // Like path. The shown count, the item's like flag and the item's stored count each
            // rise by one at once, without waiting for the request; the request's error path only
            // shows a toast.
            if (!miWall.getLike()) {//DAR LIKE
                // The shown count is parsed from the TextView text, so it must hold a plain
                // integer; for example "7" becomes "8".
                countLike.setText(String.valueOf(Integer.parseInt(countLike.getText().toString()) + 1));
                wallAdapter.items.get(position).setLike(true);
                wallAdapter.items.get(position).setCountLike(wallAdapter.items.get(position).getCountLike() + 1);
                likeImg.setBackgroundResource(R.mipmap.like_blue);
                // Like and unlike both send the same like type code, so the request itself carries
                // only the content id and that type.
                SaveUserContent(miWall.getContentId(), "", String.valueOf(MH.userContentTypeLike), "", "");
                final Singleton s = Singleton.getInstance();
                // The singleton receives this context only if it has none yet.
                if (s.getContext() == null) {
                    s.setContext(context);
                }
                final int userID = s.getUserID();
                final String userName = s.getName();
                // A like notification goes to the poster only when the liker is a different user
                // and the poster id is not 10; it carries the liker's id and name and the content
                // id.
                if (userID != Integer.parseInt(miWall.getUserId()) && Integer.parseInt(miWall.getUserId()) != 10) {
                    s.SendNotification(MiHelper.NotificationContentLike, Integer.parseInt(miWall.getUserId()), userID, userName, Integer.parseInt(miWall.getContentId()));
                }
            } else {//REMOVER LIKE
                // Unlike path. The count drops only while the shown value is above zero, so "0"
                // stays "0", but the like flag is still cleared and the icon reset.
                if (Integer.parseInt(countLike.getText().toString()) > 0) {
                    countLike.setText(String.valueOf(Integer.parseInt(countLike.getText().toString()) - 1));
                    wallAdapter.items.get(position).setCountLike(wallAdapter.items.get(position).getCountLike() - 1);
                }
                wallAdapter.items.get(position).setLike(false);
                likeImg.setBackgroundResource(R.mipmap.like);
                SaveUserContent(miWall.getContentId(), "", String.valueOf(MH.userContentTypeLike), "", "");
            }
        } else if (view.getId() == R.id.layoutComment) {
            // The comment screen receives the content id and the poster's id as the recipient.
            goToComment(miWall.getContentId(), miWall.getUserId());
        } else if (view.getId() == R.id.layoutReport) {
            // The report dialog has no title, wraps its content, has the dim behind it cleared and
            // a transparent window background, and can be cancelled.
            selectedWall = wallAdapter.items.get(position);
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater infl = LayoutInflater.from(context);
            View popupView = infl.inflate(R.layout.popup_report, null);
            dialog.setContentView(popupView);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);
            dialog.show();
            TextView reportContent = (TextView) popupView.findViewById(R.id.ReportContent);
            // The report button reads selectedWall when pressed, while the save button below uses
            // the miWall captured at tap time.
            reportContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToReport(selectedWall.getContentId());
                    dialog.dismiss();
                }
            });
            TextView saveContent = (TextView) popupView.findViewById(R.id.SaveContent);
            saveContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving sends the save type code and shows its confirmation toast right away,
                    // before the request answers.
                    SaveUserContent(miWall.getContentId(), "", String.valueOf(MH.userContentTypeSave), "", "");
                    dialog.dismiss();
                    Toast.makeText(context, "Contenido guardado", Toast.LENGTH_SHORT).show();
                }
            });
        } else if (view.getId() == R.id.layoutShare) {
            // The share dialog uses the same window setup as the report dialog.
            selectedWall = wallAdapter.items.get(position);
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater infl = LayoutInflater.from(context);
            View popupView = infl.inflate(R.layout.popup_share, null);
            dialog.setContentView(popupView);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);
            dialog.show();
            TextView shareWithFriends = (TextView) popupView.findViewById(R.id.ShareWithFriends);
            shareWithFriends.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sharing with friends prefers a positive parent id, as the challenge button
                    // does, and forwards this holder's Redirect.
                    if (selectedWall.getContentParentId() > 0) {
                        goToShare(String.valueOf(selectedWall.getContentParentId()), Redirect);
                    } else {
                        goToShare(String.valueOf(selectedWall.getContentId()), Redirect);
                    }
                    dialog.dismiss();
                }
            });
            TextView sendAsPrivateMsg = (TextView) popupView.findViewById(R.id.SendAsPrivateMsg);
            sendAsPrivateMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A private message always uses the row's own content id, the fixed redirect
                    // value 42 and the row's content text.
                    goToShare(String.valueOf(selectedWall.getContentId()), 42, selectedWall.getStrContent());
                    dialog.dismiss();
                }
            });
        } else if (view.getId() == play.getId()) {
            // Play tap. It hides the play button, starts the video found through the button's
            // parent, then attaches error, completion, touch and seek listeners; each play tap
            // replaces the listeners set by the previous one.
            final View playButton = view;
            view.setVisibility(View.GONE);
            final View vista = (View) view.getParent();
            final VideoView videoV = (VideoView) vista.findViewById(R.id.contentVideo);
            final SeekBar seekbar = (SeekBar) vista.findViewById(R.id.seekBarVideo);
            videoV.start();
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener for this error.
            videoV.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return true;
                }
            });
            // The seek bar's range is the video's duration in milliseconds as reported at the
            // moment of this tap.
            seekbar.setMax(videoV.getDuration());
            // A one-element array lets the anonymous listeners share and change the completion
            // flag, which a plain local variable captured by them could not allow.
            final boolean[] mVideoCompleted = {false};
            videoV.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mVideoCompleted[0] = true;
                    videoV.seekTo(100);//To show video thumbnail anyway!
                    playButton.setVisibility(View.VISIBLE);
                }
            });
            // A touch while the video plays pauses it, shows the pause icon for 500 ms, then
            // restores the play button. After completion, a touch shows play and seeks back to the
            // thumbnail frame. Returning true consumes every touch on the video.
            videoV.setOnTouchListener(new View.OnTouchListener() {
                RelativeLayout pause = (RelativeLayout) vista.findViewById(R.id.pause);

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mVideoCompleted[0]) {
                        playButton.setVisibility(View.VISIBLE);
                        videoV.seekTo(100);//To show video thumbnail anyway!
                    }
                    if (videoV.isPlaying()) {
                        videoV.pause();
                        playButton.setVisibility(View.GONE);
                        pause.setVisibility(View.VISIBLE);
                        Handler handler = new Handler();
                        // briefly show the pause icon, then the play button again
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playButton.setVisibility(View.VISIBLE);
                                pause.setVisibility(View.GONE);
                            }
                        }, 500);
                    }
                    return true;
                }

            });

            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // toque is 1 only while the user drags the thumb, so the progress updates from the
                // polling runnable do not call seekTo on the video.
                int toque = 0;

                @Override
                public void onStopTrackingTouch(SeekBar seekbar) {
                    toque = 0;

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekbar) {
                    toque = 1;
                }

                @Override
                public void onProgressChanged(SeekBar seekbar, int progress,
                                              boolean fromUser) {
                    if (toque == 1)
                        videoV.seekTo(progress);

                }
            });

            // Every 10 ms this copies the video's current position into the seek bar. It reposts
            // itself only while the video is playing, so polling stops after a pause or
            // completion, and the next play tap starts a new loop.
            seekbar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (seekbar != null) {
                        seekbar.setProgress(videoV.getCurrentPosition());
                    }

                    if (videoV.isPlaying()) {
                        seekbar.postDelayed(this, 10);
                    }
                }
            }, 10);
        }
    }

    /**
     * Opens another user's profile with the follow buttons shown. The intent is built from the
     * application context with FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is
     * started from a context that is not an activity.
     */
    public void GoToProfile(int UserID) {
        Intent intent = new Intent(context.getApplicationContext(), ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("userIdFollow", UserID);
        intent.putExtra("showButtons", true);
        intent.putExtra("isFollow", true);
        context.startActivity(intent);
    }

    /**
     * Opens the signed-in user's own profile on the same screen with the same user id extra, but
     * with showButtons and isFollow set to false.
     */
    public void GoToMyProfile(int UserID) {
        Intent intent = new Intent(context.getApplicationContext(), ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("userIdFollow", UserID);
        intent.putExtra("showButtons", false);
        intent.putExtra("isFollow", false);
        context.startActivity(intent);
    }

    /**
     * Both ids are parsed to int here, so a string that is not numeric throws
     * NumberFormatException out of the click handler.
     */
    public void goToComment(String ContentID, String UserTo) {
        Intent intent = new Intent(context, CommentActivity.class);
        intent.putExtra("ContentID", Integer.parseInt(ContentID));
        intent.putExtra("UserTo", Integer.parseInt(UserTo));
        intent.putExtra("Redirect", Redirect);
        context.startActivity(intent);
    }

    /**
     * The report screen receives only the content id, as an int.
     */
    public void goToReport(String ContentID) {
        Intent outIntent = new Intent(context, ReportActivity.class);
        outIntent.putExtra("ContentID", Integer.parseInt(ContentID));
        context.startActivity(outIntent);
    }

    /**
     * The two share overloads differ only in the ContentText extra; the three-argument one is used
     * for private messages.
     */
    public void goToShare(String ContentID, int Redirect) {
        Intent outIntent = new Intent(context, ShareActivity.class);
        outIntent.putExtra("ContentID", Integer.parseInt(ContentID));
        outIntent.putExtra("Redirect", Redirect);
        context.startActivity(outIntent);
    }

    public void goToShare(String ContentID, int Redirect, String textContent) {
        Intent outIntent = new Intent(context, ShareActivity.class);
        outIntent.putExtra("ContentID", Integer.parseInt(ContentID));
        outIntent.putExtra("ContentText", textContent);
        outIntent.putExtra("Redirect", Redirect);
        context.startActivity(outIntent);
    }

    /**
     * The challenge detail screen receives the content, challenge and challenge type ids
     * unchanged.
     */
    public void goToChallegeDatail(int ContentID, int challengeID, int challengeTypeID) {
        Intent outIntent = new Intent(context, ChallegeDetailActivity.class);
        outIntent.putExtra("ContentID", ContentID);
        outIntent.putExtra("ChallengeID", challengeID);
        outIntent.putExtra("ChallengeTypeID", challengeTypeID);
        context.startActivity(outIntent);
    }

    /**
     * Posts one user-content record for the signed-in user as a JSON body; the callers here pass
     * empty strings for the share user, report type and description. A success response is silent,
     * and a failure shows a short retry-later toast.
     */
    public void SaveUserContent(String ContentID, String UserShareID, String UserContentTypeID, String ReportTypeID, String ReportDescription) {
        final MiHelper MH = new MiHelper();
        // The prefManager field is replaced on every call, and getHeaders reads it later, on
        // Volley's network thread.
        prefManager = new PrefManager(context);
        // A new request queue is built on every call and stopped once its one request has answered.
        final RequestQueue rq = Volley.newRequestQueue(context);
        int UserID = Singleton.getInstance().getUserID();

        // Every value goes into the body as a JSON string, including the user id, which is
        // converted from its int.
        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("UserId", String.valueOf(UserID));
        jsonParams.put("ContentId", ContentID);
        jsonParams.put("UserShareId", UserShareID);
        jsonParams.put("UserContentTypeId", UserContentTypeID);
        jsonParams.put("ReportTypeId", ReportTypeID);
        jsonParams.put("ReportDescription", ReportDescription);
        jsonParams.put("Viewed", ReportDescription);
        // The endpoint is the base URL returned by getURL with the SaveUserContent path appended.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, MH.getURL() + "ContentAPI/SaveUserContent", new JSONObject(jsonParams), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                rq.stop();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                rq.stop();
                Toast.makeText(context, "Inténtalo más tarde", Toast.LENGTH_SHORT).show();
            }
        }) {
            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() {
                // The Authorization header is "bearer " followed by the stored credentials,
                // Base64-decoded and read as UTF-8 text. credentials starts empty, so the header
                // is still sent if that conversion throws.
                Map<String, String> headers = new HashMap<String, String>();
                String credentials = "";
                try {
                    credentials = new String(MH.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                headers.put("Authorization", String.format("bearer %s", credentials));
                return headers;
            }
        };
        // The timeout comes from MiHelper.TIMEOUT_VOLLEY; the retry count and backoff multiplier
        // are Volley's defaults.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                MiHelper.TIMEOUT_VOLLEY, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding the request schedules it on the new queue; whichever listener runs first then
        // stops the queue.
        rq.add(jsonObjectRequest);
    }
}
