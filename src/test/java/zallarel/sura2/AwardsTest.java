/*
 * Checks the awards tab of MainActivity after a login, comparing the screen with the backend's
 * Data tables. It covers the user's name and balance, an award row's name and cost, and what a
 * redemption changes in the summary, the header, the user's points and the Redemptions table.
 * Helpers open the tab and wait until the list holds one row per Awards entry. They also lay the
 * list out by hand so a row's holder exists, and they fill the redemption dialog. Each redemption
 * test reads the balance first and compares afterwards. It then recreates the activity and expects
 * no dialog left showing.
 */
package zallarel.sura2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Data;

/** Premios tab: points and catalogue, redeeming and its too-few-points rule. */
@RunWith(RobolectricTestRunner.class)
public class AwardsTest {

    /**
     * Runs Steps.quiet after every test; the tests make the same call after recreating the
     * activity, before checking dialogs.
     */
    @After
    public void quiet() {
        Steps.quiet();
    }

    private static final String TOO_FEW = "No tienes puntos suficientes para redimir esta cantidad de productos, verifica la cantidad.";

    private MainActivity premios(String login, String password) {
        MainActivity main = Steps.login(login, password);
        main.findViewById(R.id.action_premios).performClick();
        // A non-null recycler with an adapter may still be empty, so the wait also needs one item
        // per row of the Awards table.
        Steps.waitFor(() -> {
            RecyclerView recycler = main.findViewById(R.id.recycler);
            return recycler != null && recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == Data.list("Awards").size();
        });
        return main;
    }

    private static int points(int user) {
        return Data.user(user).get("Points").getAsInt();
    }

    private static View row(MainActivity main, int award) {
        RecyclerView recycler = main.findViewById(R.id.recycler);
        // The list is measured and laid out by hand at 1080 by 8000 pixels, so rows far down the
        // catalogue also get a bound view holder.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 8000);
        // Awards are counted from 1 and adapter positions from 0, so award 2 is position 1.
        return recycler.findViewHolderForAdapterPosition(award - 1).itemView;
    }

    /** Clicks Redeem on an award and, when the confirmation opens, asks for a quantity. */
    private static Dialog redeem(MainActivity main, int award, String quantity) {
        // Redeem first opens the confirmation dialog, which is then read as the latest dialog once
        // the wait below returns.
        row(main, award).findViewById(R.id.Redeem).performClick();
        // The condition is already true; the latest dialog is read only after this call returns.
        Steps.waitFor(() -> true);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.txtQuantity)).setText(quantity);
        ((EditText) confirm.findViewById(R.id.txtAddress)).setText("Calle 10 # 20-30");
        confirm.findViewById(R.id.btnSend).performClick();
        return confirm;
    }

    @Test
    public void showsPhotoNamePointsAndCatalogue() {
        MainActivity main = premios("valentina.rojas", "valentina2024");
        assertEquals("Valentina Rojas", ((TextView) main.findViewById(R.id.txtName)).getText().toString());
        // The header shows the stored balance of user 11 followed by " Puntos".
        assertEquals(points(11) + " Puntos", ((TextView) main.findViewById(R.id.txtPoints)).getText().toString());
        View row = row(main, 2);
        assertEquals("Bono de almuerzo", ((TextView) row.findViewById(R.id.Name)).getText().toString());
        assertEquals("200 Pts.", ((TextView) row.findViewById(R.id.Point)).getText().toString());
    }

    @Test
    public void redeemingTakesThePointsAndShowsTheSummary() {
        MainActivity main = premios("valentina.rojas", "valentina2024");
        // Balance and redemption count are captured before redeeming, so the checks below are
        // deltas whatever the starting data.
        int before = points(11), redemptions = Data.where("Redemptions", "UserId", 11).size();
        Dialog confirm = redeem(main, 1, "1");
        // The summary is a new dialog, so waiting for the latest dialog to differ from the
        // confirmation keeps the confirmation from being read again.
        Steps.waitFor(() -> ShadowDialog.getLatestDialog() != confirm);
        Dialog resume = ShadowDialog.getLatestDialog();
        assertEquals("Has redimido 100 Puntos", ((TextView) resume.findViewById(R.id.txtRedimido)).getText().toString());
        // One unit of award 1 costs 100 points, so a balance of 450 would read "Te quedan 350
        // Puntos" here, in the header and in the stored user.
        assertEquals("Te quedan " + (before - 100) + " Puntos", ((TextView) resume.findViewById(R.id.txtQuedan)).getText().toString());
        assertEquals("Valentina Rojas", ((TextView) resume.findViewById(R.id.txtName)).getText().toString());
        assertEquals((before - 100) + " Puntos", ((TextView) main.findViewById(R.id.txtPoints)).getText().toString());
        assertEquals(before - 100, points(11));
        assertEquals(redemptions + 1, Data.where("Redemptions", "UserId", 11).size());
        // Rotated while the summary shows, the recreated summary closes itself.
        main.recreate();
        // Recreating rebuilds the activity with its dialog; after this call no shown dialog may
        // still be showing.
        Steps.quiet();
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
    }

    @Test
    public void tooFewPointsTakeNothing() {
        MainActivity main = premios("andres.castro", "andres2024");
        // The quantity redeemed below is before / 100 + 1, which at 100 points each always costs
        // more than the balance: 250 points give 3 units costing 300.
        int before = points(12);
        // An award that costs more than the balance: a toast, no confirmation.
        row(main, 3).findViewById(R.id.Redeem).performClick();
        // The too-expensive award is refused with a toast at the click, before any confirmation
        // opens.
        assertEquals(TOO_FEW, ShadowToast.getTextOfLatestToast());
        // An affordable award in a quantity that costs more than the balance: the confirmation refuses.
        redeem(main, 1, String.valueOf(before / 100 + 1));
        Steps.waitFor(() -> true);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(TOO_FEW, shadowOf(alert).getMessage().toString());
        assertEquals(before, points(12));
        // The user has no redemption rows at all, so neither refusal stored one.
        assertTrue(Data.where("Redemptions", "UserId", 12).isEmpty());
        // Rotated while the confirmation shows, the recreated confirmation closes itself.
        alert.dismiss();
        // The refusal alert was dismissed just before, so only the recreated confirmation is left
        // to close itself.
        main.recreate();
        Steps.quiet();
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
    }
}
