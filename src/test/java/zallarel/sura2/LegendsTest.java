/*
 * Exercises the leyendas tab of the main screen, the legends search screen and the voters screen
 * under Robolectric, checking what each shows against Data's seed tables (Follows, Votes, Users,
 * Companies). Follow and vote clicks are confirmed by waiting until the matching row appears in or
 * disappears from Data, after which drawables or button text are compared. Two tests hold an
 * ActivityController of the main screen so they can stop it, change follows while it is hidden,
 * and check what it shows on restart. The row, slide and count helpers find views by displayed
 * name, after forcing a layout tall enough for every row.
 */
package zallarel.sura2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Data;
import models.PrefManager;

/** Leyendas tab, the search screen, who voted for me and the slider reload after a follow elsewhere (followedchanged). */
@RunWith(RobolectricTestRunner.class)
public class LegendsTest {

    /**
     * Teardown shared by every test here; JUnit runs it even when the test body fails.
     */
    @After
    public void quiet() {
        Steps.quiet();
    }

    /** Logs in and keeps a controller of the main screen, to leave it and come back. */
    private static ActivityController<MainActivity> main(String login, String password) {
        // Steps.login hands back a running activity but no controller, so it is finished and a new
        // one built from the same intent, letting the test drive pause, stop and restart itself.
        MainActivity first = Steps.login(login, password);
        first.finish();
        return Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup();
    }

    /** The leyendas tab, once all its replies (slider, chart, companies, list, vote count) have arrived. */
    private static MainActivity leyendas(MainActivity main) {
        main.findViewById(R.id.action_leyenda).performClick();
        Steps.quiet();
        // The IsAvailable preference key must exist once the tab has settled; these tests take its
        // presence as the sign that the tab's replies were processed.
        assertTrue(main.getSharedPreferences("preferencias", Context.MODE_PRIVATE).contains("IsAvailable"));
        return main;
    }

    /** The list row that shows the name (rows below the screen are laid out as if scrolled to). */
    private static View row(RecyclerView list, String name) {
        // A 30000-pixel height makes every row a laid-out child; when no row shows the name the
        // method returns null, which tests assert with assertNull.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.fieldName)).getText().toString())) return list.getChildAt(i);
        return null;
    }

    private static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /** The slider page of a legend. */
    private static View slide(MainActivity main, String name) {
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Only pages the ViewPager has already created are its children, so a legend on a page not
        // yet built gives null.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (name.equals(((TextView) pager.getChildAt(i).findViewById(R.id.txtNombre)).getText().toString())) return pager.getChildAt(i);
        return null;
    }

    private static int drawable(View view) {
        // An ImageView is judged by its drawable, any other view by its background; the shadow
        // reports the resource id that drawable was created from, compared with follow_yes or
        // follow_no.
        return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
    }

    private static boolean follows(int user, int other) {
        return !Data.where("Follows", "UserId", user, "UserFollowId", other).isEmpty();
    }

    private static boolean voted(int user, int other) {
        return !Data.where("Votes", "UserId", user, "UserIdVote", other).isEmpty();
    }

