/*
 * Runs the challenge screens end to end under Robolectric. It covers the retos list, the challenge
 * detail, the trivia and its result, and photo and video submissions through the upload, media and
 * camera screens. Each test logs in through Steps and starts activities with hand-built intents
 * that carry the extras the list and detail pass. It waits on conditions while data loads, then
 * checks the outcome against the Data tables and counts notifications read from
 * "notifications/<user>". Points and notification counts are read before acting and compared
 * after, so the assertions are deltas. Shared data changed by a test is put back, as with the like
 * and the limit date.
 */
package zallarel.sura2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.Data;
import models.PrefManager;
import models.Singleton;

/** Retos: the list, the detail, the trivia, photo and video submissions and recording. */
@RunWith(RobolectricTestRunner.class)
public class ChallengesTest {

    /**
     * Runs Steps.quiet after every test, the same call several tests make before their final
     * checks.
     */
    @After
    public void quiet() {
        Steps.quiet();
    }

    /** The retos tab lists the challenge posts, newest first; a row's button opens that challenge's detail. */
    @Test
    public void retosTabListsChallenges() {
        MainActivity main = Steps.login("ana.torres", "ana2024");
        main.findViewById(R.id.action_retos).performClick();
        // The tab swaps a fragment into frame_container, so waiting on FragmentRetos keeps the
        // recycler below from belonging to the previous tab.
        Steps.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof fragments.FragmentRetos);
        RecyclerView list = main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView().findViewById(R.id.recycler);
        // Three challenge posts are expected; the rows are checked in adapter order, newest first.
        Steps.waitFor(() -> list.getAdapter().getItemCount() == 3);

