/*
 * Drives MainActivity for the logged-in seeded user against the test server and checks what each
 * tab shows and changes. Home tests cover the card's saved details, the balance shown after
 * tapping the card, slides, notice and loan dialogs, update and server-off alerts, an unknown
 * number, and where each button leads. History tests seed rows and check filtering, status colours
 * and times. Profile tests change name, PIN, password and photo, and log out. openMain, tab and
 * the dialog finders keep main and root current for the steps that follow.
 */
package com.beldaDex.taptapsend;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.beldaDex.taptapsend.activities.LoginActivity;
import com.beldaDex.taptapsend.activities.MainActivity;
import com.beldaDex.taptapsend.addmoney.AddMoneyActivity;
import com.beldaDex.taptapsend.addmoney.BankTranfer;
import com.beldaDex.taptapsend.addmoney.MobileBankingActivity;
import com.beldaDex.taptapsend.addmoney.PaybillActivity;
import com.beldaDex.taptapsend.hisfragment.AddmonBankFragment;
import com.beldaDex.taptapsend.hisfragment.AddmonMFragment;
import com.beldaDex.taptapsend.hisfragment.BankingFragment;
import com.beldaDex.taptapsend.hisfragment.MobbankingFragment;
import com.beldaDex.taptapsend.seclayout.DriveOfferActiviity;
import com.beldaDex.taptapsend.seclayout.HelplineActivity;
import com.beldaDex.taptapsend.seclayout.RechargeActivity;
import com.beldaDex.taptapsend.thirdlayout.AboutActivity;
import com.beldaDex.taptapsend.thirdlayout.GroupChatActivity;
import com.beldaDex.taptapsend.thirdlayout.LiveChatActivity;
import com.beldaDex.taptapsend.thirdlayout.TutorialActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/** Main's tabs Home (card, balance, rates, dialogs, buttons), History and Profile. */
public class HomeHistoryProfileTest extends AppTest {
    /**
     * Toast text expected whenever a typed password or its confirmation does not match.
     */
    private static final String MISMATCH = "পাসওয়ার্ড ম্যাচ করে নি";
    private MainActivity main;
    private View root;

    private void openMain() {
        main = launch(MainActivity.class);
        // The decor view, so views of the current tab are found wherever they sit in the window.
        root = main.getWindow().getDecorView();
    }

