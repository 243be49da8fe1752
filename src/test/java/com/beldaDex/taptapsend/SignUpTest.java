package com.beldaDex.taptapsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.beldaDex.taptapsend.activities.AccountTypeActivity;
import com.beldaDex.taptapsend.activities.ConfirmationActivity;
import com.beldaDex.taptapsend.activities.LocationActivity;
import com.beldaDex.taptapsend.activities.MainActivity;
import com.beldaDex.taptapsend.activities.NameActivity;
import com.beldaDex.taptapsend.activities.PhotoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Sign-up from the name step to the account stored on the server. */
public class SignUpTest extends AppTest {
    @Test
    public void everyStepLeadsToAnAccountOnTheServer() throws Exception {
        NameActivity name = launch(NameActivity.class);
        View root = name.getWindow().getDecorView();
        type(root, R.id.edName, "সালমা");
        type(root, R.id.edEmail, "salma@example.com");
        type(root, R.id.edPass, "secret1");
        type(root, R.id.edPin, "24680");
        click(root, R.id.confirmButton);

        LocationActivity location = next(name, LocationActivity.class);
        root = location.getWindow().getDecorView();
        click(root, R.id.countryPicker);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        clickRow(sheet.findViewById(R.id.recylerView), 1, R.id.mainItem);
        assertEquals("Saudi Arabia", text(root, R.id.countryName));
        type(root, R.id.edNumber, "01922000003");
        click(root, R.id.confirmButton);

        AccountTypeActivity accountType = next(location, AccountTypeActivity.class);
        root = accountType.getWindow().getDecorView();
        click(root, R.id.agentButton);
        click(root, R.id.confirmButton);

        PhotoActivity photo = next(accountType, PhotoActivity.class);
        root = photo.getWindow().getDecorView();
        click(root, R.id.pickButton);
        pickImage(photo);
        click(root, R.id.confirmButton);

        ConfirmationActivity confirmation = next(photo, ConfirmationActivity.class);
        root = confirmation.getWindow().getDecorView();
        click(root, R.id.radioButton);
        click(root, R.id.confirmButton);
        waitUntil(() -> user("01922000003") != null);
        waitUntil(() -> shadowOf(confirmation).peekNextStartedActivity() != null);
        next(confirmation, MainActivity.class);

        Map<String, String> row = user("01922000003");
        assertEquals("সালমা", row.get("name"));
        assertEquals("salma@example.com", row.get("email"));
        assertEquals("secret1", row.get("pass"));
        assertEquals("24680", row.get("pin"));
        assertEquals("Saudi Arabia", row.get("country"));
        assertEquals("agent", row.get("veriType"));
        assertEquals("0", row.get("balance"));
        assertFalse(row.get("imgFront").isEmpty());
        assertFalse(row.get("token").isEmpty());
    }

    @Test
    public void eachStepRefusesWhatIsMissing() {
        NameActivity name = launch(NameActivity.class);
        View root = name.getWindow().getDecorView();
        click(root, R.id.confirmButton);
        assertEquals("লিখুন!", ((EditText) root.findViewById(R.id.edName)).getError().toString());
        type(root, R.id.edName, "সালমা");
        type(root, R.id.edEmail, "salma@example.com");
        type(root, R.id.edPass, "secret1");
        type(root, R.id.edPin, "2468");
        click(root, R.id.confirmButton);
        assertEquals("৫ ডিজিটের পিন দিন", ((EditText) root.findViewById(R.id.edPin)).getError().toString());
        assertNull(shadowOf(name).getNextStartedActivity());

        AccountTypeActivity accountType = launch(AccountTypeActivity.class);
        root = accountType.getWindow().getDecorView();
        click(root, R.id.personalButton);
        click(root, R.id.personalButton);
        click(root, R.id.confirmButton);
        assertEquals("সিলেক্ট করুন", toast());
        assertNull(shadowOf(accountType).getNextStartedActivity());

        PhotoActivity photo = launch(PhotoActivity.class);
        click(photo.getWindow().getDecorView(), R.id.confirmButton);
        assertEquals("ছবি দিন", toast());
        assertNull(shadowOf(photo).getNextStartedActivity());

        ConfirmationActivity confirmation = launch(ConfirmationActivity.class);
        click(confirmation.getWindow().getDecorView(), R.id.confirmButton);
        assertEquals("শর্ত রাজি আছেন?", toast());
        prefs().edit().putString("number", NUMBER).commit(); // a number that has an account already
        click(confirmation.getWindow().getDecorView(), R.id.radioButton);
        click(confirmation.getWindow().getDecorView(), R.id.confirmButton);
        waitUntil(() -> "This number is already registered".equals(toast()));
        assertNull(shadowOf(confirmation).getNextStartedActivity());
        assertNotNull(user(NUMBER));
        assertEquals(2, server.table("users").size());
    }

    @Test
    public void confirmingBeforeThePushTokenArrivesStillRegisters() throws Exception {
        prefs().edit().putString("number", "01922000004").putString("name", "সালমা").commit();
        ConfirmationActivity confirmation = Robolectric.buildActivity(ConfirmationActivity.class).create().get();
        View root = confirmation.findViewById(android.R.id.content);
        click(root, R.id.radioButton);
        click(root, R.id.confirmButton);
        Thread.sleep(500); // the request is sent while the token's answer still waits on the main thread
        waitUntil(() -> shadowOf(confirmation).peekNextStartedActivity() != null);
        next(confirmation, MainActivity.class);
        assertEquals("সালমা", user("01922000004").get("name"));
    }
}