    private static SearchSocialLegends search(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.search_legend, 0);
        SearchSocialLegends search = Steps.next(main, SearchSocialLegends.class);
        Steps.quiet();
        return search;
    }

    @Test
    public void sliderFollowsAndUnfollowsALegend() {
        MainActivity main = leyendas(Steps.login("camila.moreno", "camila2024"));
        View button = slide(main, "Laura Gómez").findViewById(R.id.btnSeguido);
        assertEquals(R.drawable.follow_no, drawable(button));
        assertEquals("Trimestre 1/2025", ((TextView) slide(main, "Laura Gómez").findViewById(R.id.txtFecha)).getText().toString());
        button.performClick();
        // The drawable is checked only after the Follows row for user 15 following user 3 exists,
        // so the click's effect is compared once it has reached Data.
        Steps.waitFor(() -> follows(15, 3));
        assertEquals(R.drawable.follow_yes, drawable(button));
        button.performClick();
        Steps.waitFor(() -> !follows(15, 3));
        assertEquals(R.drawable.follow_no, drawable(button));
    }

    @Test
    public void sliderReloadedAfterASwipeFollowsTheShownLegend() {
        ActivityController<MainActivity> controller = main("valentina.rojas", "valentina2024");
        MainActivity main = leyendas(controller.get());
        try {
            ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1, false);
            // A follow made on another screen reloads the slider on return, back at its first page.
            controller.pause().stop();
            // Set while the screen is stopped, the flag tells it on restart that a follow was made
            // elsewhere.
            new PrefManager(main).setValue("followedchanged", true);
            controller.restart().start().resume();
            Steps.quiet();
            // After the reload the pager is back on page 0.
            assertEquals(0, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
            slide(main, "Laura Gómez").findViewById(R.id.btnSeguido).performClick();
            Steps.quiet();
            assertTrue(follows(11, 3));
            // The click on page 0 must follow user 3 and create no follow of user 1.
            assertFalse(follows(11, 1));
        } finally {
            // Runs even when an assertion fails and removes every follow of user 11 from the
            // Follows list, so later tests start without them.
            for (com.google.gson.JsonObject f : Data.where("Follows", "UserId", 11)) Data.list("Follows").remove(f);
        }
    }

    @Test
    public void chartShowsVotesPerCompany() {
        MainActivity main = leyendas(Steps.login("isabela.castillo", "isabela2024"));
        main.findViewById(R.id.expand_collapse).performClick();
        Steps.settle();
        LinearLayout chart = main.findViewById(R.id.linearGraphics);
        // One column per company, in the same order as the Companies list.
        assertEquals(Data.list("Companies").size(), chart.getChildCount());
        int total = Data.list("Votes").size();
        for (int i = 0; i < chart.getChildCount(); i++) {
            ViewGroup column = (ViewGroup) chart.getChildAt(i);
            // A vote counts for a company when the voted-for user belongs to it; for example, 2 of
            // 5 seeded votes for that company's users give a bar at 2 of maximum 5.
            int company = Data.list("Companies").get(i).getAsJsonObject().get("Id").getAsInt(), votes = 0;
            for (JsonElement v : Data.list("Votes"))
                if (Data.user(v.getAsJsonObject().get("UserIdVote").getAsInt()).get("CompanyId").getAsInt() == company) votes++;
            // In each column child 1 is the company label and child 0 its bar.
            assertEquals(Data.name("Companies", company), ((TextView) column.getChildAt(1)).getText().toString());
            assertEquals(total, ((ProgressBar) column.getChildAt(0)).getMax());
            assertEquals(votes, ((ProgressBar) column.getChildAt(0)).getProgress());
        }
    }

    @Test
    public void colleagueListPagesFiltersByCompanyAndSearches() {
        MainActivity main = leyendas(Steps.login("isabela.castillo", "isabela2024"));
        RecyclerView list = main.findViewById(R.id.recycler);
        // Every user except the one logged in; the first page holds 10 of them.
        int others = Data.list("Users").size() - 1;
        assertEquals(10, count(list));
        // Scrolling to the bottom brings the next page.
        NestedScrollView scroll = main.findViewById(R.id.nestedScrollView);
        // Scrolling far past the bottom loads the next page, after which the list holds all the
        // others.
        scroll.scrollTo(0, 100000);
        Steps.quiet();
        assertEquals(others, count(list));

        // The company filter: only colleagues of Salud.
        Spinner companies = main.findViewById(R.id.companies);
        companies.setSelection(2);
        Steps.quiet();
        // Position 2 selects company 2; the expected count leaves out the logged-in user, so that
        // user is among company 2's users.
        assertEquals(Data.where("Users", "CompanyId", 2).size() - 1, count(list));
        assertNotNull(row(list, "Mateo Vargas"));
        assertNull(row(list, "Laura Gómez"));

        // Back to all companies (at the top, so no next page follows); the search icon asks the server,
        // also for those not yet loaded.
        scroll.scrollTo(0, 0);
        companies.setSelection(0);
        Steps.quiet();
        assertEquals(10, count(list));
        ((EditText) main.findViewById(R.id.txtSearch)).setText("santiago");
        // The typed text filters only rows already loaded; the match is not among the first ten,
        // so the count drops to 0 until the search icon asks the server.
        Steps.waitFor(() -> count(list) == 0);
        main.findViewById(R.id.search).performClick();
        Steps.quiet();
        assertEquals(1, count(list));
        assertNotNull(row(list, "Santiago Mejía"));
    }

    @Test
    public void votingNeedsADescriptionAndCanBeWithdrawn() {
        // Here user 14 votes for user 4.
        MainActivity main = leyendas(Steps.login("mateo.vargas", "mateo2024"));
        RecyclerView list = main.findViewById(R.id.recycler);
        Button vote = row(list, "Jorge Díaz").findViewById(R.id.vote);
        assertEquals("Votar", vote.getText().toString());
        vote.performClick();
        Steps.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_vote) != null);
        Dialog modal = ShadowDialog.getLatestDialog();
        assertEquals("Jorge Díaz", ((TextView) modal.findViewById(R.id.txtNombre)).getText().toString());
        Button send = modal.findViewById(R.id.btn_vote);
        assertFalse(send.isEnabled());
        // performClick runs the listener even on a disabled button, which is how the
        // empty-description error is reached.
        send.performClick();
        assertEquals("Esta campo es obligatorio.", ((EditText) modal.findViewById(R.id.txtDescripcion)).getError().toString());
        ((EditText) modal.findViewById(R.id.txtDescripcion)).setText("Siempre resuelve a tiempo.");
        assertTrue(send.isEnabled());
        send.performClick();
        Steps.waitFor(() -> voted(14, 4));
        // Both the stored vote and the row's button text, which turns to "Ya has votado", are
        // waited for before the toast is checked.
        Steps.waitFor(() -> "Ya has votado".equals(((Button) row(list, "Jorge Díaz").findViewById(R.id.vote)).getText().toString()));
        assertEquals("Voto guardado exitosamente", ShadowToast.getTextOfLatestToast());

        // Tapping a voted row withdraws the vote.
        row(list, "Jorge Díaz").findViewById(R.id.vote).performClick();
        Steps.waitFor(() -> !voted(14, 4));
        Steps.waitFor(() -> "Votar".equals(((Button) row(list, "Jorge Díaz").findViewById(R.id.vote)).getText().toString()));

        // Rotated while the vote dialog shows, the recreated dialog closes itself.
        row(list, "Jorge Díaz").findViewById(R.id.vote).performClick();
        // Waits for a new vote dialog, not the earlier one, before recreating the activity.
        Steps.waitFor(() -> ShadowDialog.getLatestDialog() != modal && ShadowDialog.getLatestDialog().findViewById(R.id.btn_vote) != null);
        main.recreate();
        Steps.quiet();
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
    }

    @Test
    public void aFourthVoteIsRefused() {
        MainActivity main = leyendas(Steps.login("sofia.herrera", "sofia2024"));
        // User 13 starts with three seeded votes, the limit, so the next attempt must be refused.
        assertEquals(3, Data.where("Votes", "UserId", 13).size());
        row(main.findViewById(R.id.recycler), "Jorge Díaz").findViewById(R.id.vote).performClick();
        Steps.quiet();
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals("Ya has votado por tres compañeros. No es posible votar por cuarta vez.",
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        // The refusal must leave no vote from user 13 for user 4.
        assertFalse(voted(13, 4));
    }

    @Test
    public void searchScreenFiltersFollowsAndOpensProfiles() {
        MainActivity main = Steps.login("daniel.ortiz", "daniel2024");
        SearchSocialLegends search = search(main);
        RecyclerView list = search.findViewById(R.id.reciclador);
        // The spinner starts on "Todos los compañeros": colleagues of every company.
        assertNotNull(row(list, "Laura Gómez"));
        Spinner companies = search.findViewById(R.id.companies);
        // Lets the search screen finish loading before the spinner selection is changed.
        Steps.quiet();
        companies.setSelection(2);
        Steps.quiet();
        assertNull(row(list, "Laura Gómez"));
        // Unlike the tab's list, this count is every company-2 user with none subtracted.
        assertEquals(Data.where("Users", "CompanyId", 2).size(), count(list));

        ImageView follow = row(list, "Carlos Ruiz").findViewById(R.id.fieldFollow);
        assertEquals(R.drawable.follow_no, drawable(follow));
        follow.performClick();
        // The icon changes right on click, before the Follows row for user 16 following user 2 is
        // confirmed.
        assertEquals(R.drawable.follow_yes, drawable(follow));
        Steps.waitFor(() -> follows(16, 2));
        follow.performClick();
        Steps.waitFor(() -> !follows(16, 2));

        // Back to "Todos los compañeros": every company again.
        Steps.quiet();
        companies.setSelection(0);
        Steps.quiet();
        assertNotNull(row(list, "Laura Gómez"));

        row(list, "Carlos Ruiz").findViewById(R.id.rlUser).performClick();
        Intent profile = shadowOf(search).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Tapping the row opens the profile screen with the tapped user's id, 2, under
        // userIdFollow.
        assertEquals(2, profile.getIntExtra("userIdFollow", 0));
    }

    @Test
    public void followingFromSearchRefreshesTheLegendsSlider() {
        ActivityController<MainActivity> controller = main("santiago.mejia", "santiago2024");
        MainActivity main = leyendas(controller.get());
        assertEquals(R.drawable.follow_no, drawable(slide(main, "Laura Gómez").findViewById(R.id.btnSeguido)));
        SearchSocialLegends search = search(main);
        // The main screen is stopped while the search screen is on top, as it would be after
        // navigating there.
        controller.pause().stop();
        RecyclerView list = search.findViewById(R.id.reciclador);
        row(list, "Laura Gómez").findViewById(R.id.fieldFollow).performClick();
        Steps.waitFor(() -> follows(18, 3));
        search.finish();
        // Restarted after following user 3 from search, the slider must show that legend as
        // followed.
        controller.restart().start().resume();
        Steps.quiet();
        assertEquals(R.drawable.follow_yes, drawable(slide(main, "Laura Gómez").findViewById(R.id.btnSeguido)));
    }

    @Test
    public void votersArePaged() {
        Steps.login("laura.gomez", "laura2024");
        VotersByUserActivity voters = Robolectric.buildActivity(VotersByUserActivity.class).setup().get();
        RecyclerView list = voters.findViewById(R.id.reciclador);
        Steps.quiet();
        // The first page of voters holds 7 rows.
        assertEquals(7, count(list));
        // Scrolling far down loads the rest, until the list holds every vote cast for user 3.
        list.scrollBy(0, 100000);
        Steps.quiet();
        assertEquals(Data.where("Votes", "UserIdVote", 3).size(), count(list));
        assertNotNull(row(list, "Santiago Mejía"));
    }

    @Test
    public void votersRefreshAfterARefusedOne() {
        Steps.login("laura.gomez", "laura2024");
        VotersByUserActivity voters = Robolectric.buildActivity(VotersByUserActivity.class).setup().get();
        Steps.quiet();
        Steps.refusedRefreshThenRefresh(voters);
        // After the refused refresh and the following one, the list holds the first page of 7
        // again.
        assertEquals(7, count(voters.findViewById(R.id.reciclador)));
    }
}
