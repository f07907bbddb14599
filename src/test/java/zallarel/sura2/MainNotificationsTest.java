/*
 * Drives MainActivity and the notification code end to end under Robolectric: each test logs in
 * through Steps.login, acts on real views, and checks the intents started, the fragment in
 * frame_container, the menu icons, and the records in Data and the Firebase database.
 * Notifications come from Singleton.SendNotification or SaveUserPoints, or from writing Firebase
 * paths directly. They are read back through NotificationActivity's recycler with the row helpers,
 * which force a layout so view holders exist. The push tests feed RemoteMessage data to
 * NotificationService, then fire the shown notification's content intent and read the intent it
 * started from the application shadow.
 */
package zallarel.sura2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import backend.Data;
import fragments.AwardFragment;
import fragments.FragmentLeyenda;
import fragments.FragmentRetos;
import fragments.FragmentWall;
import models.DbHelper;
import models.PrefManager;
import models.Singleton;
import services.messaging.InstanceID;
import services.messaging.NotificationService;

/** The main screen (tabs, menu, drawer, logout, badges), notifications, points and push. */
@RunWith(RobolectricTestRunner.class)
public class MainNotificationsTest {

    /**
     * Runs Steps.quiet after every test; some tests also call it midway when they need the same
     * effect before an assertion.
     */
    @After
    public void quiet() {
        Steps.quiet();
    }

