/*
 * Tests the profile and social screens under Robolectric against the backend records exposed by
 * Data. Each test logs in with Steps.login, navigates through the toolbar, the drawer or profile
 * buttons, and compares the screens with Data.user, Data.where and Data.list, the local DbHelper
 * row and the Firebase users node. Votes, content marks and summary changes made for a test are
 * undone in finally blocks. Lists are read through their adapters with names and contents, and
 * their rows are clicked after holder forces a tall layout. offline opens a screen with no active
 * network and puts the network back before returning.
 */
package zallarel.sura2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zallarel.sura2.Steps.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import adapters.UserAppAdapter;
import backend.Data;
import models.City;
import models.DbHelper;
import models.Domain;
import models.ModalVote;
import models.PrefManager;
import models.Singleton;
import models.social.Followed;

/** Profile, edit profile, followers, followed, get social, liked and saved content. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSocialTest {

    @After
    public void quiet() {
        Steps.quiet();
    }

    // The own profile from the toolbar; its edit button saves and comes back to it.
    @Test
    public void ownProfileShowsServerDataAndEditReturnsToIt() {
        MainActivity main = Steps.login("carlos.ruiz", "carlos2024");
        ProfileActivity profile = ownProfile(main);
        JsonObject carlos = Data.user(2);
        assertEquals("Carlos Ruiz", text(profile, R.id.txtNombre));
        // Company and city names are looked up by the ids in Carlos's server record (user 2).
        assertEquals(Data.name("Companies", carlos.get("CompanyId").getAsInt()), text(profile, R.id.txtEmpresa));
        assertEquals(Data.name("Cities", carlos.get("CityId").getAsInt()), text(profile, R.id.txtCiudad));
        assertEquals(carlos.get("Summary").getAsString(), text(profile, R.id.txtSummary));
        // The own profile must hide the follow and vote buttons.
        assertEquals(View.GONE, profile.findViewById(R.id.btnSeguir).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.btnVotar).getVisibility());

        profile.findViewById(R.id.btnEditar).performClick();
        EditprofileActivity edit = Steps.next(profile, EditprofileActivity.class);
        waitLoaded(edit);
        edit.findViewById(R.id.btnUpdate).performClick();
        waitFor(edit::isFinishing);
        // Saved from the profile, the edit screen finishes without starting anything; saved from
        // the drawer it goes on to GetSocialActivity.
        assertNull("saving from the profile goes back to it", shadowOf(edit).getNextStartedActivity());
    }

    // Another's profile (opened from the followed list): follow, unfollow and vote.
    @Test
    public void anotherProfileFollowsUnfollowsAndVotes() {
        MainActivity main = Steps.login("laura.gomez", "laura2024");
        FollowedActivity followed = openList(ownProfile(main), R.id.btnSeguidos, FollowedActivity.class);
        RecyclerView list = followed.findViewById(R.id.reciclador);
        waitFor(() -> names(list).contains("Ana Torres"));
        // Laura's followed list: tapping Ana's name must open her profile with userIdFollow 1.
        holder(list, names(list).indexOf("Ana Torres")).itemView.findViewById(R.id.fieldName).performClick();
        ProfileActivity ana = Steps.next(followed, ProfileActivity.class);
        assertEquals(1, ana.getIntent().getIntExtra("userIdFollow", 0));
        waitFor(() -> text(ana, R.id.txtNombre).equals("Ana Torres"));
        assertEquals(View.GONE, ana.findViewById(R.id.btnEditar).getVisibility());
        assertEquals(View.VISIBLE, ana.findViewById(R.id.btnVotar).getVisibility());
        TextView follow = ana.findViewById(R.id.btnSeguir);
        // The starting state is read from Data, so the test works whether or not Laura already
        // follows Ana. Two clicks flip it and then put it back.
        boolean before = follows(3, 1);
        assertEquals(before ? "Siguiendo" : "Seguir", follow.getText().toString());
        PrefManager prefs = new PrefManager(ana);
        for (boolean now : new boolean[]{!before, before}) {
            follow.performClick();
            waitFor(() -> follows(3, 1) == now && follow.getText().toString().equals(now ? "Siguiendo" : "Seguir"));
            // The key "followed1" must hold the new state; the default is the opposite value, so a
            // missing key fails.
            assertEquals(now, prefs.getValue("followed1", !now));
            assertTrue(prefs.getValue("followedchanged", false));
        }

        // Laura's votes for Ana are removed in finally, so later tests start without them.
        try {
            ana.findViewById(R.id.btnVotar).performClick();
            // ModalVote is looked up by tag in the framework fragment manager, not the support
            // one.
            waitFor(() -> ana.getFragmentManager().findFragmentByTag("ModalVote") != null);
            View modal = ((ModalVote) ana.getFragmentManager().findFragmentByTag("ModalVote")).getView();
            ((EditText) modal.findViewById(R.id.txtDescripcion)).setText("Siempre ayuda al equipo.");
            modal.findViewById(R.id.btn_vote).performClick();
            waitFor(() -> text(ana, R.id.btnVotar).equals("Ya has votado"));
            assertFalse(ana.findViewById(R.id.btnVotar).isEnabled());
            // Exactly one vote from 3 to 1 with that description must exist.
            assertEquals(1, Data.where("Votes", "UserId", 3, "UserIdVote", 1, "Description", "Siempre ayuda al equipo.").size());
        } finally {
            for (JsonObject v : Data.where("Votes", "UserId", 3, "UserIdVote", 1)) Data.list("Votes").remove(v);
        }
    }

    // Edit profile from the drawer: the form refuses a bad mail, then saves city and cropped photo.
    @Test
    public void editProfileFromDrawerSavesCityAndCroppedPhoto() throws Exception {
        MainActivity main = Steps.login("jorge.diaz", "jorge2024");
        main.navigationView.getMenu().performIdentifierAction(R.id.photoProfile, 0);
        EditprofileActivity edit = Steps.next(main, EditprofileActivity.class);
        waitLoaded(edit);
        EditText mail = edit.findViewById(R.id.txtEmail);
        Spinner cities = edit.findViewById(R.id.spinner1);
        // The mail field shows only the local part, while the domain spinner shows
        // "@seguros.example".
        assertEquals("jorge.diaz", mail.getText().toString());
        assertEquals(Data.user(4).get("CityId").getAsInt(), ((City) cities.getSelectedItem()).getId());
        assertEquals("@seguros.example", ((Domain) ((Spinner) edit.findViewById(R.id.spinner3)).getSelectedItem()).getDomain());

        // "jorge+diaz" must be refused with a dialog, and the stored email must stay unchanged.
        mail.setText("jorge+diaz");
        edit.findViewById(R.id.btnUpdate).performClick();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString().contains("Ingresa un correo válido"));
        error.dismiss();
        assertEquals("jorge.diaz@seguros.example", Data.user(4).get("Email").getAsString());

        mail.setText("jorge.diaz");
        // Picks a city other than the current one: 3, or 1 when the current city is 3. For
        // example, current 5 gives 3 and current 3 gives 1.
        int city = ((City) cities.getSelectedItem()).getId() == 3 ? 1 : 3;
        for (int i = 0; i < cities.getCount(); i++)
            if (((City) cities.getItemAtPosition(i)).getId() == city) cities.setSelection(i);
        edit.findViewById(R.id.editarFoto).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(edit.getCacheDir(), "pick.png");
        // Writes a 400 × 300 PNG to the cache and returns its Uri as the picker's result.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The app then starts the cropper for a result. The cropper is built directly, its
        // "Recortar" button is found by label, and its result is handed back to the edit screen.
        Intent cropIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        click(crop.getWindow().getDecorView(), "Recortar");
        shadowOf(edit).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        edit.findViewById(R.id.btnUpdate).performClick();
        waitFor(edit::isFinishing);

        JsonObject jorge = Data.user(4);
        assertEquals(city, jorge.get("CityId").getAsInt());
        byte[] stored = Data.file(jorge.get("Picture").getAsString());
        // JPEG data begins with byte 0xFF and PNG with 0x89, so the stored picture must have been
        // re-encoded from the picked PNG.
        assertEquals("a new JPEG", (byte) 0xFF, stored[0]);
        assertEquals(city, Singleton.getInstance().getCityID());
        Cursor row = new DbHelper(edit).getUser();
        assertTrue(row.moveToFirst());
        assertEquals(city, row.getInt(row.getColumnIndex("city_id")));
        // On the drawer path, the local row's summary must equal the server's.
        assertEquals("from the drawer the summary is kept", jorge.get("Summary").getAsString(), row.getString(row.getColumnIndex("summary")));
        row.close();
        Map<?, ?> node = (Map<?, ?>) Steps.read("users/4");
        assertEquals("jorge.diaz@seguros.example", node.get("correo"));
        assertEquals("Jorge Díaz", node.get("nombre"));
        // The Firebase node must hold the id as 4L, the value it is read back as.
        assertEquals(4L, node.get("id"));
        Steps.next(edit, GetSocialActivity.class);
    }

    // After saving the profile, get social: follow and unfollow a suggestion, then next opens Main.
    @Test
    public void getSocialFollowsThenNextOpensMain() {
        MainActivity main = Steps.login("carlos.ruiz", "carlos2024");
        main.navigationView.getMenu().performIdentifierAction(R.id.photoProfile, 0);
        EditprofileActivity edit = Steps.next(main, EditprofileActivity.class);
        waitLoaded(edit);
        edit.findViewById(R.id.btnUpdate).performClick();
        waitFor(edit::isFinishing);
        GetSocialActivity social = Steps.next(edit, GetSocialActivity.class);
        RecyclerView list = social.findViewById(R.id.reciclador);
        // Waits for more than one row; row 0 is the pinned official account and the user's own
        // name must be missing.
        waitFor(() -> names(list).size() > 1);
        assertEquals("Leyendas del Servicio", names(list).get(0));
        assertTrue(names(list).contains("Jorge Díaz"));
        assertFalse(names(list).contains("Carlos Ruiz"));
        assertEquals("Sigue por lo menos 3 compañeros.", ShadowToast.getTextOfLatestToast());
        // Carlos (2) follows and then unfollows Jorge (4).
        toggleFollow(list, "Jorge Díaz", 2, 4);
        // A pull asks for the suggestions again.
        int rows = names(list).size();
        Steps.refresh(social.findViewById(R.id.loading));
        waitFor(() -> names(list).size() == rows);
        // Scrolling down adds the next page under the first: every colleague but oneself.
        list.scrollBy(0, 100000);
        Steps.quiet();
        assertEquals(Data.list("Users").size() - 1, names(list).size());
        assertEquals("Leyendas del Servicio", names(list).get(0));

        social.findViewById(R.id.btnNext).performClick();
        Steps.next(social, MainActivity.class);
    }

    // Opened with no connection, a pull to refresh once it is back loads the suggestions.
    @Test
    public void getSocialOpenedOfflineLoadsOnPull() {
        Steps.login("carlos.ruiz", "carlos2024");
        // Opened for profile 2 with no network; the network is back by the time the pull happens.
        GetSocialActivity social = offline(GetSocialActivity.class, 2);
        Steps.refresh(social.findViewById(R.id.loading));
        Steps.quiet();
        assertTrue(names(social.findViewById(R.id.reciclador)).contains("Jorge Díaz"));
    }

    // Followers from the own profile, with follow then unfollow of one of them.
    @Test
    public void followersListFollowThenUnfollow() {
        MainActivity main = Steps.login("ana.torres", "ana2024");
        FollowersActivity followers = openList(ownProfile(main), R.id.btnSeguidores, FollowersActivity.class);
        RecyclerView list = followers.findViewById(R.id.reciclador);
        waitFor(() -> names(list).containsAll(java.util.Arrays.asList("Carlos Ruiz", "Laura Gómez")));
        // The count must match the Follows rows whose UserFollowId is Ana's id, 1.
        assertEquals(Data.where("Follows", "UserFollowId", 1).size(), names(list).size());
        // Ana (1) follows Laura (3) and then undoes it.
        toggleFollow(list, "Laura Gómez", 1, 3);
    }

    // A profile's followers opened with no connection come with the retry; a refused refresh
    // doesn't stop the next one.
    @Test
    public void followersRetryOfflineAndRefreshAfterARefusal() {
        Steps.login("laura.gomez", "laura2024");
        // Profile 1's followers, opened offline, come with the retry dialog; its negative button
        // loads them.
        FollowersActivity followers = offline(FollowersActivity.class, 1);
        RecyclerView list = followers.findViewById(R.id.reciclador);
        retry();
        Steps.quiet();
        assertEquals(Data.where("Follows", "UserFollowId", 1).size(), names(list).size());
        assertTrue(names(list).contains("Carlos Ruiz"));
        Steps.refusedRefreshThenRefresh(followers);
        assertTrue(names(list).contains("Carlos Ruiz"));
    }

    // Followed list from the own profile: the pinned official account, then the followed users.
    @Test
    public void followedListShowsPinnedAccountAndFollowed() {
        MainActivity main = Steps.login("ana.torres", "ana2024");
        FollowedActivity followed = openList(ownProfile(main), R.id.btnSeguidos, FollowedActivity.class);
        RecyclerView list = followed.findViewById(R.id.reciclador);
        waitFor(() -> names(list).contains("Carlos Ruiz"));
        assertEquals("Leyendas del Servicio", names(list).get(0));
        // The pinned account must appear exactly once, at row 0.
        assertEquals(1, java.util.Collections.frequency(names(list), "Leyendas del Servicio"));
        toggleFollow(list, "Carlos Ruiz", 1, 2);
    }

    // A profile's followed list opened with no connection: the search key does nothing yet, the
    // retry lists that profile's; a refused refresh doesn't stop the next one.
    @Test
    public void followedRetryOfflineAndRefreshAfterARefusal() {
        Steps.login("laura.gomez", "laura2024");
        FollowedActivity followed = offline(FollowedActivity.class, 1);
        RecyclerView list = followed.findViewById(R.id.reciclador);
        ((EditText) followed.findViewById(R.id.txtSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        retry();
        Steps.quiet();
        // Exactly the pinned account and Carlos, in that order.
        assertEquals(java.util.Arrays.asList("Leyendas del Servicio", "Carlos Ruiz"), names(list));
        Steps.refusedRefreshThenRefresh(followed);
        assertEquals(java.util.Arrays.asList("Leyendas del Servicio", "Carlos Ruiz"), names(list));
    }

    // Liked content from the drawer, pages of 5 while scrolling, and pull to refresh.
    @Test
    public void likedContentPagesAndRefreshes() {
        // Marks are added in the order 102, 101, 103, 104, 105, 201, 202, newest last. Newest
        // first, the list is 202, 201, 105, 104, 103 on the first page of 5, then 101 and 102.
        // User 12 must be the account logged in next.
        List<JsonObject> marks = mark(12, 1, 102, 101, 103, 104, 105, 201, 202);
        try {
            MainActivity main = Steps.login("andres.castro", "andres2024");
            main.navigationView.getMenu().performIdentifierAction(R.id.liked_content, 0);
            ContentLikeActivity liked = Steps.next(main, ContentLikeActivity.class);
            RecyclerView list = liked.findViewById(R.id.recycler);
            waitFor(() -> list.getAdapter().getItemCount() == 5);
            assertEquals("202", contents(list).get(0));
            list.scrollBy(0, 100000);
            waitFor(() -> list.getAdapter().getItemCount() == 7);
            // The second page is appended under the first, at positions 5 and 6.
            assertEquals(java.util.Arrays.asList("101", "102"), contents(list).subList(5, 7));
            Steps.refresh(liked.findViewById(R.id.loading));
            waitFor(() -> list.getAdapter().getItemCount() == 5);
        } finally {
            for (JsonObject m : marks) Data.list("UserContents").remove(m);
        }
    }

    // After a first load that timed out a refresh loads again; a later page that timed out is retried below.
    @Test
    public void likedContentRefreshesAfterATimeoutAndRetriesAPageBelowTheOthers() {
        timedOutListRecovers(12, 1, "andres.castro", "andres2024", R.id.liked_content, ContentLikeActivity.class);
    }

    // Saved content from the drawer; a refresh shows what was saved meanwhile.
    @Test
    public void savedContentListsAndRefreshes() {
        List<JsonObject> marks = mark(18, 2, 103);
        try {
            MainActivity main = Steps.login("santiago.mejia", "santiago2024");
            main.navigationView.getMenu().performIdentifierAction(R.id.content_saved, 0);
            ContentSavedActivity saved = Steps.next(main, ContentSavedActivity.class);
            RecyclerView list = saved.findViewById(R.id.recycler);
            // Only 103 is saved at first. 101 is marked later, so after the refresh it must come
            // first.
            waitFor(() -> contents(list).equals(java.util.Arrays.asList("103")));
            marks.addAll(mark(18, 2, 101));
            Steps.refresh(saved.findViewById(R.id.loading));
            waitFor(() -> contents(list).equals(java.util.Arrays.asList("101", "103")));
        } finally {
            for (JsonObject m : marks) Data.list("UserContents").remove(m);
        }
    }

    // After a first load that timed out a refresh loads the list; a later page that timed out is retried below.
    @Test
    public void savedContentRefreshesAfterATimeoutAndRetriesAPageBelowTheOthers() {
        timedOutListRecovers(18, 2, "santiago.mejia", "santiago2024", R.id.content_saved, ContentSavedActivity.class);
    }

    /**
     * The drawer's list of the user's marked (type) contents: its first load times out and a pull
     * loads it; a later page that times out is retried below the others.
     */
    private static void timedOutListRecovers(int user, int type, String login, String password, int item, Class<? extends Activity> screen) {
        List<JsonObject> marks = mark(user, type, 102, 101, 103, 104, 105, 201, 202);
        try {
            MainActivity main = Steps.login(login, password);
            main.navigationView.getMenu().performIdentifierAction(item, 0);
            List<Activity> opened = new ArrayList<>();
            // The screen is opened inside the timed-out call, so it is captured in opened; the
            // timeout dialog is cancelled without retrying.
            Steps.timesOut(() -> opened.add(Steps.next(main, screen))).cancel();
            RecyclerView list = opened.get(0).findViewById(R.id.recycler);
            Steps.refresh(opened.get(0).findViewById(R.id.loading));
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
            Steps.quiet();
            // The page load after the scroll times out, and the dialog's negative button retries
            // it. The retried page must land below the first, giving 202, 201, 105, 104, 103, 101,
            // 102.
            Steps.timesOut(() -> list.scrollBy(0, 100000)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            waitFor(() -> list.getAdapter().getItemCount() == 7);
            assertEquals(java.util.Arrays.asList("202", "201", "105", "104", "103", "101", "102"), contents(list));
        } finally {
            for (JsonObject m : marks) Data.list("UserContents").remove(m);
        }
    }

    // Singleton.persist after a fresh login: the wall's reload of a changed profile reaches the local row.
    @Test
    public void wallReloadOfChangedProfileIsKeptInLocalRow() {
        MainActivity main = Steps.login("laura.gomez", "laura2024");
        JsonObject laura = Data.user(3);
        String summary = laura.get("Summary").getAsString();
        try {
            // The server summary is changed and the profile-changed flag set; a new MainActivity
            // must bring the change into the local row. The original summary is put back in
            // finally.
            laura.addProperty("Summary", "Resumen nuevo");
            new PrefManager(main).setIsProfileChanged(true);
            MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> "Resumen nuevo".equals(localRow(again, "summary")));
        } finally {
            laura.addProperty("Summary", summary);
        }
    }

    // --- helpers ---

    private static ProfileActivity ownProfile(MainActivity main) {
        // Calls onOptionsItemSelected directly with the menu item, then waits until the name has
        // loaded.
        main.onOptionsItemSelected(main.menu.findItem(R.id.user));
        ProfileActivity profile = Steps.next(main, ProfileActivity.class);
        waitFor(() -> text(profile, R.id.txtNombre).length() > 0);
        return profile;
    }

    private static <T extends Activity> T openList(ProfileActivity profile, int button, Class<T> type) {
        profile.findViewById(button).performClick();
        T list = Steps.next(profile, type);
        // Lists opened from the own profile must carry idprofile equal to the user's id; the -1
        // default makes a missing extra fail.
        assertEquals(Singleton.getInstance().getUserID(), list.getIntent().getIntExtra("idprofile", -1));
        return list;
    }

    private static void waitLoaded(EditprofileActivity edit) {
        // A non-empty email field marks the form as loaded.
        waitFor(() -> ((EditText) edit.findViewById(R.id.txtEmail)).length() > 0);
    }

    /** Clicks a row's follow icon twice: the follow state flips on the server, then comes back. */
    private static void toggleFollow(RecyclerView list, String name, int user, int other) {
        boolean before = follows(user, other);
        for (boolean now : new boolean[]{!before, before}) {
            holder(list, names(list).indexOf(name)).itemView.findViewById(R.id.fieldFollow).performClick();
            waitFor(() -> follows(user, other) == now);
        }
    }

    private static boolean follows(int user, int other) {
        // True when a Follows row shows user following other.
        return !Data.where("Follows", "UserId", user, "UserFollowId", other).isEmpty();
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Empty while no adapter is set, so waitFor can poll before the list loads.
        if (list.getAdapter() != null)
            for (Followed f : ((UserAppAdapter) list.getAdapter()).getList()) names.add(f.getTitulo());
        return names;
    }

    private static List<String> contents(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        if (list.getAdapter() == null) return ids;
        // Collects the content ids in adapter order; empty while no adapter is set.
        for (models.challenge.Wall w : ((adapters.WallAdapter) list.getAdapter()).getList()) ids.add(w.getContentId());
        return ids;
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // Exact 1080 × 4000 specs lay out enough rows to bind positions further down.
        // findViewHolderForAdapterPosition can still return null for rows outside that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The user marks the contents on the server (1 liked, 2 saved), newest last. */
    private static List<JsonObject> mark(int user, int type, int... contentIds) {
        List<JsonObject> marks = new ArrayList<>();
        for (int id : contentIds) {
            JsonObject m = new JsonObject();
            m.addProperty("UserId", user);
            m.addProperty("ContentId", id);
            m.addProperty("UserContentTypeId", type);
            // Keeps the objects Data.add returned, so the finally blocks remove those exact
            // entries.
            marks.add(Data.add("UserContents", m));
        }
        return marks;
    }

    /** Opens a screen for a profile with no connection; the connection is back once it shows. */
    private static <T extends Activity> T offline(Class<T> type, int profile) {
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo on = net.getActiveNetworkInfo();
        // A null active network makes the screen's setup see no connection.
        shadowOf(net).setActiveNetworkInfo(null);
        try {
            return Robolectric.buildActivity(type, new Intent().putExtra("idprofile", profile)).setup().get();
        } finally {
            // Puts the network back even if setup throws.
            shadowOf(net).setActiveNetworkInfo(on);
        }
    }

    /** Taps "Reintentar" on the latest dialog. */
    private static void retry() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }


    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean click(View view, String label) {
        // Searches depth first and clicks the first TextView whose text equals label. If
        // performClick returns false, the search goes on.
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (click(((ViewGroup) view).getChildAt(i), label)) return true;
        return false;
    }

    private static String localRow(Activity activity, String column) {
        Cursor row = new DbHelper(activity).getUser();
        try {
            // Null when there is no local user row; the cursor is closed either way.
            return row.moveToFirst() ? row.getString(row.getColumnIndex(column)) : null;
        } finally {
            row.close();
        }
    }
}
