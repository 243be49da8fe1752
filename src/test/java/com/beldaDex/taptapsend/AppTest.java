/*
 * Shared base for the app's Robolectric tests. Each test gets a new BackendServer on port 8080,
 * started before the test and stopped after it. Helpers seed preferences, launch activities,
 * follow the intents they start, drive views and dialogs, and read the server's tables. Volley and
 * Picasso work on background threads and deliver to the main looper, so checks on server results
 * go through waitUntil, which pumps that looper until the condition holds.
 */
package com.beldaDex.taptapsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.BackendServer;

/** Runs each test against a freshly seeded backend stand-in on the port that MAIN_URL names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The seeded user's number. logInSeededUser saves it, and user() looks it up in the server's
     * tables.
     */
    protected static final String NUMBER = "01711000001";
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(8080);
        // Every media source reports a 300 ms duration and no preparation delay, so a VideoView
        // under test can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Registers Picasso's content provider, from which Picasso takes its context, so screens
        // that load images can use it here.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the main looper run (Volley and Picasso deliver there) until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        // Twenty seconds of real time at most. The condition is checked before each pump, so one
        // that is already true returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Runs tasks due in the next 100 ms of looper time, then sleeps 20 ms of real time so
            // network threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Pumps the looper for a span of real time when there is no condition to wait for. For
        // example, idle(500) gives a request that should change nothing time to reach the server.
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    protected static SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        // The same name expression the app uses, so the test reads and writes the app's own
        // preferences file.
        return context.getSharedPreferences("" + R.string.app_name, Context.MODE_PRIVATE);
    }

    /** The saved state that LoginActivity and PinActivity leave for the seeded user. */
    protected static void logInSeededUser() {
        // commit writes synchronously, so an activity launched right after sees every value.
        prefs().edit().putString("number", NUMBER).putString("name", "রহিম উদ্দিন")
                .putString("email", "rahim@example.com").putString("pass", "pass123")
                .putString("pin", "12345").putString("country", "Malaysia")
                .putString("type", "personal").putString("GroupMess", "https://chat.example.com/group/rahim")
                .commit();
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Starts, as Android would, the activity that {@code from} asked for last, checking its class. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the captured intent so the new activity receives its extras. setup takes it
        // through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    protected static void click(View root, int id) {
        // performClick calls the click listener directly and skips touch handling, unlike tap
        // below.
        root.findViewById(id).performClick();
    }

    /** A finger's tap: the touch goes through the view as on a device, so an unclickable view ignores it. */
    protected static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // A view posts its click on ACTION_UP, so the looper is idled to run that click before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view {@code id} of the list row at {@code position}, once the row is laid out. */
    protected static void clickRow(RecyclerView list, int position, int id) {
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
    }

    /** Answers the image picker that {@code activity} (or one of its fragments) opened last. */
    protected static void pickImage(Activity activity) throws Exception {
        // A 40×30 blue PNG, a size a test can tell apart from the bundled photo by width.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Consumes the activity's last started intent as the picker request, so the picker must
        // have been opened just before this call.
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected Map<String, String> user(String number) {
        // Locks the table list while scanning it, and returns the first row with this mobNum, or
        // null.
        synchronized (server.table("users")) {
            for (Map<String, String> row : server.table("users")) {
                if (row.get("mobNum").equals(number)) return row;
            }
        }
        return null;
    }
}
