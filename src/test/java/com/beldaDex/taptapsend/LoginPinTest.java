/*
 * Covers sign-in in two steps. The login screen checks the number and password with the server and
 * stores the account in preferences. The PIN screen then loads the account's PIN into preferences
 * and compares the typed value with it. The PIN tests save the number into preferences themselves
 * before launch, and each refusal case checks that no next screen was started.
 */
package com.beldaDex.taptapsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.beldaDex.taptapsend.activities.LoginActivity;
import com.beldaDex.taptapsend.activities.MainActivity;
import com.beldaDex.taptapsend.activities.NameActivity;
import com.beldaDex.taptapsend.activities.PinActivity;

import org.junit.Test;

/** Log in with number and password, then the PIN screen. */
public class LoginPinTest extends AppTest {
    @Test
    public void loginWithTheRightPasswordSavesTheAccountAndAsksForThePin() {
        LoginActivity login = launch(LoginActivity.class);
        View root = login.getWindow().getDecorView();
        type(root, R.id.edNumber, NUMBER);
        type(root, R.id.edPass, "pass123");
        click(root, R.id.confirmButton);
        // The next screen starts only after the server answers, so the test waits for it before
        // expecting the PIN screen.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, PinActivity.class);
        assertEquals(NUMBER, prefs().getString("number", ""));
        assertEquals("রহিম উদ্দিন", prefs().getString("name", ""));
        assertEquals("personal", prefs().getString("type", ""));
        assertEquals("Malaysia", prefs().getString("country", ""));
    }

    @Test
    public void loginRefusesAWrongPasswordAndEmptyFields() {
        LoginActivity login = launch(LoginActivity.class);
        View root = login.getWindow().getDecorView();
        // With both fields empty, the number field is the one that shows the error.
        click(root, R.id.confirmButton);
        assertEquals("লিখুন!", ((EditText) root.findViewById(R.id.edNumber)).getError().toString());
        type(root, R.id.edNumber, NUMBER);
        type(root, R.id.edPass, "karim456");
        click(root, R.id.confirmButton);
        waitUntil(() -> "নাম্বার বা পাসওয়ার্ড ভুল".equals(toast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login must leave no number saved.
        assertEquals("", prefs().getString("number", ""));
    }

    @Test
    public void theServerPinOpensMainAndSendsThePushToken() {
        prefs().edit().putString("number", NUMBER).commit();
        PinActivity pin = launch(PinActivity.class);
        // The PIN is fetched from the server into preferences, so typing waits until it has
        // arrived; the same fetch also stores the group link.
        waitUntil(() -> prefs().getString("pin", "").equals("12345"));
        assertEquals("https://chat.example.com/group/rahim", prefs().getString("GroupMess", ""));
        View root = pin.getWindow().getDecorView();
        type(root, R.id.edPin, "12345");
        click(root, R.id.confirmButton);
        next(pin, MainActivity.class);
        // The push token reaches the server after Main opens, so the test waits on the token field
        // of the server's user row.
        waitUntil(() -> !user(NUMBER).get("token").isEmpty());
    }

    @Test
    public void wrongShortOrEmptyPinIsRefused() {
        prefs().edit().putString("number", NUMBER).commit();
        PinActivity pin = launch(PinActivity.class);
        waitUntil(() -> prefs().getString("pin", "").equals("12345"));
        View root = pin.getWindow().getDecorView();
        EditText edPin = root.findViewById(R.id.edPin);
        // Three refusals follow in order: an empty field, four digits instead of five, and a
        // five-digit PIN that differs from the loaded one. The last gives a toast instead of a
        // field error.
        click(root, R.id.confirmButton);
        assertEquals("পিন লিখুন", edPin.getError().toString());
        type(root, R.id.edPin, "1234");
        click(root, R.id.confirmButton);
        assertEquals("৫ ডিজিটের পিন দিন", edPin.getError().toString());
        type(root, R.id.edPin, "54321");
        click(root, R.id.confirmButton);
        assertEquals("\u09ad\u09c1\u09b2 \u09aa\u09bf\u09a8 \u09a6\u09bf\u09df\u09c7\u099b\u09c7\u09a8!", toast());
        assertNull(shadowOf(pin).getNextStartedActivity());
    }

    @Test
    public void exitClearsTheSavedDataAndOpensSignUp() {
        logInSeededUser();
        PinActivity pin = launch(PinActivity.class);
        // Exit removes the saved number, opens the sign-up name screen and finishes the PIN
        // screen.
        click(pin.getWindow().getDecorView(), R.id.exit);
        next(pin, NameActivity.class);
        assertTrue(pin.isFinishing());
        assertFalse(prefs().contains("number"));
    }
}
