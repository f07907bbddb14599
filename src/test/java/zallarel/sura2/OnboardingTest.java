/*
 * Tests the first screens under Robolectric: the terms screen unlocking and leading to login,
 * login success and failure, the forgotten-password snackbar, token reuse and renewal, and the
 * local database upgrade. Successful logins go through Steps.login. The session is then read back
 * from PrefManager, DbHelper's user and token rows, Singleton, and the Firebase users node through
 * Steps.read.
 */
package zallarel.sura2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zallarel.sura2.Steps.waitFor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;

import models.DbHelper;
import models.PrefManager;
import models.Singleton;
import models.auth.Token;
import models.auth.UserInfo;
import retrofit2.Response;
import services.client.ClientInstance;
import services.media.Media;

/** Terms, login, forgotten password and tokens. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @After
    public void quiet() {
        Steps.quiet();
    }

    /**
     * An expiry written over the stored one so the code treats the token as over: the request
     * after it must bring a new token, and CheckToken must replace the stored date.
     */
    private static final String EXPIRED = "Mon, 01 Jan 2024 00:00:00 GMT-05:00";

    @Test
    public void theBoxUnlocksWhenTheTermsHaveLoadedAndAcceptingOpensLogin() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        CheckBox box = welcome.findViewById(R.id.check_box);
        View accept = welcome.findViewById(R.id.btnAccept);
        WebView web = welcome.findViewById(R.id.web_view);
        // The web view must load the terms URL, and both the box and the accept button stay
        // disabled until the page finishes.
        assertEquals(Media.Url.getTermsAndConditions(), shadowOf(web).getLastLoadedUrl());
        assertFalse(box.isEnabled());
        assertFalse(accept.isEnabled());

        // Calls onPageFinished on the client the activity installed, just as the end of a real
        // load would.
        shadowOf(web).getWebViewClient().onPageFinished(web, Media.Url.getTermsAndConditions());
        assertTrue(box.isEnabled());
        box.performClick();
        accept.performClick();

        Steps.next(welcome, LoginActivity.class);
        // Accepting must start LoginActivity and finish the welcome screen.
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void rightCredentialsStoreTheSessionAndOpenMain() {
        MainActivity main = Steps.login("laura.gomez", "laura2024");

        assertTrue(new PrefManager(main).getAuth().isAlive());
        // Laura is user 3; the Firebase node users/3 must hold her name under "nombre".
        assertEquals(3, Singleton.getInstance().getUserID());
        Cursor user = new DbHelper(main).getUser();
        assertTrue(user.moveToFirst());
        assertEquals("Laura Gómez", user.getString(user.getColumnIndex("name")));
        Map<?, ?> firebase = (Map<?, ?>) Steps.read("users/3");
        assertEquals("Laura Gómez", firebase.get("nombre"));
    }

    @Test
    public void emptyFieldsShowTheirErrorsAndWrongOnesTheConnectionDialog() {
        Steps.backend();
        Steps.freshProcess();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = login.findViewById(R.id.textLogin);
        EditText password = login.findViewById(R.id.textPassword);

        // With both fields empty, a single tap must set both errors at once.
        login.findViewById(R.id.btnAccept).performClick();
        assertEquals("Ingresa tu usuario", user.getError().toString());
        assertEquals("Ingresa tu contraseña", password.getError().toString());

        user.setText("laura.gomez");
        password.setText("wrong");
        login.findViewById(R.id.btnAccept).performClick();
        // The failed login answers asynchronously, so the test waits until an AlertDialog is the
        // latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Error en la conexión",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        // No ProgressDialog may still be showing after the failure.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
    }

    @Test
    public void forgottenPasswordShowsTheHelpUntilAccepted() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.recordar_clave).performClick();
        // The snackbar appears asynchronously; it must stay until its action is pressed and then
        // go away.
        waitFor(() -> login.findViewById(android.support.design.R.id.snackbar_text) != null);

        TextView text = login.findViewById(android.support.design.R.id.snackbar_text);
        assertTrue(text.getText().toString().contains("ALÓ BIEN (ext. 5555)"));
        login.findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitFor(() -> login.findViewById(android.support.design.R.id.snackbar_text) == null);
    }

    @Test
    public void aLiveTokenIsReusedAndAnExpiredOneReplaced() throws Exception {
        MainActivity main = Steps.login("jorge.diaz", "jorge2024");
        PrefManager prefs = new PrefManager(main);
        Token first = prefs.getAuth();

        Response<?> reply = ClientInstance.get(main).getUser(new UserInfo(4)).execute();
        assertEquals(200, reply.code());
        // A live token is reused: the request succeeds and the stored token value stays the same.
        assertEquals(first.token, prefs.getAuth().token);

        first.expires = EXPIRED;
        prefs.setAuth(first);
        reply = ClientInstance.get(main).getUser(new UserInfo(4)).execute();
        assertEquals(200, reply.code());
        // With only the expiry changed, the same request must still succeed, with a new token
        // stored and alive.
        assertNotEquals(first.token, prefs.getAuth().token);
        assertTrue(prefs.getAuth().isAlive());

        prefs.setTokenExpirationDate(EXPIRED);
        // CheckToken renews the separate expiration date asynchronously, so the test waits for the
        // stored date to change.
        Singleton.getInstance().CheckToken();
        waitFor(() -> !prefs.getTokenExpirationDate().equals(EXPIRED));
        // A Token built with empty fields, used only to run isAlive on the new date.
        assertTrue(new Token("", "", 0, "", "", prefs.getTokenExpirationDate()).isAlive());
        Cursor row = new DbHelper(main).getToken();
        assertTrue(row.moveToFirst());
        assertEquals(prefs.getTokenPassword(), row.getString(row.getColumnIndex("password")));
        // The local token row must hold PrefManager's token password, and Singleton must not hold
        // the plain login password.
        assertNotEquals("jorge2024", Singleton.getInstance().getPassword());
    }

    @Test
    public void anUpgradeFromATableWithTheSummaryColumnStillMakesTheTokenTable() {
        Context app = RuntimeEnvironment.getApplication();
        File path = app.getDatabasePath(DbHelper.DATABASE_NAME);
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Builds the older schema at one version below the current one, with a users table that
        // includes a summary column.
        old.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT,iduser INTEGER NOT NULL,summary TEXT)");
        old.setVersion(DbHelper.DATABASE_VERSION - 1);
        old.close();
        // Opening DbHelper upgrades the file. A count of 0 shows the token table exists and is
        // empty.
        assertEquals(0, new DbHelper(app).getToken().getCount());
    }
}
