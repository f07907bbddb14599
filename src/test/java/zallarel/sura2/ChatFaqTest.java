/*
 * Drives the chat, FAQ and terms screens under Robolectric, starting each scenario from a login
 * and following each click to the activity it opens with Steps.next. Backend state is checked two
 * ways: Steps.read for realtime-database paths such as chats/, messages/ and last/, and Data
 * queries on seed tables such as Follows, Faqs and FaqQuestions. Asynchronous results are awaited
 * with Steps.waitFor conditions rather than fixed delays, and waitForRow lays a RecyclerView out
 * on every check so its rows exist as child views. Tests share seeded state, so the follow the
 * new-message picker needs is re-created when absent, and Steps.quiet runs after each test.
 */
package zallarel.sura2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonObject;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import backend.Data;
import models.firebase.MessageGroup;

/** Chat, FAQ and terms, from the main screen of a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class ChatFaqTest {

    /**
     * Teardown shared by every test in this class; JUnit runs it even when the test body fails.
     */
    @After
    public void quiet() {
        Steps.quiet();
    }

    /** Laura writes to Ana from a new conversation; Ana's badge, list and chat show it; Ana answers live. */
    @Test
    public void twoUsersTalk() {
        // The new-message picker lists only followed users, so without this follow (user 3
        // following user 1) the recipient's row never appears and waitForRow keeps waiting.
        lauraFollowsAna();
        MainActivity laura = Steps.login("laura.gomez", "laura2024");
        MessageActivity lauraList = messages(laura);
        lauraList.findViewById(R.id.btnNuevo).performClick();
        NewMessageActivity pick = Steps.next(lauraList, NewMessageActivity.class);
        waitForRow(pick.findViewById(R.id.reciclador), R.id.fieldName, "Ana Torres").performClick();
        ChatActivity lauraChat = Steps.next(pick, ChatActivity.class);
        EditText text = lauraChat.findViewById(R.id.txtMsg);
        // Sending while the text box is still empty must set a field error on it instead of
        // sending.
        lauraChat.findViewById(R.id.send).performClick();
        // getError returns a CharSequence that may be null; String.valueOf turns null into "null",
        // so a missing error fails this equality instead of throwing.
        assertEquals("Este campo es obligatorio.", String.valueOf(text.getError()));
        text.setText("Hola Ana");
        lauraChat.findViewById(R.id.send).performClick();
        waitForRow(lauraChat.findViewById(R.id.recycler), R.id.textMessage1, "Hola Ana");
        // The same text must reach both the open chat and the conversation list screen, which is
        // still alive behind it.
        waitForRow(lauraList.findViewById(R.id.recycler), R.id.message, "Hola Ana");
        // settings.getId() is the chat id the sender's screen ended up with; its chats node is
        // expected to key each participant's id to the other's id ("3" holds 1, "1" holds 3).
        Map<?, ?> chat = (Map<?, ?>) Steps.read("chats/" + lauraChat.settings.getId());
        assertEquals(1L, chat.get("3"));
        assertEquals(3L, chat.get("1"));
        datedToday("messages/" + lauraChat.settings.getId());

        // Ana is on her main screen when Laura writes again: her message icon turns on.
        MainActivity ana = Steps.login("ana.torres", "ana2024");
        Steps.waitFor(() -> ana.menu != null);
        // Her login wrote her name to users/1: Laura's list shows it.
        waitForRow(lauraList.findViewById(R.id.recycler), R.id.user, "Ana Torres");
        // Message times are whole seconds, so the test waits for the next second before sending
        // again; with the clock at second 1000 this returns at second 1001, giving the new message
        // a strictly later time than the first.
        nextSecond(System.currentTimeMillis() / 1000);
        text.setText("¿Estás?");
        lauraChat.findViewById(R.id.send).performClick();
        Steps.waitFor(() -> icon(ana, R.drawable.icon_message_on));
        // The recipient's last/1/time and the chat's time must be the same whole-second stamp,
        // written for the same message.
        long sent = (Long) Steps.read("last/1/time");
        assertEquals(sent, ((Map<?, ?>) Steps.read("chats/" + lauraChat.settings.getId())).get("time"));

        // Same separation again, so opening the list happens in a later second than the message
        // was sent.
        nextSecond(sent);
        MessageActivity anaList = messages(ana);
        View row = waitForRow(anaList.findViewById(R.id.recycler), R.id.message, "¿Estás?");
        assertEquals("Laura Gómez", ((TextView) row.findViewById(R.id.user)).getText().toString());
        // Back on the main screen, its fragments check the badge on resume: seen, so off.
        ana.checkMessageNotification();
        assertTrue(icon(ana, R.drawable.icon_message));

        // The recipient sees the sender's text on the textMessage2 side, while each sender sees
        // their own text on the textMessage1 side.
        row.performClick();
        ChatActivity anaChat = Steps.next(anaList, ChatActivity.class);
        waitForRow(anaChat.findViewById(R.id.recycler), R.id.textMessage2, "Hola Ana");
        ((EditText) anaChat.findViewById(R.id.txtMsg)).setText("Hola Laura");
        anaChat.findViewById(R.id.send).performClick();
        // The reply appears on the sender's already open chat and list without reopening either,
        // which is the live part under test.
        waitForRow(lauraChat.findViewById(R.id.recycler), R.id.textMessage2, "Hola Laura");
        waitForRow(lauraList.findViewById(R.id.recycler), R.id.message, "Hola Laura");
    }

    /** The new-message screen opened offline: once online again, "Reintentar" lists whom the user follows. */
    @Test
    public void newMessageRetriesOnceOnline() {
        lauraFollowsAna();
        MessageActivity list = messages(Steps.login("laura.gomez", "laura2024"));
        // The current network info is kept to be restored later; clearing it makes the activity
        // find no connection when it starts.
        ConnectivityManager network = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        list.findViewById(R.id.btnNuevo).performClick();
        NewMessageActivity pick = Steps.next(list, NewMessageActivity.class);
        // Connectivity comes back before the retry is pressed, so the reload the dialog's negative
        // button triggers can now succeed.
        shadowOf(network).setActiveNetworkInfo(online);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForRow(pick.findViewById(R.id.reciclador), R.id.fieldName, "Ana Torres");
    }

    /**
     * The legacy chat screen starts conversations, finds an existing one, shows it
     * and adds what is sent live; the conversation list keeps the newest first.
     */
    @Test
    public void legacyChat() {
        MainActivity main = Steps.login("jorge.diaz", "jorge2024");
        // The legacy screen is opened with only the other user's id and name and no chat id, so it
        // must find or create the conversation itself.
        ChatActivityOld carlos = legacy(2, "Carlos Ruiz");
        ((EditText) carlos.findViewById(R.id.txtMsg)).setText("Hola Carlos");
        carlos.findViewById(R.id.send).performClick();
        // id_chat is filled in by the activity once the first message creates the conversation, so
        // the read waits until that path exists.
        Steps.waitFor(() -> Steps.read("messages/" + carlos.id_chat) != null);
        waitForRow(carlos.findViewById(R.id.recycler), R.id.textMessage1, "Hola Carlos");
        datedToday("messages/" + carlos.id_chat);
        // Puts the second conversation in a later second than the first, so newest-first order is
        // decided by time and not by a tie.
        nextSecond(System.currentTimeMillis() / 1000);
        ChatActivityOld ana = legacy(1, "Ana Torres");
        ((EditText) ana.findViewById(R.id.txtMsg)).setText("Hola Ana");
        ana.findViewById(R.id.send).performClick();
        MessageActivity list = messages(main);
        waitForRow(list.findViewById(R.id.recycler), R.id.message, "Hola Ana");
        // Row index 0 is the newest conversation: the one just written to the second user comes
        // before the earlier one.
        assertEquals("Hola Ana", rowText(list, 0));
        assertEquals("Hola Carlos", rowText(list, 1));

        // Reopened with no chat id, the screen must find the existing conversation with user 2;
        // the equal id_chat asserted below proves no second one was created.
        ChatActivityOld again = legacy(2, "Carlos Ruiz");
        waitForRow(again.findViewById(R.id.recycler), R.id.textMessage1, "Hola Carlos");
        nextSecond(System.currentTimeMillis() / 1000);
        ((EditText) again.findViewById(R.id.txtMsg)).setText("¿Cómo vas?");
        again.findViewById(R.id.send).performClick();
        waitForRow(again.findViewById(R.id.recycler), R.id.textMessage1, "¿Cómo vas?");
        assertEquals(carlos.id_chat, again.id_chat);
        waitForRow(list.findViewById(R.id.recycler), R.id.message, "¿Cómo vas?");
        // Sending in the older conversation moves it back to the top of the list.
        assertEquals("¿Cómo vas?", rowText(list, 0));
    }

    /** A conversation not started yet (empty chat id) shows none of the other conversations, then what is sent. */
    @Test
    public void newConversationShowsOnlyItsOwnMessages() {
        Steps.login("carlos.ruiz", "carlos2024");
        // A message is seeded under a fresh, unrelated chat key; push().getKey() makes a unique
        // key without writing anything, so this message belongs to no conversation of the screen
        // under test.
        Map<String, Object> other = new HashMap<>();
        other.put("messages/" + FirebaseDatabase.getInstance().getReference("chats").push().getKey() + "/m1",
                new MessageGroup(System.currentTimeMillis() / 1000, "", 3, "Otra charla", 0, "").toMap());
        FirebaseDatabase.getInstance().getReference().updateChildren(other);
        // id_chat is present but empty, not absent, which is the not-yet-started case this test
        // covers.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("UserTo", 4).putExtra("NameUser", "Jorge Díaz").putExtra("id_chat", "");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        RecyclerView list = chat.findViewById(R.id.recycler);
        Steps.settle();
        // Zero rows after settling shows the empty id did not pull in the seeded message from the
        // other chat.
        assertEquals(0, list.getAdapter().getItemCount());
        ((EditText) chat.findViewById(R.id.txtMsg)).setText("Hola Jorge");
        chat.findViewById(R.id.send).performClick();
        waitForRow(list, R.id.textMessage1, "Hola Jorge");
        // Exactly one row: only the message just sent, still nothing from the other chat.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** A post shown in one's own bubble opens that post. */
    @Test
    public void ownSharedPostOpensThatPost() {
        Steps.login("carlos.ruiz", "carlos2024");
        // As ShareActivity sends a post privately: a message carrying the post's id and preview.
        String key = FirebaseDatabase.getInstance().getReference("chats").push().getKey();
        Map<String, Object> update = new HashMap<>();
        // Two values passed here are asserted later: 102 comes back as the ContentID of the opened
        // post and "Mira esto" shows as the bubble's preview text.
        update.put("messages/" + key + "/m1", new MessageGroup(System.currentTimeMillis() / 1000, "", 2, "", 102, "Mira esto").toMap());
        FirebaseDatabase.getInstance().getReference().updateChildren(update);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("UserTo", 3).putExtra("NameUser", "Laura Gómez").putExtra("id_chat", key);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // publicationText1 and sharedPublication1 are the own-bubble side, matching the message's
        // sender id 2, the logged-in user.
        waitForRow(chat.findViewById(R.id.recycler), R.id.publicationText1, "Mira esto")
                .findViewById(R.id.sharedPublication1).performClick();
        // Robolectric records the intent the click started instead of launching it, so its target
        // class and extras can be checked directly.
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(102, open.getIntExtra("ContentID", 0));
    }

    /** The FAQ list with "Otra" last; a header expands and collapses; a question is sent once it is not blank. */
    @Test
    public void faq() {
        MainActivity main = Steps.login("carlos.ruiz", "carlos2024");
        main.navigationView.getMenu().performIdentifierAction(R.id.faq, 0);
        FaqActivity faq = Steps.next(main, FaqActivity.class);
        RecyclerView list = faq.findViewById(R.id.lista);
        // count is the number of seeded FAQ entries; the adapter holds one more, the trailing
        // "Otra" row.
        int count = Data.list("Faqs").size();
        View first = waitForRow(list, R.id.Question, Data.list("Faqs").get(0).getAsJsonObject().get("Question").getAsString());
        assertEquals(count + 1, list.getAdapter().getItemCount());
        ExpandableLayout answer = first.findViewById(R.id.LayoutAnswer);
        // The header toggles: a first click expands the answer, a second one collapses it again.
        first.findViewById(R.id.LayoutQuestion).performClick();
        assertTrue(answer.isExpanded());
        first.findViewById(R.id.LayoutQuestion).performClick();
        assertFalse(answer.isExpanded());

        // The "Otra" row sits at adapter position count, which getChildAt reaches only because
        // waitForRow laid the list out tall enough for every row.
        View other = list.getChildAt(count);
        assertEquals("Otra", ((TextView) other.findViewById(R.id.Question)).getText().toString());
        Button send = other.findViewById(R.id.sendFaq);
        EditText text = other.findViewById(R.id.txtFaq);
        assertEquals(View.VISIBLE, send.getVisibility());
        assertFalse(send.isEnabled());
        // Whitespace alone counts as blank and keeps the send button disabled; any visible text
        // enables it.
        text.setText("   ");
        assertFalse(send.isEnabled());
        text.setText("¿Puedo cambiar mi foto?");
        assertTrue(send.isEnabled());
        send.performClick();
        Steps.waitFor(() -> "Mensaje enviado con éxito".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one stored question from user 2 with this text shows the click sent it once.
        List<JsonObject> sent = Data.where("FaqQuestions", "UserId", 2, "Question", "¿Puedo cambiar mi foto?");
        assertEquals(1, sent.size());
        assertEquals("", text.getText().toString());

        // Rebinding the "Otra" row's holder to position 0, an ordinary question, checks reuse: the
        // answer must show again and the send button must hide.
        RecyclerView.ViewHolder recycled = list.getChildViewHolder(other);
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(recycled, 0);
        assertEquals(View.VISIBLE, other.findViewById(R.id.Answer).getVisibility());
        assertEquals(View.GONE, send.getVisibility());
    }

    /** The terms screen loads the terms page, which the server serves. */
    @Test
    public void terms() throws Exception {
        MainActivity main = Steps.login("laura.gomez", "laura2024");
        main.navigationView.getMenu().performIdentifierAction(R.id.termandcondition, 0);
        TermAndConditionActivity terms = Steps.next(main, TermAndConditionActivity.class);
        // The shadow WebView records the last URL passed to it, so the address can be checked
        // without rendering the page.
        String url = shadowOf((WebView) terms.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals("https://app-host.example/WebAPI/SocialContent/Pages/Terms.html", url);
        // A real HTTPS request follows, so this test needs network access; it expects status 200
        // and a body containing "<html".
        HttpsURLConnection page = (HttpsURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
        }
    }

    private static MessageActivity messages(MainActivity main) {
        // menu stays null until the main screen's options menu exists, and the next line
        // dereferences it.
        Steps.waitFor(() -> main.menu != null);
        main.menu.performIdentifierAction(R.id.message, 0);
        return Steps.next(main, MessageActivity.class);
    }

    private static ChatActivityOld legacy(int to, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivityOld.class)
                .putExtra("UserTo", to).putExtra("NameUser", name);
        return Robolectric.buildActivity(ChatActivityOld.class, intent).setup().get();
    }

    /**
     * Reads children by index, which matches adapter order only after the list has been laid out
     * unscrolled, as waitForRow does just before each call.
     */
    private static String rowText(MessageActivity list, int row) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        return ((TextView) recycler.getChildAt(row).findViewById(R.id.message)).getText().toString();
    }

    /** Lays the list out and waits for a row whose view `id` shows the text; returns that row. */
    private static View waitForRow(RecyclerView list, int id, String text) {
        // One-element array so the lambda, which may capture only effectively final locals, can
        // hand the found row back.
        View[] found = new View[1];
        Steps.waitFor(() -> {
            // The list is measured and laid out at a fixed 1080×5000 on every check so newly
            // arrived data is bound into child views; rows past 5000 pixels would not exist as
            // children.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 5000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView view = list.getChildAt(i).findViewById(id);
                // When several rows match, the last one wins.
                if (view != null && text.equals(view.getText().toString())) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean icon(MainActivity main, int drawable) {
        // Drawables loaded from the same resource share a ConstantState, so reference equality
        // tells which of the two icons is set without comparing pixels.
        return main.menu.findItem(R.id.message).getIcon().getConstantState()
                == ContextCompat.getDrawable(main, drawable).getConstantState();
    }

    /** Laura follows Ana (seed), even if another test made her unfollow. */
    private static void lauraFollowsAna() {
        // Adds the follow only when missing, so repeated calls never create duplicate rows.
        if (Data.where("Follows", "UserId", 3, "UserFollowId", 1).isEmpty()) {
            JsonObject follow = new JsonObject();
            follow.addProperty("UserId", 3);
            follow.addProperty("UserFollowId", 1);
            Data.add("Follows", follow);
        }
    }

    /** Each message under the path carries today's date, not one in 1970. */
    private static void datedToday(String path) {
        for (Object message : ((Map<?, ?>) Steps.read(path)).values())
            assertFalse(String.valueOf(((Map<?, ?>) message).get("date")).endsWith(" 1970"));
    }

    /** Waits until the clock has passed the given second (badge times are whole seconds). */
    private static void nextSecond(long second) {
        // Strictly greater: with second 1000 this keeps waiting through all of second 1000 and
        // returns in second 1001.
        Steps.waitFor(() -> System.currentTimeMillis() / 1000 > second);
    }
}
