package zallarel.sura2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;

import backend.Backend;
import backend.Data;
import models.MiHelper;
import models.PrefManager;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import services.client.ClientInstance;

/** What the tests do as a user would: bring up the backend stand-in, wait for its replies, log in. */
public final class Steps {

    private Steps() {
    }

    public static void backend() {
        Backend.start();
    }

    /** Runs the main looper until the condition holds: replies come from real threads. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets frames, posted callbacks and animations run, as a second passing on the device. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The server answers nothing for a while: each request the step sends times out (the app's
     * timeout, shortened for the wait) and the step's retry dialog is shown, which is returned.
     */
    public static AlertDialog timesOut(Runnable step) {
        int timeout = MiHelper.TIMEOUT_VOLLEY;
        MiHelper.TIMEOUT_VOLLEY = 300;
        Dialog before = ShadowDialog.getLatestDialog();
        try {
            synchronized (Data.class) {
                step.run();
                waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        } finally {
            MiHelper.TIMEOUT_VOLLEY = timeout;
        }
    }

    /** A pull to refresh, as the gesture ends. */
    public static void refresh(SwipeRefreshLayout layout) {
        try {
            java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The server refuses a pull to refresh (a session it no longer knows), then a new pull reloads. */
    public static void refusedRefreshThenRefresh(Activity screen) {
        PrefManager prefs = new PrefManager(screen);
        String session = prefs.getUserCredentials();
        prefs.setUserCredentials("");
        refresh(screen.findViewById(R.id.loading));
        quiet();
        prefs.setUserCredentials(session);
        refresh(screen.findViewById(R.id.loading));
        quiet();
        assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.loading)).isRefreshing());
    }

    /**
     * Waits until every reply the app asked for has arrived and a second of frames asks for nothing
     * more: what the next step, or the next test, depends on is there.
     */
    public static void quiet() {
        do {
            waitFor(() -> !busy());
            settle();
        } while (busy());
    }

    /**
     * Whether a request is in flight: a Volley queue holds one or its dispatcher is at work, a Retrofit
     * call has not called back yet, or an AsyncTask is running.
     */
    private static boolean busy() {
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        while (group.getParent() != null) group = group.getParent();
        Thread[] threads = new Thread[group.activeCount() + 64];
        int count = group.enumerate(threads);
        try {
            for (int i = 0; i < count; i++) {
                Thread thread = threads[i];
                if (thread instanceof CacheDispatcher || thread instanceof NetworkDispatcher) {
                    for (Field field : thread.getClass().getDeclaredFields()) {
                        field.setAccessible(true);
                        if (field.getType() == BlockingQueue.class && !((BlockingQueue<?>) field.get(thread)).isEmpty()) return true;
                    }
                    if (thread.getState() != Thread.State.WAITING) return true;
                } else if (thread.getName().startsWith("AsyncTask #") && thread.getState() == Thread.State.RUNNABLE) {
                    return true;
                }
            }
            Field service = ClientInstance.class.getDeclaredField("service");
            service.setAccessible(true);
            if (service.get(null) == null) return false;
            Object handler = Proxy.getInvocationHandler(service.get(null));
            Field retrofit = handler.getClass().getDeclaredField("this$0");
            retrofit.setAccessible(true);
            Dispatcher calls = ((OkHttpClient) ((Retrofit) retrofit.get(handler)).callFactory()).dispatcher();
            return calls.runningCallsCount() + calls.queuedCallsCount() > 0;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The Firebase value at a path, as the app's listeners get it. */
    public static Object read(String path) {
        Object[] value = new Object[2];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                value[1] = Boolean.TRUE;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> value[1] != null);
        return value[0];
    }

    /** Starts, as Android would, the activity that the given one asked for. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Each test runs in a new application, as a new process would: the app's static caches that keep a
     * context of an earlier test are emptied.
     */
    public static void freshProcess() {
        String[][] statics = {{"services.client.ClientInstance", "service"},
                {"zallarel.sura2.LoginActivity$LoginTask", "prefManager"}, {"models.Singleton", "mInstance"},
                {"models.DbHelper", "mInstance"}, {"fragments.AwardFragment$AwardTask", "service"}};
        try {
            for (String[] s : statics) {
                Field field = Class.forName(s[0]).getDeclaredField(s[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in through LoginActivity and returns the MainActivity it opens. */
    public static MainActivity login(String login, String password) {
        backend();
        freshProcess();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.textLogin)).setText(login);
        ((EditText) activity.findViewById(R.id.textPassword)).setText(password);
        activity.findViewById(R.id.btnAccept).performClick();
        waitFor(activity::isFinishing);
        return next(activity, MainActivity.class);
    }
}