    @Test
    public void bottomTabsAndFragmentExtraReplaceTheFragment() {
        // Ana's login must land on the wall, so FragmentWall is expected before any tab is
        // touched.
        MainActivity main = Steps.login("ana.torres", "ana2024");
        assertTrue(shown(main) instanceof FragmentWall);
        // tabs and types are parallel arrays. The last tab goes back to the wall, so the loop ends
        // where it began, and the extras loop below reuses only the first three entries of both.
        int[] tabs = {R.id.action_retos, R.id.action_premios, R.id.action_leyenda, R.id.action_wall};
        Class<?>[] types = {FragmentRetos.class, AwardFragment.class, FragmentLeyenda.class, FragmentWall.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            // The condition is already true, so this only gives the tab click one pass through the
            // helper's wait before the fragment is checked.
            Steps.waitFor(() -> true);
            assertTrue(types[i].isInstance(shown(main)));
        }
        // By index, "retos" must give FragmentRetos with action_retos selected, "premios"
        // AwardFragment with action_premios, and "leyendas" FragmentLeyenda with action_leyenda.
        // Each is a fresh activity built from the intent, and the bottom bar's selection is
        // checked as well as the fragment.
        String[] extras = {"retos", "premios", "leyendas"};
        for (int i = 0; i < extras.length; i++) {
            Intent intent = new Intent(main, MainActivity.class).putExtra("fragment", extras[i]);
            MainActivity opened = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            assertTrue(types[i].isInstance(shown(opened)));
            assertEquals(tabs[i], ((BottomNavigationView) opened.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        }
    }

    @Test
    public void toolbarMenuOpensOwnProfileMessagesAndNotifications() {
        MainActivity main = Steps.login("carlos.ruiz", "carlos2024");
        tapMenu(main, R.id.user);
        // peek leaves the intent queued, so Steps.next can still take it. The own profile must
        // come with showButtons false and with no userIdFollow extra.
        Intent profile = shadowOf(main).peekNextStartedActivity();
        assertFalse(profile.getBooleanExtra("showButtons", true));
        assertFalse(profile.hasExtra("userIdFollow"));
        Steps.next(main, ProfileActivity.class);
        tapMenu(main, R.id.message);
        Steps.next(main, MessageActivity.class);
        // Opening messages keeps MainActivity alive, but opening notifications finishes it. The
        // badge test later relies on the notification screen starting a new MainActivity.
        assertFalse(main.isFinishing());
        tapMenu(main, R.id.notification);
        Steps.next(main, NotificationActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerOpensItsScreens() {
        MainActivity main = Steps.login("ana.torres", "ana2024");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // items and screens are parallel arrays. The drawer is opened again, without animation,
        // before each item so every action starts from an open drawer.
        int[] items = {R.id.search_legend, R.id.content_saved, R.id.liked_content, R.id.termandcondition, R.id.faq, R.id.photoProfile};
        Class<?>[] screens = {SearchSocialLegends.class, ContentSavedActivity.class, ContentLikeActivity.class,
                TermAndConditionActivity.class, FaqActivity.class, EditprofileActivity.class};
        for (int i = 0; i < items.length; i++) {
            drawer.openDrawer(GravityCompat.START, false);
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(items[i], 0);
            // get (not peek) takes each intent off the queue, so the next iteration reads its own.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Only the legend search is expected to carry userId, which is Ana's id, 1.
            if (i == 0) assertEquals(1, started.getIntExtra("userId", 0));
        }
    }

    @Test
    public void closeSessionLogsOutAndOpensLogin() {
        MainActivity main = Steps.login("laura.gomez", "laura2024");
        Steps.quiet();
        PrefManager prefs = new PrefManager(main);
        // The token must be non-empty before logout; otherwise the empty check after logout would
        // prove nothing.
        assertFalse(prefs.getTOKEN().isEmpty());
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.close_session, 0);
        // Logout must finish MainActivity, empty the stored token, and delete the local user row
        // before LoginActivity is started.
        assertTrue(main.isFinishing());
        assertEquals("", prefs.getTOKEN());
        Cursor users = new DbHelper(main).getUser();
        assertEquals(0, users.getCount());
        users.close();
        LoginActivity login = Steps.next(main, LoginActivity.class);
        assertFalse(login.isFinishing());
    }

    @Test
    public void badgesTurnOnForNewerTimesAndOffAgain() {
        MainActivity main = Steps.login("jorge.diaz", "jorge2024");
        // icon() reads main.menu, which stays null until the options menu exists.
        Steps.waitFor(() -> main.menu != null);
        // User 4 is the logged-in Jorge, so both the chat time and the follow notification are
        // addressed to him.
        newsFromOthers(4);
        Steps.waitFor(() -> icon(main, R.id.message) == R.drawable.icon_message_on
                && icon(main, R.id.notification) == R.drawable.icon_notification_on);

        // Both seen (the notification list, then the messages): the app opened later shows both off.
        tapMenu(main, R.id.notification);
        NotificationActivity notifications = Steps.next(main, NotificationActivity.class);
        Toolbar bar = notifications.findViewById(R.id.my_toolbar);
        // Clicks every ImageButton in the notification toolbar. The test then expects a new
        // MainActivity started from NotificationActivity.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        MainActivity again = Steps.next(notifications, MainActivity.class);
        Steps.waitFor(() -> again.menu != null);
        tapMenu(again, R.id.message);
        // Opening and finishing the message screen is what marks the messages as seen.
        Steps.next(again, MessageActivity.class).finish();
        // A new MainActivity built with no extras must take the seen state from stored data, not
        // from the earlier instances.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        Steps.waitFor(() -> later.menu != null);
        assertEquals(R.drawable.icon_message, icon(later, R.id.message));
        assertEquals(R.drawable.icon_notification, icon(later, R.id.notification));
        // And both on again for newer news.
        newsFromOthers(4);
        Steps.waitFor(() -> icon(later, R.id.message) == R.drawable.icon_message_on
                && icon(later, R.id.notification) == R.drawable.icon_notification_on);
    }

    @Test
    public void notificationListShowsUnviewedNewestFirstAndOpensByType() {
        MainActivity main = Steps.login("laura.gomez", "laura2024");
        // The count is taken before sending, so the later check is relative to whatever rows user
        // 3 already had.
        int saved = Data.where("Notifications", "UserNotificated", 3).size();
        // The second argument is the notified user, Laura (3). The first is the type that later
        // decides which screen a row opens, and only Ana's call carries content 101.
        Singleton.getInstance().SendNotification(5, 3, 3, "Laura Gómez", 0);
        Singleton.getInstance().SendNotification(1, 3, 1, "Ana Torres", 101);
        Singleton.getInstance().SendNotification(4, 3, 2, "Carlos Ruiz", 0);
        // One the user has already seen (as the server marks it) is not listed.
        String key = FirebaseDatabase.getInstance().getReference().push().getKey();
        Map<String, Object> seen = new HashMap<>();
        seen.put("notifications/3/" + key + "/IsViewed", true);
        seen.put("notifications/3/" + key + "/UserName", "Visto");
        // The seen entry is written straight to Firebase and not through Singleton, so it never
        // reaches Data; it is pushed after the three sends.
        FirebaseDatabase.getInstance().getReference().updateChildren(seen);

        tapMenu(main, R.id.notification);
        NotificationActivity screen = Steps.next(main, NotificationActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Had the seen entry been listed it would be the newest row, so waiting for Carlos at row
        // 0 is also what proves it is left out.
        Steps.waitFor(() -> "Carlos Ruiz".equals(row(list, 0, R.id.UserName)));
        assertEquals("Ha votado por ti", row(list, 0, R.id.Message));
        assertEquals("Ana Torres", row(list, 1, R.id.UserName));
        assertEquals("Le ha gustado tu publicación", row(list, 1, R.id.Message));
        // Exactly the three sends are stored, not the seen entry written only to Firebase.
        Steps.waitFor(() -> Data.where("Notifications", "UserNotificated", 3).size() == saved + 3);

        // A notification that arrives while the list is open shows up on top.
        Singleton.getInstance().SendNotification(6, 3, 4, "Jorge Díaz", 0);
        // If the list did not update while open, row 0 would stay Carlos and this wait would not
        // succeed.
        Steps.waitFor(() -> "Jorge Díaz".equals(row(list, 0, R.id.UserName)));

        // With the rows newest first (Jorge, Carlos, Ana, Laura), the expected screens pair with
        // types 6, 4, 1 and 5. Only the comment row carries ContentID and UserTo, and only the
        // type-5 row carries a fragment extra.
        Class<?>[] opens = {FollowersActivity.class, VotersByUserActivity.class, CommentActivity.class, MainActivity.class};
        for (int i = 0; i < opens.length; i++) {
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(opens[i].getName(), started.getComponent().getClassName());
            if (i == 2) {
                assertEquals(101, started.getIntExtra("ContentID", 0));
                assertEquals(1, started.getIntExtra("UserTo", 0));
            }
            if (i == 3) assertEquals("retos", started.getStringExtra("fragment"));
        }
    }

    @Test
    public void savedPointsAreKeptAndNotified() {
        MainActivity main = Steps.login("carlos.ruiz", "carlos2024");
        // User 2 is the logged-in Carlos; points and notifications are read before the calls so
        // the checks are relative.
        int points = Data.user(2).get("Points").getAsInt();
        int saved = Data.where("Notifications", "UserNotificated", 2).size();
        // Three calls with first arguments 99, 13 and 11. The test expects the points to rise by
        // exactly 10 in total and only one new notification, of type 11, the last call's first
        // argument.
        Singleton.getInstance().SaveUserPoints(99, 2, 2, "Carlos Ruiz", 0);
        Singleton.getInstance().SaveUserPoints(13, 2, 2, "Carlos Ruiz", 0);
        Singleton.getInstance().SaveUserPoints(11, 2, 2, "Carlos Ruiz", 0);
        Steps.waitFor(() -> Data.user(2).get("Points").getAsInt() == points + 10
                && Data.where("Notifications", "UserNotificated", 2).size() == saved + 1);
        // Index saved is the first row after those counted before, so it is the new one as long as
        // where returns rows in stored order.
        assertEquals(11, Data.where("Notifications", "UserNotificated", 2).get(saved).get("NotificationTypeId").getAsInt());

        tapMenu(main, R.id.notification);
        RecyclerView list = Steps.next(main, NotificationActivity.class).findViewById(R.id.recycler);
        // Accepts the two point messages in either order at rows 0 and 1.
        Steps.waitFor(() -> "Has recibido puntos por publicar".equals(row(list, 0, R.id.Message))
                && "Has recibido puntos por votar".equals(row(list, 1, R.id.Message))
                || "Has recibido puntos por votar".equals(row(list, 0, R.id.Message))
                && "Has recibido puntos por publicar".equals(row(list, 1, R.id.Message)));
        // The sender shown is "Leyendas del servicio", not the name passed to SaveUserPoints.
        assertEquals("Leyendas del servicio", row(list, 0, R.id.UserName));
        assertEquals(points + 10, Data.user(2).get("Points").getAsInt());
    }

    @Test
    public void pushShowsANotificationThatOpensItsScreenAndTheTokenIsStored() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationService service = Robolectric.setupService(NotificationService.class);
        // Each row holds ContentId, NotificationTypeId and time; opens is the screen each push
        // must lead to.
        String[][] pushes = {{"0", "4", "1700000001"}, {"0", "11", "1700000002"}, {"101", "1", "1700000003"}};
        Class<?>[] opens = {VotersByUserActivity.class, MainActivity.class, NotificationActivity.class};
        for (int i = 0; i < pushes.length; i++) {
            Map<String, String> data = new HashMap<>();
            data.put("UserName", "Carlos Ruiz");
            data.put("Message", "Ha votado por ti");
            data.put("ContentId", pushes[i][0]);
            data.put("NotificationTypeId", pushes[i][1]);
            data.put("time", pushes[i][2]);
            service.onMessageReceived(new RemoteMessage(data, 1700000000000L));
            // The notification is looked up by the integer of its "time" field, so the service
            // must use that value as the notification id.
            android.app.Notification shown = shadowOf(app.getSystemService(NotificationManager.class))
                    .getNotification(Integer.parseInt(pushes[i][2]));
            assertEquals("Carlos Ruiz", shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
            assertEquals("Ha votado por ti", shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
            // Fires the notification's PendingIntent. The activity it starts is read from the
            // application shadow because no activity started it.
            shown.contentIntent.send();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(opens[i].getName(), started.getComponent().getClassName());
            // Only the type-11 push is expected to open MainActivity on the "premios" tab.
            if (i == 1) assertEquals("premios", started.getStringExtra("fragment"));
        }

        Robolectric.setupService(InstanceID.class).onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token refresh must store the current instance token in PrefManager.
        assertEquals(token, new PrefManager(app).getTOKEN());
        assertEquals(token, FirebaseInstanceId.getInstance().getToken());
    }

    /** Two pushes shown at once: tapping the earlier one still opens its screen. */
    @Test
    public void earlierOfTwoShownPushesStillOpensItsScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationService service = Robolectric.setupService(NotificationService.class);
        // i = 1 gives ContentId "101" and time "1700000011"; i = 2 gives "102" and "1700000012".
        for (int i = 1; i <= 2; i++) {
            Map<String, String> data = new HashMap<>();
            data.put("UserName", "Ana Torres");
            data.put("Message", "Le ha gustado tu publicación");
            data.put("ContentId", "10" + i);
            data.put("NotificationTypeId", "1");
            data.put("time", "170000001" + i);
            service.onMessageReceived(new RemoteMessage(data, 1700000010000L + i * 1000));
        }
        // The first push is looked up by its own id after the second one was shown, and it must
        // still open NotificationActivity.
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1700000011).contentIntent.send();
        assertEquals(NotificationActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Another user's device: a chat message (last/<id>/time) and a follow notification, in a newer second. */
    private static void newsFromOthers(int user) {
        // If entered during second s, the loop runs until the clock reads second s + 2 or later.
        // The time written is then strictly greater than any whole-second time stamped before the
        // call.
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 <= second + 1) Steps.waitFor(() -> true);
        Map<String, Object> message = new HashMap<>();
        // The chat time is written in epoch seconds.
        message.put("/last/" + user + "/time", System.currentTimeMillis() / 1000);
        FirebaseDatabase.getInstance().getReference().updateChildren(message);
        // A type-6 notification from user 1 to the given user.
        Singleton.getInstance().SendNotification(6, user, 1, "Ana Torres", 0);
    }

    private static Fragment shown(MainActivity main) {
        // The fragment currently in frame_container, or null if none has been added.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static void tapMenu(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static int icon(MainActivity main, int id) {
        MenuItem item = main.menu.findItem(id);
        // Gives the resource id the icon drawable was created from, which tells the "on" and plain
        // icons apart. main.menu must already be set.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    private static android.view.View row(RecyclerView list, int position) {
        // A zero MeasureSpec is UNSPECIFIED; the explicit layout then binds the rows that fit in
        // 1080 × 1920 before the holder is looked up.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when the position is not laid out yet, so polling callers get no exception.
        return holder == null ? null : holder.itemView;
    }

    private static String row(RecyclerView list, int position, int view) {
        android.view.View row = row(list, position);
        // Null rather than an exception for a missing row, so the "text".equals(row(...)) checks
        // are false until the row appears.
        return row == null ? null : ((TextView) row.findViewById(view)).getText().toString();
    }
}
