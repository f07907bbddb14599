/*
 * Runs a quiz-style challenge for one content item. onCreate reads the content id from the intent
 * and the user from the Singleton. GetChallengerByContentId then fetches the challenge over
 * Retrofit and, when it arrives, builds one question page per question in the pager plus a row of
 * progress dots. Pages advance from the Next button, but only once the current question reports a
 * selection; answer rows come from AnswerAdapter, which is handed this activity. The back key, the
 * toolbar, and GoToFinishChallenge all lead to FinishChallengeActivity with the ids and score, and
 * a play button drives a VideoView whose seek bar is kept in step by polling.
 */
package zallarel.sura2;

import adapters.AnswerAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import models.MiHelper;
import models.NonSwipeableViewPager;
import models.PrefManager;
import models.Question;
import models.Singleton;
import models.challenge.Challenge;
import models.challenge.ChallengeRequest;
import models.challenge.ChallengeResponse;
import models.publish.Comment;

import retrofit2.Call;
import retrofit2.Response;

import services.client.ClientInstance;

public class ChallengeQuestionActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * ContentID comes from the launching intent. ChallengeID stays 0 until the service response
     * sets it, so an exit before the response passes 0 on.
     */
    public int ContentID;
    public int ChallengeID;
    ProgressDialog progressDialog  = null;
    private LinearLayout dotsLayout;
    /**
     * Holds one layout id per question and is filled only after the response. addBottomDots and
     * the adapter's count both read it, so neither may run before then.
     */
    private int[] layouts;
    /**
     * Questions of the loaded challenge, indexed by page. Each question's getSelected tells the
     * Next handler whether its page may be left.
     */
    public List<Question> questionsList      = null;
    public int            questionSelected   = 0;

    /**
     * Score values handed to FinishChallengeActivity on every exit; they are public and this class
     * only reads them.
     */
    public int questionCorrect = 0;
    public int pointObtained   = 0;
    LinearLayout layoutNext;
    /**
     * When set, the next confirmed Next press opens the result screen; it is public and only read
     * in this class.
     */
    public boolean isLastQuestion = false;
    RelativeLayout r1, r2, r3;
    private NonSwipeableViewPager viewPager;
    private MyViewPagerAdapter myViewPagerAdapter;
    Context miContex;
    ChallengeQuestionActivity ref;
    TextView contentText;
    TextView txtPoints;
    TextView txtTitle;
    ImageView imageView;
    VideoView videoView;
    RelativeLayout play, pause;
    SeekBar seekbar;

    PrefManager prefManager;
    MiHelper     miHelper;
    public int       _iduser;
    String _nombre;
    String _foto;
    String _email;
    String _city;
    String _company;
    /**
     * Index of the page being shown; only the Next handler moves it, one step per confirmed press.
     */
    public int                        position                 = 0;
    List<Boolean> listResponse;
    List<Comment> items;

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        setContentView(R.layout.activity_challenge_question);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        listResponse = new ArrayList<>();

        // Assumes the intent carries extras with a ContentID; there is no fallback when they are
        // absent.
        this.ContentID = getIntent().getExtras().getInt("ContentID");
        prefManager = new PrefManager(this);
        miHelper = new MiHelper();


        Singleton sm = Singleton.getInstance();
        // When the cached user has no name yet, setContextDB is called with the application
        // context before the fields below are read; otherwise the cached values are used as they
        // are.
        if (sm.getName() == null || sm.getName().length() == 0)
        {
            sm.setContextDB(getApplicationContext());
        }
        _nombre = sm.getName();
        _foto = sm.getPhoto();
        _iduser = sm.getUserID();
        _email = sm.getEmail();
        _city = sm.getCity();
        _company = sm.getCompany();

        txtPoints = findViewById(R.id.txtPoints);
        txtTitle = findViewById(R.id.txtTitle);
        r1 = findViewById(R.id.r1);
        r2 = findViewById(R.id.r2);
        r3 = findViewById(R.id.r3);
        r1.setVisibility(View.GONE);
        r2.setVisibility(View.GONE);
        r3.setVisibility(View.GONE);

        layoutNext = findViewById(R.id.layoutNext);
        layoutNext.setOnClickListener(this);


        // Create Object of Viewpager
        viewPager = findViewById(R.id.view_pager);

        viewPager.beginFakeDrag();


        contentText = findViewById(R.id.contentText);
        imageView = findViewById(R.id.imageView);
        videoView = findViewById(R.id.videoView);
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        contentText.setVisibility(View.GONE);

        play = findViewById(R.id.play);
        pause = findViewById(R.id.pause);
        seekbar = findViewById(R.id.seekBarVideo);

        play.setVisibility(View.GONE);
        seekbar.setVisibility(View.GONE);

        miContex = this;
        // ref keeps the activity for the Retrofit callback, where this would refer to the callback
        // object instead.
        ref = this;
        play.setOnClickListener(this);
        pause.setOnClickListener(this);
        // The request is made last, after every view the response handler touches has been looked
        // up.
        GetChallengerByContentId();
    }

    //  viewpager change listener
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        // Each page change moves the highlighted dot. The listener is attached only after the
        // adapter is set in the response handler.
        @Override
        public void onPageSelected(int position) {
            addBottomDots(position);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * super is never called, so the back key cannot leave the challenge without confirming. The
     * negative button only closes the dialog and the quiz resumes.
     */
    @Override
    public void onBackPressed() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Not cancellable, so back or a tap outside cannot dismiss it; one of the two buttons must
        // be chosen.
        builder.setCancelable(false);
        builder.setTitle("Atención");
        builder.setMessage("Si te sales el reto quedará con la puntuación actual y no podrás intentarlo de nuevo.")
                .setNegativeButton("Volver a reto", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton("Aceptar y salir", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int iid) {

                        // Same hand-off as GoToFinishChallenge: the current score is passed on,
                        // and finish() removes this screen so back cannot return to the quiz.
                        Intent i = new Intent(ChallengeQuestionActivity.this, FinishChallengeActivity.class);
                        i.putExtra("ChallengeID", ChallengeID);
                        i.putExtra("ContentId", ContentID);
                        i.putExtra("pointObtained", pointObtained);
                        i.putExtra("questionCorrect", questionCorrect);
                        startActivity(i);
                        finish();

                    }
                })

                .show();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // Only items with a null title get the exit confirmation. Every item, including that one,
        // still goes on to the default handling below.
        if (item.getTitle() == null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setCancelable(false);
            builder.setTitle("Atención");
            builder.setMessage("Si te sales el reto quedará con la puntuación actual y no podrás intentarlo de nuevo.")
                    .setNegativeButton("Volver a reto", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton("Aceptar y salir", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int iid) {

                            Intent i = new Intent(ChallengeQuestionActivity.this, FinishChallengeActivity.class);
                            i.putExtra("ChallengeID", ChallengeID);
                            i.putExtra("ContentId", ContentID);
                            i.putExtra("pointObtained", pointObtained);
                            i.putExtra("questionCorrect", questionCorrect);
                            startActivity(i);
                            finish();

                        }
                    })

                    .show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The spinner is created and shown only on the first call; a later call finds the dismissed
     * dialog and does not show it again. The request carries the user id and content id read in
     * onCreate. Retrofit delivers the callback on the main thread, so it can touch views directly.
     */
    public void GetChallengerByContentId() {
        if (progressDialog == null) {
            progressDialog  = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(miHelper.loadinMsg);

            progressDialog.show();
        }
        ClientInstance.get(this).
                getChallengeById(new ChallengeRequest.Item(_iduser,ContentID))
                .enqueue(new retrofit2.Callback<ChallengeResponse.Item>() {
                    @Override
                    public void onResponse(Call<ChallengeResponse.Item> call,
                                           Response<ChallengeResponse.Item> response) {
                        // get the current response from service
                        ChallengeResponse.Item currentResponse = response.body();

                        // A missing body or a false results flag goes through onFailure, which
                        // only dismisses the spinner. The pager then stays empty and Next does
                        // nothing, because questionsList is still null.
                        if (currentResponse == null || !currentResponse.results) {
                            onFailure(call, new Exception(getString(R.string.null_response)));
                            return;
                        }

                        progressDialog.dismiss();

                        // The challenge of this content: one page per question, one dot per page.
                        Challenge challenge = currentResponse.challenges.get(0);
                        // From here ChallengeID is the server's id, so exits after this point pass
                        // it instead of 0.
                        ChallengeID = challenge.id;
                        txtTitle.setText(challenge.title);
                        txtPoints.setText(challenge.points + " Pts.");
                        questionsList = challenge.questions;
                        // Example: three questions give a layouts array of length 3, hence three
                        // dots and three pages, all inflated from page_question.
                        layouts = new int[questionsList.size()];
                        Arrays.fill(layouts, R.layout.page_question);
                        dotsLayout = findViewById(R.id.layoutDots);
                        // Dot 0 is drawn by hand here because the page listener is only added two
                        // lines later.
                        addBottomDots(0);
                        myViewPagerAdapter = new MyViewPagerAdapter(ref);
                        viewPager.setAdapter(myViewPagerAdapter);
                        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
                    }

                    @Override
                    public void onFailure(Call<ChallengeResponse.Item> call, Throwable t) {

                        progressDialog.dismiss();
                    }
                });
    }


    @Override
    public void onClick(View v) {


        // One handler serves both the Next layout and the play button. pause is also registered,
        // but it has no branch here, so its clicks do nothing.
        if (v.getId() == R.id.layoutNext) {


            // A press counts only when the challenge has loaded, the index is in range and the
            // current question reports a selection; any other press is ignored.
            boolean next = false;
            if (questionsList != null && position < questionsList.size()) {
                if (questionsList.get(position).getSelected()) {
                    next = true;


                }
            }
            if (next) {
                // When isLastQuestion is set, GoToFinishChallenge starts the result screen and
                // calls finish(). finish() does not return from this method, so the step below
                // still runs for this same click.
                if (isLastQuestion || position == questionsList.size()) {

                    GoToFinishChallenge();
                }

                // Example: with 3 pages and position 1, a confirmed press sets position to 2 and
                // scrolls there with animation. The page listener then highlights dot 2.
                if (position < layouts.length) {
                    position = position + 1;
                    viewPager.setCurrentItem(position, true);
                }
            }


        } else if (v.getId() == R.id.play) {
            play.setVisibility(View.GONE);
            videoView.start();
            // The seek bar's range is the video length in milliseconds, the same unit that
            // getCurrentPosition and seekTo use below.
            seekbar.setMax(videoView.getDuration());
            // A one-element array lets the anonymous listeners below set and read the flag, since
            // captured locals must be final.
            final boolean[] mVideoCompleted = {false};

            // On completion the video is moved to 100 ms rather than 0 and play is shown again.
            // The flag stays true for the listeners registered by this click.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mVideoCompleted[0] = true;
                    videoView.seekTo(100);
                    play.setVisibility(View.VISIBLE);
                }
            });

            // A tap while playing pauses the video, shows the pause icon for 500 ms and then shows
            // play. Returning true consumes every touch, so the VideoView's own touch handling
            // never runs.
            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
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

            // toque is 1 only while the user drags the thumb. Progress set by the polling runnable
            // therefore never seeks the video; only drags do.
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int toque = 0;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (toque == 1) {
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

            // keeps the seek bar in step with the video while it plays
            Runnable updateSeekBar = new Runnable() {
                @Override
                public void run() {
                    if (seekbar != null) {
                        seekbar.setProgress(videoView.getCurrentPosition());
                    }
                    // Polling repeats every 10 ms only while the video plays. Once it pauses or
                    // ends, the loop stops, and the next press of play posts a fresh one.
                    if (videoView.isPlaying()) {
                        seekbar.postDelayed(this, 10);
                    }
                }
            };

            // The first tick runs 10 ms after start(). If playback has not begun by then, the
            // runnable updates the bar once and does not reschedule.
            seekbar.postDelayed(updateSeekBar, 10);
        }

    }


    /**
     * Rebuilds the whole row on each call: old dots are removed, one 24-pixel dot per page is
     * added with the inactive background, and then only currentPage gets the active one. It
     * requires layouts and dotsLayout from the response and a currentPage below the page count;
     * with zero pages the row stays empty.
     */
    private void addBottomDots(int currentPage) {
        TextView[] dots = new TextView[layouts.length];
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setHeight(24);
            dots[i].setWidth(24);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(5, 0, 5, 0);
            dots[i].setLayoutParams(layoutParams);
            dots[i].setBackgroundResource(R.drawable.border_item_slide_question_inactive);
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0) {
            dots[currentPage].setBackgroundResource(R.drawable.border_item_slide_question_active);
        }
    }

    /**
     * Passes the ids and score to FinishChallengeActivity and finishes this activity so it leaves
     * the back stack. The content id goes under the key ContentId, spelled unlike the ContentID
     * extra read in onCreate.
     */
    public void GoToFinishChallenge() {
        Intent i = new Intent(this, FinishChallengeActivity.class);
        i.putExtra("ChallengeID", ChallengeID);
        i.putExtra("ContentId", ContentID);
        i.putExtra("pointObtained", pointObtained);
        i.putExtra("questionCorrect", questionCorrect);
        startActivity(i);
        finish();
    }


    /**
     * Builds each question page on demand from layouts and questionsList. The page view itself is
     * the key that instantiateItem returns, and isViewFromObject and destroyItem rely on that.
     * recycler and answerAdapter are overwritten by every instantiateItem, so they refer to the
     * most recently built page, which need not be the visible one.
     */
    public class MyViewPagerAdapter extends PagerAdapter implements View.OnClickListener {
        private ChallengeQuestionActivity challengeQuestionActivity;
        private LayoutInflater layoutInflater;
        RecyclerView recycler;
        AnswerAdapter answerAdapter;

        public MyViewPagerAdapter(ChallengeQuestionActivity context) {
            this.challengeQuestionActivity = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(layouts[position], container, false);
            TextView StrQuestion = view.findViewById(R.id.StrQuestion);
            StrQuestion.setText(questionsList.get(position).getQuestion());
            recycler = view.findViewById(R.id.listQuestions);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(miContex);
            recycler.setLayoutManager(linearLayoutManager);
            // The answer adapter gets this question's answers and the activity that was passed to
            // this pager adapter.
            answerAdapter = new AnswerAdapter(questionsList.get(position).getAnswers(), challengeQuestionActivity);
            recycler.setAdapter(answerAdapter);
            container.addView(view);


            return view;
        }

        @Override
        public int getCount() {
            // Page count equals the question count, because layouts was sized from questionsList.
            return layouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public void onClick(View v) {

        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // A discarded page is removed from the container; if the pager needs it again,
            // instantiateItem inflates it from scratch.
            View view = (View) object;
            container.removeView(view);
        }
    }
}