    private void tab(int item) {
        ((BottomNavigationView) root.findViewById(R.id.bottomNavigation)).setSelectedItemId(item);
        // Idled so the tab's fragment is in place before the next lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View latestDialog() {
        // The newest dialog's window, which the text, type and click helpers then reach into.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The showing Home dialog whose positive button reads {@code label}. */
    private static AlertDialog alertWithButton(String label) {
        // Checks every dialog shown so far, but only those still showing. contentEquals compares
        // the label with the button's CharSequence, and the method returns null when no such
        // dialog is open.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog a && a.isShowing()) {
                Button b = a.getButton(BUTTON_POSITIVE);
                if (b != null && label.contentEquals(b.getText())) return a;
            }
        }
        return null;
    }

    @Test
    public void homeShowsTheCardTheServerBalanceRatesSlidesNoticeAndLoan() {
        logInSeededUser();
        openMain();
        assertEquals("রহিম উদ্দিন", text(root, R.id.nameText));
        assertEquals("পার্সোনাল", text(root, R.id.typeText));
        assertEquals("একাউন্ট নম্বরঃ " + NUMBER, text(root, R.id.numberText));
        assertEquals("Malaysia", text(root, R.id.countryText));

        // Tapping the card fetches the balance, and the seeded balance is shown as "5000.0".
        click(root, R.id.cardView);
        waitUntil(() -> text(root, R.id.moneyTextView).equals("5000.0"));

        ViewPager2 pager = root.findViewById(R.id.viewPager);
        // The slides come from the server, so the adapter count of two is awaited before the first
        // image is checked.
        waitUntil(() -> pager.getAdapter().getItemCount() == 2);
        ImageView slide = (ImageView) ((ViewGroup) root.findViewById(R.id.image_slider)).getChildAt(0);
        // Picasso sets the drawable once the image has loaded.
        waitUntil(() -> slide.getDrawable() != null);

        String notice = server.settings().get("notice");
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d ->
                d.getWindow().getDecorView().findViewById(R.id.notice) instanceof TextView t
                        && notice.contentEquals(t.getText())));

        // The loan text arrives with the settings; tap until it has.
        String loan = server.settings().get("loanText");
        // Each pass clicks, reads and dismisses the policy dialog so dialogs do not pile up. It
        // stops once the text equals the server's loanText.
        waitUntil(() -> {
            click(root, R.id.loan);
            String shown = text(latestDialog(), R.id.policy_message);
            ShadowDialog.getLatestDialog().dismiss();
            return shown.equals(loan);
        });
        assertNull("ver1 is not newer than the app", alertWithButton("ডাউনলোড"));
        // Waits for every progress dialog started by Home's requests to be dismissed.
        waitUntil(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        // getNextStartedActivity returns null here, meaning nothing was launched, not even the
        // login screen.
        assertNull("a known number stays on Home", shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void leavingHomeDuringTheBalanceAnimationStopsItsTimersAndAutoScroll() {
        logInSeededUser();
        openMain();
        click(root, R.id.cardView);
        waitUntil(() -> text(root, R.id.moneyTextView).equals("5000.0"));
        tab(R.id.profile);
        // Three real seconds of pumping. After that the main looper must have no task queued,
        // which getNextScheduledTaskTime reports as Duration.ZERO.
        idle(3000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aFailedBalanceRequestLetsTheCardBeTappedAgain() {
        logInSeededUser();
        // Stopped before launch so the balance request fails.
        server.stop();
        openMain();
        View card = root.findViewById(R.id.cardView);
        click(root, R.id.cardView);
        // The card is unclickable while the request is in flight and must become clickable again
        // once the error arrives.
        assertFalse(card.isClickable());
        waitUntil(card::isClickable);
    }

    @Test
    public void aHistoryAnswerAfterLeavingItsTabIsDropped() {
        logInSeededUser();
        // With the server down, every history request ends in an error, here after its fragment
        // was removed.
        server.stop();
        openMain();
        FragmentManager fragments = main.getSupportFragmentManager();
        for (Fragment tab : new Fragment[]{new AddmonMFragment(), new AddmonBankFragment(),
                new MobbankingFragment(), new BankingFragment()}) {
            // Added and removed straight away with commitNow, so the failure reaches a fragment
            // that is no longer attached.
            fragments.beginTransaction().add(R.id.frameLayout, tab).commitNow();
            fragments.beginTransaction().remove(tab).commitNow();
        }
        // Passing needs every error callback to run on the detached fragments without failing and
        // to leave no progress dialog showing.
        waitUntil(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void serverOffClosesTheAppAndANewerVersionDownloadsTheApk() {
        // Set before launch, so the settings Home reads on start contain them.
        server.settings().put("serverNotice", "OFF");
        server.settings().put("appUpdateNotice", "ver2");
        logInSeededUser();
        openMain();
        // Both alerts are open at once: the download alert for ver2 and the server-off alert with
        // its OK button.
        waitUntil(() -> alertWithButton("ডাউনলোড") != null && alertWithButton("ওকে") != null);

        alertWithButton("ডাউনলোড").getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download is enqueued, for the server's appLink.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(server.settings().get("appLink"),
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        assertFalse(main.isFinishing());
        alertWithButton("ওকে").getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aNumberUnknownToTheServerOpensLogin() {
        logInSeededUser();
        // Overrides only the number, so the server has no user with it.
        prefs().edit().putString("number", "01799999999").commit();
        openMain();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        next(main, LoginActivity.class);
    }

    @Test
    public void everyHomeButtonOpensItsScreen() {
        logInSeededUser();
        openMain();
        // ids and screens are parallel arrays. R.id.mBanking and R.id.button both lead to
        // MobileBankingActivity.
        int[] ids = {R.id.addMoney, R.id.mBanking, R.id.button, R.id.payBill, R.id.banking, R.id.recharge,
                R.id.driveOffer, R.id.helpLine, R.id.groupChat, R.id.about, R.id.liveChat, R.id.tutorial};
        Class<?>[] screens = {AddMoneyActivity.class, MobileBankingActivity.class, MobileBankingActivity.class,
                PaybillActivity.class, BankTranfer.class, RechargeActivity.class, DriveOfferActiviity.class,
                HelplineActivity.class, GroupChatActivity.class, AboutActivity.class, LiveChatActivity.class,
                TutorialActivity.class};
        for (int i = 0; i < ids.length; i++) {
            click(root, ids[i]);
            // Taking each intent removes it, so each pass sees only the activity its own button
            // started.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertNotNull(screens[i].getSimpleName(), started);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    private void addRow(String table, String status, String date, String trxId) {
        // LinkedHashMap keeps the column order. kv holds key and value pairs read two at a time,
        // and trxId is also used as sendNo.
        Map<String, String> row = new LinkedHashMap<>();
        String[] kv = {"mobNum", NUMBER, "amount", "100", "totalAmount", "100", "recNum", "01555000999",
                "trxId", trxId, "sendNo", trxId, "date", date, "status", status};
        for (int i = 0; i < kv.length; i += 2) row.put(kv[i], kv[i + 1]);
        server.table(table).add(row);
    }

    private static String texts(View view) {
        // Each TextView's text is followed by a newline, and other groups are walked depth-first,
        // so a row's texts come out in layout order.
        if (view instanceof TextView t) return t.getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) all.append(texts(g.getChildAt(i)));
        return all.toString();
    }

    @Test
    public void historyTabsListOnlyThisUsersRecordsWithStatusAndLocalTime() {
        // The three arrays below are parallel by index: the table, the tab showing it, and the id
        // of that tab's time view.
        String[] tables = {"mbAddMoney", "bankAddMoney", "withdraw", "bankWithdraw"};
        int[] tabs = {R.id.addmoneyM, R.id.addmoneyBank, R.id.mBankingwith, R.id.bankWith};
        int[] timeIds = {R.id.timeText, R.id.timeText, R.id.date, R.id.date};
        for (int i = 0; i < 4; i++) {
            addRow(tables[i], "Pending", "2026-12-03T10:15:00Z", "TRXPEND0000" + i);
            // Every table gets a pending row with a valid UTC time and an approved row whose date
            // does not parse.
            addRow(tables[i], "Approved", "bad", "TRXAPPR0000" + i);
        }
        TimeZone zone = TimeZone.getDefault();
        // The default zone is fixed so the local time is predictable, and it is put back in
        // finally for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Dhaka"));
        try {
            logInSeededUser();
            openMain();
            tab(R.id.history);
            for (int i = 0; i < 4; i++) {
                click(root, tabs[i]);
                shadowOf(Looper.getMainLooper()).idle();
                RecyclerView list = root.findViewById(R.id.recylerView);
                waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
                // The count is checked as exactly two, the rows added for this user.
                assertEquals(tables[i] + ": only this user's rows", 2, list.getAdapter().getItemCount());
                for (int position = 0; position < 2; position++) {
                    int p = position;
                    list.scrollToPosition(p);
                    waitUntil(() -> list.findViewHolderForAdapterPosition(p) != null);
                    View row = list.findViewHolderForAdapterPosition(p).itemView;
                    // The pending row is expected first, as it was added first.
                    boolean pending = p == 0;
                    assertTrue(texts(row), texts(row).contains((pending ? "TRXPEND0000" : "TRXAPPR0000") + i));
                    assertEquals(pending ? "Pending" : "Approved", text(row, R.id.statusText));
                    int colour = ((ColorDrawable) row.findViewById(R.id.statusText).getBackground()).getColor();
                    // Pending shows on opaque orange 0xFFE65100, approved on the app's main
                    // colour.
                    assertEquals(pending ? 0xFFE65100 : main.getColor(R.color.mainAppColor), colour);
                    // Worked example: 10:15 UTC in Asia/Dhaka, six hours ahead, is 04:15 PM. The
                    // unparseable date shows the fallback text.
                    assertEquals(pending ? "ট্রানজেকশন সময়ঃ 03 Dec 2026 04:15 PM" : "সময় পাওয়া যায়নি",
                            text(row, timeIds[i]));
                }
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void nameChangeNeedsTheRightPassword() {
        logInSeededUser();
        openMain();
        tab(R.id.profile);
        click(root, R.id.nameChange);
        View dialog = latestDialog();
        type(dialog, R.id.edName, "ভুল নাম");
        // A wrong password must be refused with the mismatch toast and leave the server's name
        // untouched half a second later.
        type(dialog, R.id.edPass, "pass12");
        click(dialog, R.id.confirmButton);
        assertEquals(MISMATCH, toast());
        idle(500);
        assertEquals("রহিম উদ্দিন", user(NUMBER).get("name"));

        // The same dialog stays open, so the second attempt reuses its fields.
        type(dialog, R.id.edName, "নতুন নাম");
        type(dialog, R.id.edPass, "pass123");
        click(dialog, R.id.confirmButton);
        waitUntil(() -> "নতুন নাম".equals(prefs().getString("name", "")));
        assertEquals("নতুন নাম", user(NUMBER).get("name"));
    }

    @Test
    public void pinAndPasswordChangesRefuseBadInputAndSaveGoodInput() {
        logInSeededUser();
        openMain();
        tab(R.id.profile);
        click(root, R.id.pinChange);
        View pin = latestDialog();
        // A four-digit PIN is refused with a field error on edPin.
        type(pin, R.id.edPin, "1234");
        type(pin, R.id.edPass, "pass123");
        click(pin, R.id.confirmButton);
        assertEquals("5 ডিজিটের পিন দিন", ((EditText) pin.findViewById(R.id.edPin)).getError().toString());
        type(pin, R.id.edPin, "54321");
        // A valid PIN with a wrong password then gets the mismatch toast. The right password saves
        // the PIN both in preferences and on the server.
        type(pin, R.id.edPass, "pass12");
        click(pin, R.id.confirmButton);
        assertEquals(MISMATCH, toast());
        type(pin, R.id.edPass, "pass123");
        click(pin, R.id.confirmButton);
        waitUntil(() -> "54321".equals(prefs().getString("pin", "")));
        assertEquals("54321", user(NUMBER).get("pin"));

        click(root, R.id.passChange);
        View pass = latestDialog();
        type(pass, R.id.edEmail, "rahim@example.com");
        type(pass, R.id.edNewPass, "new123");
        // The new password and its confirmation differ by one character, which gives both the
        // toast and a field error on edNewPass.
        type(pass, R.id.edConPass, "new124");
        click(pass, R.id.confirmButton);
        assertEquals(MISMATCH, toast());
        assertEquals("ম্যাচ করে নি", ((EditText) pass.findViewById(R.id.edNewPass)).getError().toString());
        // Matching passwords with a different email are refused, and half a second later the
        // server still has the old password.
        type(pass, R.id.edEmail, "karim@example.com");
        type(pass, R.id.edConPass, "new123");
        click(pass, R.id.confirmButton);
        assertEquals("ইমেইল ম্যাচ করে নি", toast());
        idle(500);
        assertEquals("pass123", user(NUMBER).get("pass"));
        type(pass, R.id.edEmail, "rahim@example.com");
        click(pass, R.id.confirmButton);
        waitUntil(() -> "new123".equals(prefs().getString("pass", "")));
        assertEquals("new123", user(NUMBER).get("pass"));
    }

    @Test
    public void galleryPhotoShowsOnProfileAndThenOnHome() throws Exception {
        logInSeededUser();
        openMain();
        tab(R.id.profile);
        ImageView photo = root.findViewById(R.id.imageView);
        Bitmap boy = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // Tapping the photo opens a dialog whose gallery button starts the image picker that
        // pickImage answers.
        click(root, R.id.imageView);
        click(latestDialog(), R.id.gallarybutton);
        pickImage(main);
        Bitmap picked = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertNotSame(boy, picked);
        // The chosen photo is saved in preferences under "profile".
        assertFalse(prefs().getString("profile", "").isEmpty());

        tab(R.id.home);
        Bitmap home = ((BitmapDrawable) ((ImageView) root.findViewById(R.id.profilePhoto)).getDrawable()).getBitmap();
        // Home is compared by size: the picked image is 40×30, so its width differs from the
        // bundled photo's.
        assertNotEquals("not the bundled photo", boy.getWidth(), home.getWidth());
        assertEquals(picked.getWidth() + "x" + picked.getHeight(), home.getWidth() + "x" + home.getHeight());
    }

    @Test
    public void logOutClearsTheSavedDataAndOpensLogin() {
        logInSeededUser();
        openMain();
        tab(R.id.profile);
        // Logging out must start LoginActivity, remove the saved number and finish MainActivity.
        click(root, R.id.logOut);
        next(main, LoginActivity.class);
        assertFalse(prefs().contains("number"));
        assertTrue(main.isFinishing());
    }
}
