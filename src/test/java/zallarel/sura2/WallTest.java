/*
 * Drives the wall, and the screens its rows open, through Robolectric against the in-process
 * backend whose tables live in Data. Each test seeds rows with post() or comment(), logs a user in
 * through Steps.login and acts on rows, dialogs, menus and activity results. It then waits with
 * waitFor until the effect shows in the adapter, in a Data table or in a Firebase notification
 * read by notified(). Helpers such as posts() and ids() rebuild the order the wall should show so
 * it can be compared with the adapter. Seeding takes the Data class lock, and @After drains all
 * requests so a late reply cannot reach the next test.
 */
package zallarel.sura2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zallarel.sura2.Steps.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import adapters.ShareAdapter;
import adapters.ViewHolderWall;
import adapters.WallAdapter;
import backend.Data;
import models.PrefManager;

/** The wall, its rows and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class WallTest {

    @After
    public void quiet() {
        // Waits until no Volley queue, Retrofit call or running AsyncTask is left. Otherwise a
        // reply meant for this test could write into the Data tables or views that the next test
        // has just set up.
        Steps.quiet();
    }

    @Test
    public void theFeedShowsTheHeaderPagesOnScrollAndRefreshes() throws Exception {
        // Logging in also starts the backend and clears the app's static caches, so the wall below
        // belongs to this session alone.
        MainActivity main = Steps.login("ana.torres", "ana2024");
        assertEquals("Ana Torres", ((TextView) main.findViewById(R.id.txtNombre)).getText().toString());
        // The expected wall is every active non-comment post, newest first. The assertions take
        // slices of five, so each page must add exactly five rows.
        List<JsonObject> wall = posts(0);
        // The first request returns one page of five rows.
        waitFor(() -> adapter(main).getItemCount() == 5);
        assertEquals(ids(wall.subList(0, 5)), ids(adapter(main)));

        scrollDown(list(main));
        // Math.min keeps the check valid when fewer than ten posts exist: with 7 active posts the
        // list should hold 7 rows, not 10.
        waitFor(() -> adapter(main).getItemCount() == Math.min(10, wall.size()));
        assertEquals(ids(wall.subList(0, Math.min(10, wall.size()))), ids(adapter(main)));

        // A post is added after the load, so only a refresh can show it. The refresh must return
        // to a single page of five with this new id on top.
        int added = post(2, 1, "Nuevo en el muro", "");
        pullToRefresh(main.findViewById(R.id.loading));
        waitFor(() -> adapter(main).getItemCount() == 5 && adapter(main).items.get(0).getContentId().equals("" + added));
    }

    @Test
    public void theFeedAsksForAPageOnceAndRetriesATimedOutPageBelowTheOthers() {
        // Six extra posts make sure more than ten posts exist, so the first two pages are full and
        // a third page exists for the timed-out request.
        for (int i = 0; i < 6; i++) post(2, 1, "Relleno " + i, "");
        List<JsonObject> wall = posts(0);
        MainActivity main = Steps.login("ana.torres", "ana2024");
        waitFor(() -> adapter(main).getItemCount() == 5);
        // Draining here ensures the end-of-list scroll below is the only request that can add
        // rows.
        Steps.quiet();
        // More scroll events at the end of the list before the server answers for the next page.
        synchronized (Data.class) {
            // Three end-of-list events reach the list while this thread holds the Data lock. The
            // assertion after quiet() requires that together they added only one page, giving ten
            // rows rather than fifteen.
            scrollDown(list(main));
            // Scrolling up 10 pixels and back down past the end gives the scroll listener a second
            // and a third end-of-list event.
            list(main).scrollBy(0, -10);
            list(main).scrollBy(0, 100000);
        }
        Steps.quiet();
        // The second page must sit right below the first: posts 0 to 4, then 5 to 9.
        assertEquals(ids(wall.subList(0, 10)), ids(adapter(main)));

        // Steps.timesOut shortens the Volley timeout to 300 ms and returns the retry dialog. Its
        // negative button must send the same page again.
        Steps.timesOut(() -> scrollDown(list(main))).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> adapter(main).getItemCount() > 10);
        // The retried page is appended below the ten rows already there, not placed above them or
        // doubled. Math.min covers a wall with fewer than fifteen posts.
        assertEquals(ids(wall.subList(0, Math.min(15, wall.size()))), ids(adapter(main)));
    }

    @Test
    public void likeAndUnlikeChangeTheCountAndOnlyTheLikeNotifiesTheOwner() {
        // User 3 owns the post and user 2 likes it, so notified(3, 1, 2, post) counts like notices
        // sent to the owner from the liker.
        int post = post(3, 1, "Para dar me gusta", "");
        MainActivity main = Steps.login("carlos.ruiz", "carlos2024");
        ViewHolderWall row = row(main, post);

        row.layoutLike.performClick();
        // The count changes as soon as the tap is handled, before the server has answered.
        assertEquals("1", row.countLike.getText().toString());
        waitFor(() -> likes(post) == 1 && notified(3, 1, 2, post) == 1);
        Steps.quiet();
        // The number of Volley network threads after the first request is the baseline for the
        // check at the end.
        int threads = dispatchers();

        row.layoutLike.performClick();
        assertEquals("0", row.countLike.getText().toString());
        waitFor(() -> likes(post) == 0);
        // Unliking removes the like row but sends no notice, so the count stays at the one left by
        // the like.
        assertEquals(1, notified(3, 1, 2, post));
        // Each tap's request leaves no request threads running once it has answered.
        waitFor(() -> dispatchers() <= threads);
    }

    @Test
    public void likingOnesOwnOrTheServicesPostNotifiesNobody() {
        // The logged-in user owns the first post and user 10 owns the second. A like on either
        // must reach the server without creating a notice.
        int own = post(4, 1, "Mi propia publicación", "");
        int service = post(10, 1, "Aviso del servicio", "");
        MainActivity main = Steps.login("jorge.diaz", "jorge2024");

        row(main, own).layoutLike.performClick();
        row(main, service).layoutLike.performClick();
        // Waiting for both likes first ensures that any notice the app would send has had a chance
        // to be written before the zero checks.
        waitFor(() -> likes(own) == 1 && likes(service) == 1);
        assertEquals(0, notified(4, 1, 4, own));
        assertEquals(0, notified(10, 1, 4, service));
    }

    @Test
    public void savingAPostShowsContenidoGuardado() {
        int post = post(2, 1, "Para guardar", "");
        MainActivity main = Steps.login("laura.gomez", "laura2024");
        // The row's report button opens a dialog whose options include saving and reporting.
        row(main, post).layoutReport.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.SaveContent).performClick();

        // The toast is checked right after the tap. The stored row is awaited separately below,
        // with user content type 2 meaning a saved post.
        assertEquals("Contenido guardado", ShadowToast.getTextOfLatestToast());
        waitFor(() -> Data.where("UserContents", "UserId", 3, "ContentId", post, "UserContentTypeId", 2).size() == 1);
    }

    @Test
    public void aReportNeedsAReasonAndReason12AlsoAText() {
        int post = post(2, 1, "Para reportar", "");
        MainActivity main = Steps.login("ana.torres", "ana2024");
        row(main, post).layoutReport.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ReportContent).performClick();
        // Steps.next asserts that the report option started ReportActivity and then builds it from
        // that intent.
        ReportActivity report = Steps.next(main, ReportActivity.class);
        RecyclerView reasons = report.findViewById(R.id.lista);
        // The reason list must hold one row for each entry of the ContentReportTypes table.
        waitFor(() -> reasons.getAdapter() != null && reasons.getAdapter().getItemCount() == Data.list("ContentReportTypes").size());

        // Sending stays disabled until a reason is chosen.
        assertFalse(report.findViewById(R.id.btn).isEnabled());
        // The row at position 3 must read Otro; scrolling it into view lets its holder be bound
        // before it is read.
        reasons.scrollToPosition(3);
        waitFor(() -> reasons.findViewHolderForAdapterPosition(3) != null);
        TextView other = reasons.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.titulo);
        assertEquals("Otro", other.getText().toString());
        other.performClick();
        assertTrue(report.findViewById(R.id.btn).isEnabled());
        report.findViewById(R.id.btn).performClick();
        // This reason also needs a text: sending with an empty field sets an error on the field
        // instead of sending.
        assertEquals("Ingrese el motivo", ((EditText) report.findViewById(R.id.txt)).getError().toString());

        ((EditText) report.findViewById(R.id.txt)).setText("Publicidad");
        report.findViewById(R.id.btn).performClick();
        waitFor(report::isFinishing);
        assertEquals("Publicación reportada exitosamente.", ShadowToast.getTextOfLatestToast());
        // The stored report is a UserContents row of type 3 from user 1 with reason id 12 and the
        // typed description.
        List<JsonObject> reports = Data.where("UserContents", "UserId", 1, "ContentId", post, "UserContentTypeId", 3);
        assertEquals(1, reports.size());
        assertEquals(12, reports.get(0).get("ReportTypeId").getAsInt());
        assertEquals("Publicidad", reports.get(0).get("ReportDescription").getAsString());
    }

    @Test
    public void theCommentsOfAPhotoPostOpenFromItsRowAndOneIsAdded() {
        // A photo post (type 3) with a file path, which carries one existing comment.
        int photo = post(2, 3, "Foto del equipo", "https://wall.example/WebAPI/SocialContent/Events/104.jpg");
        comment(3, photo, "¡Qué bien!");
        MainActivity main = Steps.login("jorge.diaz", "jorge2024");
        row(main, photo).layoutComment.performClick();
        Intent intent = shadowOf(main).peekNextStartedActivity();
        // The comment button opens CommentActivity with Redirect set to 1 for this photo row.
        assertEquals(1, intent.getIntExtra("Redirect", -1));
        CommentActivity comments = Steps.next(main, CommentActivity.class);
        RecyclerView list = comments.findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter() != null);
        // Only the comment seeded above is listed, and the poster's picture has a drawable once
        // loaded.
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(((ImageView) comments.findViewById(R.id.photoProfile)).getDrawable());

        ((TextView) comments.findViewById(R.id.txtComment)).setText("Excelente foto");
        comments.findViewById(R.id.send).performClick();
        waitFor(comments::isFinishing);
        // The new comment is stored as a content of type 5 whose parent is the photo, written by
        // user 4.
        List<JsonObject> added = Data.where("Contents", "ContentParentId", photo, "UserId", 4, "ContentTypeId", 5);
        assertEquals("Excelente foto", added.get(0).get("strContent").getAsString());
        // The photo's owner, user 2, must get a comment notice (type 2) from user 4.
        waitFor(() -> notified(2, 2, 4, photo) == 1);
    }

    @Test
    public void aCommentTheServerRefusesKeepsTheScreenOpenAndCanBeSentAgain() {
        int post = post(2, 1, "Se borrará pronto", "");
        MainActivity main = Steps.login("laura.gomez", "laura2024");
        // The extras match what a notification would pass: the post id and the owner's user id.
        Intent intent = new Intent(main, CommentActivity.class).putExtra("ContentID", post).putExtra("UserTo", 2);
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        waitFor(() -> ((RecyclerView) comments.findViewById(R.id.recycler)).getAdapter() != null);
        // The post is removed meanwhile, so the server saves no comment on it.
        synchronized (Data.class) {
            // The row is removed under the Data lock, so the backend sees either the full table or
            // the table without it.
            Data.list("Contents").remove(Data.find("Contents", "ContentId", post));
        }

        ((TextView) comments.findViewById(R.id.txtComment)).setText("¿Sigue aquí?");
        comments.findViewById(R.id.send).performClick();
        // The refused send shows an alert dialog, and the screen stays open with no notice sent.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog error = ShadowDialog.getLatestDialog();
        assertFalse(comments.isFinishing());
        assertEquals(0, notified(2, 2, 3, post));
        error.dismiss();
        // After dismissing the error, a second send must still be possible; it is refused again,
        // so the screen must stay open.
        comments.findViewById(R.id.send).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != error);
        Steps.quiet();
        assertFalse(comments.isFinishing());

        // Opened again, as from a notification: the removed post offers a retry.
        Dialog refused = ShadowDialog.getLatestDialog();
        // A fresh CommentActivity for the removed post must show its own alert, checked by its
        // negative button reading Reintentar.
        Robolectric.buildActivity(CommentActivity.class, intent).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != refused && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Reintentar", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void sharingTheThirdRowToOnesWallAddsTheSharedPostAndReturnsToTheWall() {
        // Two newer posts follow this one, so it is the third row, at adapter position 2.
        int post = post(3, 1, "Vale la pena compartir", "");
        post(2, 1, "Más reciente", "");
        post(2, 1, "La más reciente", "");
        MainActivity main = Steps.login("ana.torres", "ana2024");
        ViewHolderWall row = row(main, post);
        assertEquals(2, row.getAdapterPosition());
        row.layoutShare.performClick();
        // The share dialog's option for sharing to one's own wall opens ShareActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.ShareWithFriends).performClick();
        ShareActivity share = Steps.next(main, ShareActivity.class);
        // Sending needs the options menu, so the test waits until the menu exists and the header
        // shows the author's name.
        waitFor(() -> "Laura Gómez".equals(((TextView) share.findViewById(R.id.txtNombre)).getText().toString()) && share.menu != null);

        ((TextView) share.findViewById(R.id.txtComment)).setText("Miren esto");
        // The Shares count is taken before sending so that exactly one new share row can be
        // checked.
        int shares = Data.list("Shares").size();
        // Item 0 of the options menu is the send action.
        share.onOptionsItemSelected(share.menu.getItem(0));
        // The post's owner, user 3, gets a type 2 notice from user 1 once the share is saved.
        waitFor(() -> share.isFinishing() && notified(3, 2, 1, post) == 1);
        Steps.quiet();
        // Saved and shared once, returning to the wall once.
        assertEquals(shares + 1, Data.list("Shares").size());
        // The share is stored as a new type 1 content by user 1, with the shared post as its
        // parent and the typed text.
        List<JsonObject> shared = Data.where("Contents", "ContentParentId", post, "UserId", 1, "ContentTypeId", 1);
        assertEquals("Miren esto", shared.get(0).get("strContent").getAsString());
        // Exactly one activity is started on return: MainActivity with no fragment extra. The null
        // from the second read shows that the return was not doubled.
        Intent back = shadowOf(share).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertNull(back.getStringExtra("fragment"));
        assertNull(shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void aShareTheServerRefusesCanBeSentAgain() {
        int post = post(3, 1, "Retirada un momento", "");
        MainActivity main = Steps.login("ana.torres", "ana2024");
        row(main, post).layoutShare.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ShareWithFriends).performClick();
        ShareActivity share = Steps.next(main, ShareActivity.class);
        waitFor(() -> share.menu != null && ((TextView) share.findViewById(R.id.contentText)).getText().length() > 0);

        // The post is taken down while the screen is open: the save is refused.
        JsonObject taken = Data.find("Contents", "ContentId", post);
        // Removing the post from Contents makes the backend refuse the save while the screen stays
        // open.
        Data.list("Contents").remove(taken);
        share.onOptionsItemSelected(share.menu.getItem(0));
        Steps.quiet();
        assertFalse(share.isFinishing());
        // Back up, the next press shares it.
        Data.add("Contents", taken);
        share.onOptionsItemSelected(share.menu.getItem(0));
        waitFor(share::isFinishing);
        // Only one content with this parent exists, so the refused attempt stored nothing.
        assertEquals(1, Data.where("Contents", "ContentParentId", post, "UserId", 1).size());
    }

    @Test
    public void aPrivateMessageWritesThePostIntoTheChatsOfTheChosenUsers() {
        int post = post(3, 1, "Mensaje privado de prueba", "");
        MainActivity main = Steps.login("ana.torres", "ana2024");
        row(main, post).layoutShare.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.SendAsPrivateMsg).performClick();
        ShareActivity share = Steps.next(main, ShareActivity.class);
        waitFor(() -> share.menu != null && ((TextView) share.findViewById(R.id.contentText)).getText().length() > 0);

        // With no recipient chosen, the send is refused with a toast and nothing is sent.
        share.onOptionsItemSelected(share.menu.getItem(0));
        assertEquals("Debes seleccionar por lo menos un destinatario", ShadowToast.getTextOfLatestToast());
        // The recipients are the followed users (UsersAPI/GetUserFollow); user 2 is followed by user 1.
        ((ShareAdapter) ((RecyclerView) share.findViewById(R.id.recycler)).getAdapter()).getSelected().add("2");
        ((TextView) share.findViewById(R.id.txtComment)).setText("Mira esto");
        share.onOptionsItemSelected(share.menu.getItem(0));
        // The main looper is run for two seconds so that delayed posts, such as the toast and the
        // finish, can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor(share::isFinishing);
        assertEquals("Enviado correctamente", ShadowToast.getTextOfLatestToast());

        // The chat is found by its member map, where key 1 maps to 2. Firebase returns whole
        // numbers as Long, hence Long.valueOf(2).
        String chat = null;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) Steps.read("chats")).entrySet())
            if (Long.valueOf(2).equals(((Map<?, ?>) e.getValue()).get("1"))) chat = (String) e.getKey();
        assertNotNull(chat);
        boolean found = false;
        for (Object m : ((Map<?, ?>) Steps.read("messages/" + chat)).values()) {
            Map<?, ?> message = (Map<?, ?>) m;
            // The message must carry the post id, the typed text and the post's text. A date
            // string ending in 1970, as a zero timestamp would format, fails the check.
            found |= ((Number) message.get("contentId")).intValue() == post && "Mira esto".equals(message.get("message"))
                    && "Mensaje privado de prueba".equals(message.get("contentText")) && !((String) message.get("date")).endsWith(" 1970");
        }
        assertTrue(found);
        // The receiver's last/2/time node must also have been written.
        assertNotNull(Steps.read("last/2/time"));
    }

    @Test
    public void aTextPostIsPublishedAndShownAtTheTopOnReturn() {
        MainActivity main = Steps.login("carlos.ruiz", "carlos2024");
        // The author's points are read before publishing, so the increase can be checked against
        // this value.
        int points = Data.user(2).get("Points").getAsInt();
        ExpressYourselfActivity express = openExpress(main);
        ((EditText) express.findViewById(R.id.txtExpresate)).setText("Hoy ayudamos a veinte clientes");
        // The menu item expresate is the publish action; openExpress has already waited for the
        // menu to exist.
        express.onOptionsItemSelected(express.menu.findItem(R.id.expresate));
        waitFor(express::isFinishing);
        assertEquals("Publicado exitosamente", ShadowToast.getTextOfLatestToast());
        // The newest type 1 content by user 2 is the last matching row, in the same order that
        // posts() reverses.
        JsonObject saved = last(Data.where("Contents", "UserId", 2, "ContentTypeId", 1));
        assertEquals("Hoy ayudamos a veinte clientes", saved.get("strContent").getAsString());
        int id = saved.get("ContentId").getAsInt();

        // The post earns the points of account type 11.
        waitFor(() -> Data.user(2).get("Points").getAsInt() == points + 5);

        // Pausing and resuming the main screen makes it reload, and the new post must come back on
        // top.
        returnTo(main);
        waitFor(() -> adapter(main).getItemCount() > 0 && adapter(main).items.get(0).getContentId().equals("" + id));
    }

    @Test
    public void aBlankPostOrOneOf500CharactersIsRefused() {
        MainActivity main = Steps.login("laura.gomez", "laura2024");
        ExpressYourselfActivity express = openExpress(main);
        EditText text = express.findViewById(R.id.txtExpresate);
        // The Contents size is taken first, so both refusals can be shown to store nothing.
        int contents = Data.list("Contents").size();

        // Text made only of spaces counts as empty.
        text.setText("   ");
        express.onOptionsItemSelected(express.menu.findItem(R.id.expresate));
        assertEquals("Este campo no puede estar vacío", text.getError().toString());
        // Builds a text of exactly 500 characters: 500 NUL characters, each replaced by 'a'.
        text.setText(new String(new char[500]).replace('\0', 'a'));
        express.onOptionsItemSelected(express.menu.findItem(R.id.expresate));
        // The error asks to delete 0 characters, so a text of exactly 500 is refused even though
        // nothing is over the limit.
        assertEquals("El límite son 500 caracteres, debes borrar 0", text.getError().toString());
        // One second of frames lets any posted work run before the checks that the screen stayed
        // open and no content was added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(express.isFinishing());
        assertEquals(contents, Data.list("Contents").size());
    }

    @Test
    public void aPhotoFromTheGalleryIsUploadedAndPosted() throws Exception {
        MainActivity main = Steps.login("jorge.diaz", "jorge2024");
        main.findViewById(R.id.layoutPhoto).performClick();
        // The photo button passes type "1" to MediaWallActivity.
        assertEquals("1", shadowOf(main).peekNextStartedActivity().getStringExtra("type"));
        MediaWallActivity media = Steps.next(main, MediaWallActivity.class);
        media.findViewById(R.id.btnGallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(media).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The picked image is a file from the backend's store, so the upload can later be compared
        // with it byte for byte.
        byte[] bytes = Data.file("SocialContent/Wall/102.jpg");
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves these bytes for the picked URI, as a gallery provider would.
        shadowOf(media.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        shadowOf(media).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

        // User 4's new type 3 content must hold these bytes and the empty-checked text.
        publish(media, "Mi puesto de trabajo", 4, 3, bytes);
    }

    @Test
    public void aPhotoTakenWithTheCameraIsUploadedAndPosted() throws Exception {
        MainActivity main = Steps.login("carlos.ruiz", "carlos2024");
        main.findViewById(R.id.layoutPhoto).performClick();
        MediaWallActivity media = Steps.next(main, MediaWallActivity.class);
        // The camera permission is granted before the tap, so the click goes straight to the
        // capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        media.findViewById(R.id.btnCamera).performClick();
        ShadowActivity.IntentForResult take = shadowOf(media).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
        // The app names the output URI, and the test writes the image there as a camera app would.
        Uri output = take.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        byte[] bytes = Data.file("SocialContent/Challenges/202.jpg");
        try (java.io.OutputStream out = media.getContentResolver().openOutputStream(output)) {
            out.write(bytes);
        }
        // The result carries no data because the image is already at the output URI.
        shadowOf(media).receiveResult(take.intent, Activity.RESULT_OK, null);

        publish(media, "Recién tomada", 2, 3, bytes);
    }

    @Test
    public void aVideoRecordedWithTheCameraIsUploadedAndPosted() throws Exception {
        MainActivity main = Steps.login("laura.gomez", "laura2024");
        main.findViewById(R.id.layoutVideo).performClick();
        MediaWallActivity media = Steps.next(main, MediaWallActivity.class);
        media.findViewById(R.id.btnCamera).performClick();
        ShadowActivity.IntentForResult record = shadowOf(media).getNextStartedActivityForResult();
        // Video is recorded with the app's own CameraActivity rather than a system intent.
        assertEquals(CameraActivity.class.getName(), record.intent.getComponent().getClassName());
        File video = new File(media.getCacheDir(), "grabacion.mp4");
        // The upload is compared by bytes only, so any content works for the video file.
        byte[] bytes = "not really an mp4, but bytes all the same".getBytes("UTF-8");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(bytes);
        }
        // The activity is built without setup and given the file path, then exit() is called as if
        // recording had ended.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, record.intent).get();
        camera.path = video.getAbsolutePath();
        camera.exit();
        // Even with RESULT_CANCELED, publish() expects the button to be enabled and these bytes to
        // be uploaded.
        shadowOf(media).receiveResult(record.intent, Activity.RESULT_CANCELED, null);

        // Video content is type 2 for user 3, and an empty text is accepted.
        publish(media, "", 3, 2, bytes);
    }

    @Test
    public void eventsArePaged() {
        // Nine events (type 4) by user 10 ensure the second page is full and a third page exists.
        for (int i = 0; i < 9; i++) post(10, 4, "Evento " + i, "");
        List<JsonObject> events = posts(4);
        MainActivity main = Steps.login("carlos.ruiz", "carlos2024");
        main.findViewById(R.id.layoutEvent).performClick();
        EventActivity activity = Steps.next(main, EventActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // EventActivity uses the same five-row paging as the wall.
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        assertEquals(ids(events.subList(0, 5)), ids((WallAdapter) list.getAdapter()));
        Steps.quiet();

        // The next page goes below the first, once, however many scroll events come before the server answers.
        synchronized (Data.class) {
            scrollDown(list);
            list.scrollBy(0, -10);
            list.scrollBy(0, 100000);
        }
        Steps.quiet();
        // The burst of scroll events added one page, giving ten rows.
        assertEquals(ids(events.subList(0, 10)), ids((WallAdapter) list.getAdapter()));

        // A page that times out stops the spinner, and its retry adds it below.
        Steps.timesOut(() -> scrollDown(list)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the timeout and the retry tap, the refresh spinner must be stopped.
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.loading)).isRefreshing());
        List<String> three = ids(events.subList(0, Math.min(15, events.size())));
        // The retried page appends at most five more events below the ten.
        waitFor(() -> ids((WallAdapter) list.getAdapter()).equals(three));

        // Back on the screen, it shows the first page again, no row twice.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        // Pausing and resuming the screen must reset the list to the first page, with no row shown
        // twice.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        Steps.quiet();
        assertEquals(ids(events.subList(0, 5)), ids((WallAdapter) list.getAdapter()));
    }

    @Test
    public void aPostCommentedFromANotificationIsRefreshedOnReturn() {
        int post = post(2, 1, "Coméntame", "");
        MainActivity main = Steps.login("laura.gomez", "laura2024");
        ViewHolderWall row = row(main, post);
        // The count is zero before the comment; the check at the end needs the row to be refreshed
        // from the server.
        assertEquals("0", row.countComment.getText().toString());

        // As the notification list opens it: the post and its owner.
        Intent intent = new Intent(main, CommentActivity.class).putExtra("ContentID", post).putExtra("UserTo", 2);
        // The screen is opened directly with the notification's extras, not from the wall row.
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        waitFor(() -> ((RecyclerView) comments.findViewById(R.id.recycler)).getAdapter() != null);
        ((TextView) comments.findViewById(R.id.txtComment)).setText("Buen punto");
        comments.findViewById(R.id.send).performClick();
        waitFor(comments::isFinishing);
        // A comment on user 2's post from user 3 sends one type 2 notice.
        assertEquals(1, notified(2, 2, 3, post));

        returnTo(main);
        // This post is the newest, so it is row 0, and on resume its count and latest comment are
        // reloaded.
        waitFor(() -> adapter(main).items.get(0).getCountComment() == 1);
        assertEquals("Buen punto", adapter(main).items.get(0).getComments().get(0).getComment());
    }

    @Test
    public void aRowOpensItsAuthorsProfile() {
        // The second post is newer and owned by the logged-in user, user 1.
        int theirs = post(3, 1, "De Laura", "");
        int mine = post(1, 1, "De Ana", "");
        MainActivity main = Steps.login("ana.torres", "ana2024");

        row(main, theirs).pictureUser.performClick();
        // The profile is started from the application context, hence the NEW_TASK flag and the
        // intent read from the application's shadow.
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue((profile.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Another user's profile gets that user's id and showButtons true; one's own profile gets
        // showButtons false.
        assertEquals(3, profile.getIntExtra("userIdFollow", 0));
        assertTrue(profile.getBooleanExtra("showButtons", false));
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
        waitFor(() -> "Laura Gómez".equals(((TextView) screen.findViewById(R.id.txtNombre)).getText().toString()));

        row(main, mine).nameUser.performClick();
        Intent own = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(1, own.getIntExtra("userIdFollow", 0));
        assertFalse(own.getBooleanExtra("showButtons", true));
    }

    // --- helpers

    private static void publish(MediaWallActivity media, String text, int user, int type, byte[] bytes) throws Exception {
        // Publishing is enabled only once a picture or video has been received.
        assertTrue(media.findViewById(R.id.btnPublish).isEnabled());
        ((EditText) media.findViewById(R.id.txtContent)).setText(text);
        // The count before publishing is taken so that exactly one new row can be asserted.
        int before = Data.where("Contents", "UserId", user, "ContentTypeId", type).size();
        media.findViewById(R.id.btnPublish).performClick();
        waitFor(media::isFinishing);
        assertEquals("Publicado exitosamente", ShadowToast.getTextOfLatestToast());
        List<JsonObject> posts = Data.where("Contents", "UserId", user, "ContentTypeId", type);
        assertEquals(before + 1, posts.size());
        JsonObject post = last(posts);
        assertEquals(text, post.get("strContent").getAsString());
        // The id of the new post must also be stored in PrefManager as the changed content.
        assertEquals(post.get("ContentId").getAsInt(), new PrefManager(media).getContentChanged());
        String url = post.get("FilePath").getAsString();
        assertTrue(url.startsWith("https://wall.example/WebAPI/"));
        // The URL prefix is stripped to give the backend's file key, and the stored bytes must
        // equal the bytes sent.
        assertArrayEquals(bytes, Data.file(url.substring("https://wall.example/WebAPI/".length())));
    }

    private static ExpressYourselfActivity openExpress(MainActivity main) {
        main.findViewById(R.id.layoutExpress).performClick();
        ExpressYourselfActivity express = Steps.next(main, ExpressYourselfActivity.class);
        // Its onOptionsItemSelected needs the menu, which is created after setup, so the helper
        // waits for it.
        waitFor(() -> express.menu != null);
        return express;
    }

    /** Another user's post (or event, type 4), newest on the wall; returns its id. */
    private static int post(int user, int type, String text, String file) {
        // Taking the Data lock makes nextId and add happen as one step, so two writers cannot get
        // the same ContentId.
        synchronized (Data.class) {
            JsonObject o = new JsonObject();
            o.addProperty("ContentId", Data.nextId("Contents", "ContentId"));
            o.addProperty("UserId", user);
            o.addProperty("ContentTypeId", type);
            o.addProperty("ContentType", "");
            o.addProperty("strContent", text);
            o.addProperty("ContentDescription", "");
            o.addProperty("FilePath", file);
            o.addProperty("IsActive", true);
            // Event_Type is 1 only for events (type 4) and 0 for everything else.
            o.addProperty("Event_Type", type == 4 ? 1 : 0);
            // Parent 0 makes a top-level post; comment() later sets a real parent.
            o.addProperty("ContentParentId", 0);
            o.addProperty("ChallengeId", 0);
            Data.add("Contents", o);
            return o.get("ContentId").getAsInt();
        }
    }

    private static void comment(int user, int post, String text) {
        // Comments are type 5 contents whose ContentParentId is the commented post. posts() skips
        // type 5, so they never count as wall rows.
        int id = post(user, 5, text, "");
        Data.find("Contents", "ContentId", id).addProperty("ContentParentId", post);
    }

    /** The active posts the wall lists (type 0) or the events (type 4), newest first. */
    private static List<JsonObject> posts(int type) {
        List<JsonObject> out = new ArrayList<>();
        for (Object e : Data.list("Contents")) {
            JsonObject o = ((com.google.gson.JsonElement) e).getAsJsonObject();
            int t = o.get("ContentTypeId").getAsInt();
            // Inactive rows and comments are dropped. Type 0 keeps every other type, and any other
            // value keeps only that type.
            if (o.get("IsActive").getAsBoolean() && t != 5 && (type == 0 || t == type)) out.add(o);
        }
        // Reversing the list assumes Contents is kept in creation order, which makes the newest
        // post first.
        Collections.reverse(out);
        return out;
    }

    private static List<String> ids(List<JsonObject> posts) {
        List<String> out = new ArrayList<>();
        // Ids are compared as strings because the adapter's items hold string ids.
        for (JsonObject o : posts) out.add(o.get("ContentId").getAsString());
        return out;
    }

    private static List<String> ids(WallAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (models.challenge.Wall w : adapter.items) out.add(w.getContentId());
        return out;
    }

    private static JsonObject last(List<JsonObject> items) {
        // Requires a non-empty list; an empty one throws IndexOutOfBoundsException.
        return items.get(items.size() - 1);
    }

    private static int likes(int post) {
        // A like is a UserContents row of type 1 for the post.
        return Data.where("UserContents", "ContentId", post, "UserContentTypeId", 1).size();
    }

    /** Volley's network threads running in this process. */
    private static int dispatchers() {
        int n = 0;
        // Counts the live NetworkDispatcher threads among all threads that have stack traces.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread instanceof com.android.volley.NetworkDispatcher) n++;
        return n;
    }

    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.reciclador);
    }

    private static WallAdapter adapter(MainActivity main) {
        return (WallAdapter) list(main).getAdapter();
    }

    /** The laid-out row of a post, once the wall has loaded it. */
    private static ViewHolderWall row(MainActivity main, int post) {
        // Waits up to the 60-second limit of waitFor for the post to be loaded, then scrolls to it
        // so its holder is bound before it is returned.
        waitFor(() -> ids(adapter(main)).contains("" + post));
        int position = ids(adapter(main)).indexOf("" + post);
        list(main).scrollToPosition(position);
        waitFor(() -> list(main).findViewHolderForAdapterPosition(position) != null);
        return (ViewHolderWall) list(main).findViewHolderForAdapterPosition(position);
    }

    /** A touch unlocks the list's scrolling (FragmentWall, EventActivity); then a fling to its end. */
    private static void scrollDown(RecyclerView list) {
        long now = SystemClock.uptimeMillis();
        // A DOWN followed by CANCEL at (10, 10) is a touch with no drag; the lists need one before
        // they react to scrolling.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        // The main looper is idled so the touch handlers run before the scroll.
        shadowOf(Looper.getMainLooper()).idle();
        // 100000 pixels is far past any list length, so the scroll always reaches the end.
        list.scrollBy(0, 100000);
        // Idling again lets the scroll listener run and send its page request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the SwipeRefreshLayout does when the user pulls the list down: calls its refresh listener. */
    private static void pullToRefresh(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        // The listener is taken by reflection from the mListener field. Unlike Steps.refresh, this
        // does not call setRefreshing(true) first.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** The user leaves the main screen for another and comes back to it. */
    private static void returnTo(MainActivity main) {
        // Pause followed by resume, then idle, so any reload that onResume posts can start.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many notifications of a type from a user about a content the user has in Firebase. */
    private static int notified(int user, int type, int from, int content) {
        // When the user has no notifications the node is null and the count is 0.
        Object node = Steps.read("notifications/" + user);
        int n = 0;
        if (node != null)
            for (Object v : ((Map<?, ?>) node).values()) {
                Map<?, ?> m = (Map<?, ?>) v;
                // Values are compared as strings because Firebase may return these fields as Long
                // or String.
                if (String.valueOf(m.get("NotificationTypeId")).equals(type + "") && String.valueOf(m.get("UserFrom")).equals(from + "")
                        && String.valueOf(m.get("ContentId")).equals(content + "")) n++;
            }
        return n;
    }
}