        // Each pair is the row's title and its points, as shown; all three rows share the same
        // limit-date text.
        String[][] rows = {{"TU MEJOR EXPERIENCIA", "25"}, {"FOTO DE TU PUESTO", "20"}, {"TRIVIA DEL SERVICIO", "30"}};
        for (int i = 0; i < rows.length; i++) {
            View row = row(list, i);
            assertEquals(rows[i][0], text(row, R.id.tituloChallenge));
            assertEquals(rows[i][1], text(row, R.id.tituloPuntos));
            assertEquals("Fecha límite : 31-12-2030", text(row, R.id.fechaLimite));
        }
        // Row 2 is the trivia, whose extras carry content 201, challenge 1 and type 3, the same
        // triple the trivia helpers use.
        row(list, 2).findViewById(R.id.viewDetailChallenge).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ChallegeDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(201, detail.getIntExtra("ContentID", 0));
        assertEquals(1, detail.getIntExtra("ChallengeID", 0));
        assertEquals(3, detail.getIntExtra("ChallengeTypeID", 0));
    }

    /** The detail shows the challenge; "Participar" opens the upload screen (types 1, 2) or the trivia (3). */
    @Test
    public void detailParticipateOpensUploadOrTrivia() {
        Steps.login("carlos.ruiz", "carlos2024");
        // Content 202, challenge 2, type 1 is the photo challenge, worth 20 points.
        ActivityController<ChallegeDetailActivity> screen = detail(202, 2, 1);
        ChallegeDetailActivity photo = screen.get();
        assertEquals("FOTO DE TU PUESTO", text(photo, R.id.txtTitle));
        assertEquals("20 Pts.", text(photo, R.id.txtPoints));
        assertEquals("Sube una foto de tu puesto de trabajo.", text(photo, R.id.description));

        // A like stays liked on the server when the detail loads again, back from its comments.
        photo.findViewById(R.id.layoutLike).performClick();
        // The like is checked in the UserContents table rather than on screen, since the server
        // call finishes after the click returns.
        Steps.waitFor(() -> liked(2, 202));
        photo.findViewById(R.id.layoutComment).performClick();
        assertEquals(CommentActivity.class.getName(), shadowOf(photo).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming stands for coming back from the comments screen; the blue icon
        // after resume must come from the stored like.
        screen.pause().resume();
        Steps.quiet();
        assertTrue(liked(2, 202));
        assertEquals(R.mipmap.like_blue, shadowOf(photo.findViewById(R.id.like).getBackground()).getCreatedFromResId());
        // A second tap removes the like, so UserContents ends as it started for the other tests.
        photo.findViewById(R.id.layoutLike).performClick();
        Steps.waitFor(() -> !liked(2, 202));
        photo.findViewById(R.id.BtnIsParticipated).performClick();
        TakePartUploadActivity upload = Steps.next(photo, TakePartUploadActivity.class);
        assertEquals("FOTO DE TU PUESTO", text(upload, R.id.txt_title));
        // The upload screen's type extra follows the challenge type, 1 for a photo.
        assertEquals(1, upload.getIntent().getIntExtra("type", 0));

        // The trivia detail (type 3) opens ChallengeQuestionActivity instead of the upload screen,
        // with its content id 201.
        ChallegeDetailActivity trivia = detail(201, 1, 3).get();
        trivia.findViewById(R.id.BtnIsParticipated).performClick();
        assertEquals(201, Steps.next(trivia, ChallengeQuestionActivity.class).ContentID);

        // Carlos has already sent his video (seed): the button says so and does nothing.
        ChallegeDetailActivity video = detail(203, 3, 2).get();
        assertEquals("Ya has participado", text(video, R.id.BtnIsParticipated));
        assertFalse(video.findViewById(R.id.BtnIsParticipated).isEnabled());
    }

    /**
     * A trivia answered page by page; with the minimum of right answers the result shows the
     * challenge's points, which are awarded, and sharing it opens ShareActivity with Redirect 2.
     */
    @Test
    public void triviaWithEnoughRightAnswersEarnsPoints() {
        Steps.login("laura.gomez", "laura2024");
        // Both counts are taken before answering, so the later checks expect exactly one more
        // notification and 30 more points.
        int awarded = pointsNotifications(3), points = points(3);
        ChallengeQuestionActivity quiz = trivia();
        assertEquals("Trivia del servicio", text(quiz, R.id.txtTitle));
        assertEquals("30 Pts.", text(quiz, R.id.txtPoints));
        // One dot per question; the trivia has three.
        assertEquals(3, ((LinearLayout) quiz.findViewById(R.id.layoutDots)).getChildCount());

        // The first answer is judged right and shows done, and the second is wrong and shows fail.
        // The third ends the quiz, so its icon isn't checked.
        assertIcon(R.drawable.done, answer(quiz, "Saludar y escuchar"));
        next(quiz, 1);
        assertIcon(R.drawable.fail, answer(quiz, "Diez"));
        next(quiz, 2);
        answer(quiz, "Puntos para redimir premios");
        // After the last answer the quiz finishes itself and starts the result screen that
        // Steps.next returns.
        Steps.waitFor(quiz::isFinishing);

        FinishChallengeActivity result = Steps.next(quiz, FinishChallengeActivity.class);
        // The result's texts fill in after loading; waiting on a non-empty title keeps them from
        // being read empty.
        Steps.waitFor(() -> text(result, R.id.title1).length() > 0);
        assertEquals("Trivia del servicio", text(result, R.id.title1));
        assertEquals("Puntos ganados : 30 Pts.", text(result, R.id.btnPoints));
        // Two right answers out of three reach the minimum, and btnCorrect ends with that count.
        assertTrue(text(result, R.id.btnCorrect).endsWith(" 2"));
        // Every answer is stored, right or wrong: three rows for user 3 on challenge 1.
        assertEquals(3, Data.where("ChallengeAnswers", "UserId", 3, "ChallengeId", 1).size());

        result.findViewById(R.id.shareResult).performClick();
        Intent share = shadowOf(result).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(2, share.getIntExtra("Redirect", 0));
        assertEquals(201, share.getIntExtra("ContentID", 0));
        // The points notification comes after sharing; waiting for exactly one more keeps the
        // balance check from running ahead of it.
        Steps.waitFor(() -> pointsNotifications(3) == awarded + 1);
        assertEquals("the trivia's points", points + 30, points(3));
        // Leaving the same result afterwards saves nothing more.
        result.findViewById(R.id.exitResult).performClick();
        Steps.quiet();
        assertEquals(awarded + 1, pointsNotifications(3));
        assertEquals(points + 30, points(3));
    }

    /**
     * The trivia's rules: "Siguiente" needs an answer, a wrong answer shows the fail icon and doesn't
     * count, below the minimum of right answers no points; leaving goes back to the retos tab.
     */
    @Test
    public void triviaRulesBelowTheMinimum() {
        Steps.login("jorge.diaz", "jorge2024");
        ChallengeQuestionActivity quiz = trivia();
        // Siguiente without an answer must leave the pager on its first page.
        quiz.findViewById(R.id.layoutNext).performClick();
        Steps.waitFor(() -> true);
        assertEquals(0, ((ViewPager) quiz.findViewById(R.id.view_pager)).getCurrentItem());

        // Only one answer of three is right, below the minimum, so the result shows 0 points
        // though a participation row is still stored.
        assertIcon(R.drawable.fail, answer(quiz, "Hablar del precio"));
        next(quiz, 1);
        assertIcon(R.drawable.done, answer(quiz, "Tres"));
        next(quiz, 2);
        answer(quiz, "Nada");
        Steps.waitFor(quiz::isFinishing);

        FinishChallengeActivity result = Steps.next(quiz, FinishChallengeActivity.class);
        Steps.waitFor(() -> text(result, R.id.title1).length() > 0);
        assertEquals("Puntos ganados : 0 Pts.", text(result, R.id.btnPoints));
        assertTrue(text(result, R.id.btnCorrect).endsWith(" 1"));
        assertFalse(Data.where("Participations", "UserId", 4, "ChallengeId", 1).isEmpty());

        result.findViewById(R.id.exitResult).performClick();
        // Exit returns to MainActivity carrying the fragment extra "retos".
        assertEquals("retos", Steps.next(result, MainActivity.class).getIntent().getStringExtra("fragment"));
    }

    /** A trivia result after the challenge's limit date saves no points, even with enough right answers. */
    @Test
    public void triviaPastItsLimitDateSavesNoPoints() {
        Steps.login("jorge.diaz", "jorge2024");
        int awarded = pointsNotifications(4);
        // The challenge's limit date is moved into the past and restored in finally, so later
        // tests see the original date even when an assertion fails.
        JsonObject challenge = Data.find("Challenges", "ChallengeId", 1);
        String limit = challenge.get("ChallengeLimitDate").getAsString();
        challenge.addProperty("ChallengeLimitDate", "31/12/2020 11:59:59 PM");
        try {
            // The extras are those the trivia hands over, claiming three right answers, more than
            // the two that earned points in the earlier test.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinishChallengeActivity.class)
                    .putExtra("ChallengeID", 1).putExtra("ContentId", 201).putExtra("questionCorrect", 3);
            FinishChallengeActivity result = Robolectric.buildActivity(FinishChallengeActivity.class, intent).setup().get();
            Steps.waitFor(() -> text(result, R.id.title1).length() > 0);
            result.findViewById(R.id.exitResult).performClick();
            Steps.quiet();
        } finally {
            challenge.addProperty("ChallengeLimitDate", limit);
        }
        // Exiting a result past the limit date leaves the points notifications unchanged.
        assertEquals(awarded, pointsNotifications(4));
    }

    /**
     * A photo picked from the gallery is shown, handed to the upload screen, uploaded and saved as
     * the user's participation; the result screen shows it and exits to the retos tab.
     */
    @Test
    public void photoSubmission() throws IOException {
        Steps.login("jorge.diaz", "jorge2024");
        // Counts are taken first, so the end checks are one more notification and 20 more points.
        int awarded = pointsNotifications(4), points = points(4);
        // Challenge 2, content 202, type 1: the photo challenge.
        ActivityController<TakePartUploadActivity> screen = uploadScreen(2, 202, 1);
        TakePartUploadActivity upload = screen.get();
        // Submit stays disabled until a file has been picked.
        assertFalse(upload.findViewById(R.id.finishChallege).isEnabled());
        MediaChallengeActivity media = pick(screen);

        media.findViewById(R.id.btnGallery).performClick();
        Intent gallery = shadowOf(media).getNextStartedActivity();
        assertEquals("image/*", gallery.getType());
        // A PNG from the backend's file store is used as the picked photo, so the upload can be
        // compared byte for byte.
        byte[] photo = Data.file("SocialContent/ImageProfile/4.png");
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver serves these bytes when the media screen opens the picked
        // uri.
        shadowOf(media.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo));
        // The gallery result is delivered as RESULT_OK with the uri as its data, as a picker would
        // return it.
        shadowOf(media).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(((ImageView) media.findViewById(R.id.imgPreview)).getDrawable() instanceof BitmapDrawable);

        FinishChallengeVideoImageActivity result = submit(screen, media);
        // submitted(4, 2) requires exactly one participation row and returns the file behind it.
        assertTrue(Arrays.equals(photo, submitted(4, 2)));
        assertNotNull(((BitmapDrawable) ((ImageView) result.findViewById(R.id.imageView)).getDrawable()).getBitmap());

        // Sharing, then exiting, saves the points once.
        result.findViewById(R.id.shareResult).performClick();
        // Sharing opens ShareActivity, and the points are checked only after exit, to show the
        // pair saves once.
        assertEquals(ShareActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        result.findViewById(R.id.exitResult).performClick();
        assertEquals("retos", Steps.next(result, MainActivity.class).getIntent().getStringExtra("fragment"));
        Steps.quiet();
        // One notification and 20 points after share and exit together: the save happens once.
        assertEquals(awarded + 1, pointsNotifications(4));
        assertEquals("the photo challenge's points", points + 20, points(4));
    }

    /**
     * A video submission: "Grabar video" opens the camera, which previews and records with Camera2 and
     * MediaRecorder; stopping hands the file back; it is uploaded and the result screen plays it.
     */
    @Test
    public void recordedVideoSubmission() throws IOException {
        Steps.login("ana.torres", "ana2024");
        // Camera and audio permissions are granted and a camera with id "0" is registered, so
        // CameraActivity has a device to open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        ActivityController<TakePartUploadActivity> screen = uploadScreen(3, 203, 2);
        MediaChallengeActivity media = pick(screen);
        assertEquals("Grabar video", text(media, R.id.btnCamera));

        media.findViewById(R.id.btnCamera).performClick();
        Intent record = shadowOf(media).getNextStartedActivity();
        // The intent the media screen started is replayed to build CameraActivity directly.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, record).setup().get();
        TextureView preview = camera.findViewById(R.id.texture);
        // When the texture isn't available yet, its listener is called by hand with a 640 by 480
        // surface to start the preview.
        if (!preview.isAvailable()) preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        TextView button = camera.findViewById(R.id.btnRecord);
        Steps.waitFor(() -> true);
        button.performClick();
        // The button reads "Detener" once recording has begun; the second tap stops it and
        // finishes the activity.
        Steps.waitFor(() -> "Detener".equals(button.getText().toString()));
        button.performClick();
        assertTrue(camera.isFinishing());
        // CameraActivity leaves the recording's path in PrefManager under "path"; it must name an
        // .mp4 file.
        String path = new PrefManager(camera).getValue("path", "");
        assertTrue(path.endsWith(".mp4"));
        // Robolectric's MediaRecorder writes nothing: the bytes a device would have encoded.
        byte[] video = "....ftypmp42 video".getBytes("UTF-8");
        // These bytes are written to the recorded path, so the upload can be compared with them.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(video);
        }

        // The camera result comes back canceled with no data. The path still reaches the
        // submission, as the Singleton check after submit shows.
        shadowOf(media).receiveResult(record, Activity.RESULT_CANCELED, null);
        FinishChallengeVideoImageActivity result = submit(screen, media);
        assertEquals(path, Singleton.getInstance().getVideoPath());
        // The upload is checked as the one participation of user 1 on challenge 3.
        assertTrue(Arrays.equals(video, submitted(1, 3)));
        assertEquals(View.VISIBLE, result.findViewById(R.id.videoView).getVisibility());
        // Once prepared the video plays by itself; its seek bar spans it and a touch pauses it.
        VideoView player = result.findViewById(R.id.videoView);
        // The shadow player has no real media, so the duration is set and onPrepared is fired by
        // hand; 4000 ms becomes the seek bar's max.
        shadowOf(player).setDuration(4000);
        shadowOf(player).getOnPreparedListener().onPrepared(null);
        assertTrue(player.isPlaying());
        assertEquals(4000, ((SeekBar) result.findViewById(R.id.seekBarVideo)).getMax());
        // A touch down on the playing video pauses it.
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertFalse(player.isPlaying());
    }

    /**
     * Builds the detail through setup with the three extras a list row passes. It waits for the
     * title to load and returns the controller, so callers can pause and resume it.
     */
    private static ActivityController<ChallegeDetailActivity> detail(int content, int challenge, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChallegeDetailActivity.class)
                .putExtra("ContentID", content).putExtra("ChallengeID", challenge).putExtra("ChallengeTypeID", type);
        ActivityController<ChallegeDetailActivity> detail = Robolectric.buildActivity(ChallegeDetailActivity.class, intent).setup();
        Steps.waitFor(() -> text(detail.get(), R.id.txtTitle).length() > 0);
        return detail;
    }

    private static int points(int user) {
        return Data.user(user).get("Points").getAsInt();
    }

    private static boolean liked(int user, int content) {
        // A like is a UserContents row of type 1 for that user and content.
        return !Data.where("UserContents", "UserId", user, "ContentId", content, "UserContentTypeId", 1).isEmpty();
    }

    /** The trivia as the detail's "Participar" opens it, once its first question shows. */
    private static ChallengeQuestionActivity trivia() {
        // Only ContentID is passed, the extra the detail's Participar sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChallengeQuestionActivity.class).putExtra("ContentID", 201);
        ChallengeQuestionActivity quiz = Robolectric.buildActivity(ChallengeQuestionActivity.class, intent).setup().get();
        // Ready once the questions have loaded, the current page is laid out and its three answers
        // are bound.
        Steps.waitFor(() -> quiz.questionsList != null && page(quiz) != null && answers(quiz).getChildCount() == 3);
        assertEquals("¿Qué es lo primero al atender a un cliente?", ((TextView) page(quiz).findViewById(R.id.StrQuestion)).getText().toString());
        return quiz;
    }

    /** The pager's page on screen, or null before it is laid out. */
    private static View page(ChallengeQuestionActivity quiz) {
        ViewPager pager = quiz.findViewById(R.id.view_pager);
        // ViewPager keeps neighbouring pages as children too, so the current page is found by
        // matching its question text rather than by child index.
        String question = quiz.questionsList.get(pager.getCurrentItem()).getQuestion();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (question.equals(((TextView) page.findViewById(R.id.StrQuestion)).getText().toString())) return page;
        }
        return null;
    }

    private static RecyclerView answers(ChallengeQuestionActivity quiz) {
        return page(quiz).findViewById(R.id.listQuestions);
    }

    /** Taps an answer of the question on screen; returns its icon once the server has judged it. */
    private static ImageView answer(ChallengeQuestionActivity quiz, String answer) {
        RecyclerView list = answers(quiz);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (answer.equals(text(row, R.id.titulo))) {
                row.performClick();
                ImageView icon = row.findViewById(R.id.icon);
                // The icon gets a drawable once the answer is judged. The last answer may finish
                // the activity instead, so either condition ends the wait.
                Steps.waitFor(() -> icon.getDrawable() != null || quiz.isFinishing());
                return icon;
            }
        }
        // No bound row with that text fails the test.
        throw new AssertionError("no answer " + answer);
    }

    private static void next(ChallengeQuestionActivity quiz, int page) {
        quiz.findViewById(R.id.layoutNext).performClick();
        // Waits until the pager shows the given page and that page's three answers are bound.
        Steps.waitFor(() -> ((ViewPager) quiz.findViewById(R.id.view_pager)).getCurrentItem() == page
                && page(quiz) != null && answers(quiz).getChildCount() == 3);
    }

    private static void assertIcon(int drawable, ImageView icon) {
        // Compares by the resource id Robolectric records for the drawable's creation.
        assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** The upload screen as the detail's "Participar" opens it. */
    private static ActivityController<TakePartUploadActivity> uploadScreen(int challenge, int content, int type) {
        // Title and points are fixed sample values; the type extra repeats the challenge type.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TakePartUploadActivity.class)
                .putExtra("ChallengeID", challenge).putExtra("ContentID", content).putExtra("ChallengeTypeID", type)
                .putExtra("type", type).putExtra("txtTitle", "RETO").putExtra("txtPoints", "20 Pts.");
        return Robolectric.buildActivity(TakePartUploadActivity.class, intent).setup();
    }

    /** "Cargar" opens the media screen over the upload screen. */
    private static MediaChallengeActivity pick(ActivityController<TakePartUploadActivity> screen) {
        screen.get().findViewById(R.id.btnCargar).performClick();
        MediaChallengeActivity media = Steps.next(screen.get(), MediaChallengeActivity.class);
        // The upload screen is paused and stopped as Android does when the media screen covers it;
        // submit later restarts it.
        screen.pause().stop();
        return media;
    }

    /** "Continuar" on the media screen, back to the upload screen, then its submit: returns the result screen. */
    private static FinishChallengeVideoImageActivity submit(ActivityController<TakePartUploadActivity> screen, MediaChallengeActivity media) {
        assertTrue(media.findViewById(R.id.btnAccept).isEnabled());
        media.findViewById(R.id.btnAccept).performClick();
        // Continuar must finish the media screen before the upload screen comes back.
        assertTrue(media.isFinishing());
        // Restarting and resuming brings the upload screen back, where the picked file must now
        // enable submit.
        TakePartUploadActivity upload = screen.restart().resume().get();
        assertTrue(upload.findViewById(R.id.finishChallege).isEnabled());
        upload.findViewById(R.id.finishChallege).performClick();
        // Submit uploads, then finishes the upload screen and starts the result screen.
        Steps.waitFor(upload::isFinishing);
        return Steps.next(upload, FinishChallengeVideoImageActivity.class);
    }

    /** The file the server keeps as a user's submission to a challenge. */
    private static byte[] submitted(int user, int challenge) {
        List<JsonObject> found = Data.where("Participations", "UserId", user, "ChallengeId", challenge);
        assertEquals(1, found.size());
        String url = found.get(0).get("FilePath").getAsString();
        // The stored FilePath is cut after "/WebAPI/" (8 characters) to get the key in Data's
        // files: a path ending in "/WebAPI/Uploads/x.png" gives "Uploads/x.png".
        return Data.file(url.substring(url.indexOf("/WebAPI/") + 8));
    }

    /** How many challenge points notifications (type 5, Singleton.SaveUserPoints) a user has in Firebase. */
    private static int pointsNotifications(int user) {
        // A null node means no notifications. Otherwise only entries whose NotificationTypeId
        // reads "5" are counted, whether it is stored as a number or as text.
        Object node = Steps.read("notifications/" + user);
        int count = 0;
        if (node != null)
            for (Object n : ((Map<?, ?>) node).values())
                if ("5".equals(String.valueOf(((Map<?, ?>) n).get("NotificationTypeId")))) count++;
        return count;
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling first lets a position beyond the laid-out rows get a holder; the wait ends
        // once it is bound.
        list.scrollToPosition(position);
        Steps.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int id) {
        // Searches the whole window from its decor view, dialogs' own windows excluded.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
