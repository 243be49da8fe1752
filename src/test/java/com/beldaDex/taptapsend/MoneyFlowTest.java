/*
 * Exercises the money screens end to end against the test server. A test opens a screen as the
 * seeded user, fills its form, confirms, and then reads both the stored server row and the receipt
 * screen that follows. The fields screen and form hold the current activity and its decor view,
 * and open and follow move them on as each flow starts the next screen. The row, values and texts
 * helpers turn several fields into one pipe-joined string so a single assertion can check them.
 * Two nested classes supply the download provider and the PDF native calls that the receipt
 * download needs under Robolectric.
 */
package com.beldaDex.taptapsend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldaDex.taptapsend.activities.MainActivity;
import com.beldaDex.taptapsend.addmoney.*;
import com.beldaDex.taptapsend.seclayout.DriveOfferActiviity;
import com.beldaDex.taptapsend.seclayout.RechargeActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

/** Add money, withdraw, pay bill, bank transfer, recharge, drive offer, receipt. */
public class MoneyFlowTest extends AppTest {
    /**
     * Captured when the test instance is built, so the after hook can undo the zone that the
     * receipt test sets.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Current screen of a flow and its decor view; open and follow update both.
     */
    private Activity screen;
    private View form;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void mobileAddMoneyFromTheHubStoresTheRequestAndShowsItsReceipt() {
        Activity hub = open(AddMoneyActivity.class);
        View root = form;
        // Loading dialogs must close first, so that the latest dialog below is the one the cash
        // pickup tap opened.
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        waitUntil(() -> { // cash pickup shows the settings text once they have arrived
            // Each probe dismisses its dialog before reading it so dialogs do not pile up, and the
            // probe repeats until the text equals the server setting.
            click(root, R.id.cashPickup);
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.dismiss();
            return text(dialog.getWindow().getDecorView(), R.id.policy_message).equals(server.settings().get("cashpicText"));
        });
        click(root, R.id.mobileBanking);
        // Choosing an operator in the mobile banking dialog starts the mobile add-money screen,
        // which follow makes current.
        ShadowDialog.getLatestDialog().findViewById(R.id.bkash).performClick();
        follow(hub, MobileBankAddMoney.class);
        String numbers = "01811000001\n01811000002\n"; // "||" removed
        // The shown text and the copied clip must match exactly, including the trailing newline.
        assertEquals(numbers, text(form, R.id.numberText));
        assertEquals(screen.getDrawable(R.drawable.bkash).getConstantState(),
                ((ImageView) form.findViewById(R.id.iconImage)).getDrawable().getConstantState());
        click(form, R.id.copyButton);
        assertEquals(numbers, clip());
        waitUntil(() -> text(form, R.id.countryText).equals("Malaysia(MYR)"));
        type(form, R.id.edInsertAmount, "100");
        // Worked numbers: 100 at the Malaysia rate gives 2750.0, and 2% of that is 55.0.
        assertEquals("2750.0|55.0", texts(form, R.id.edReceiveAmount, R.id.edCommission));
        click(form, R.id.countryButton); // the amounts follow the newly chosen country's rate
        clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.recylerView), 1, R.id.mainItem);
        // The second country gives 3209.9998 with 64.2, about 2% of it, as commission; choosing
        // the first country again restores 2750.0 and 55.0.
        assertEquals("3209.9998|64.2", texts(form, R.id.edReceiveAmount, R.id.edCommission));
        click(form, R.id.countryButton);
        clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.recylerView), 0, R.id.mainItem);
        assertEquals("2750.0|55.0", texts(form, R.id.edReceiveAmount, R.id.edCommission));
        // An unknown code is refused first. A known code is then accepted and raises the
        // commission once the amount is typed again.
        type(form, R.id.edPromoText, "CODE9");
        click(form, R.id.promoUseButton);
        assertEquals("PROMO CODE NOT VAILED", toast());
        type(form, R.id.edPromoText, "CODE");
        click(form, R.id.promoUseButton);
        assertEquals("PROMO CODE USE", toast());
        type(form, R.id.edInsertAmount, "100"); // the promo's 10% is added to the 2% commission
        // 12% of 2750.0 is 330.0.
        assertEquals("2750.0|330.0", texts(form, R.id.edReceiveAmount, R.id.edCommission));
        type(form, R.id.edNumber, "01999888777");
        SuccessAddMoney.TYPE = "withmb"; // as an earlier withdrawal leaves it
        click(form, R.id.confirmButton);

        View receipt = receipt();
        Map<String, String> row = row("mbAddMoney");
        // The stored row carries the converted amount and the raised commission, and the receipt
        // repeats the row's transaction id.
        assertEquals("Pending|2750.0|330.0|01999888777|bkash", values(row, "status", "amount", "intensive", "senNum", "payType"));
        assertEquals("অপারেটরঃ বিকাশ|দেশের নামঃ Malaysia(MYR)|টাকার পরিমাণঃ 2750.0 330.0|অপারেটর নাম্বারঃ 01999888777|"
                + "ট্রানজেকশন আইডি: " + row.get("trxId"),
                texts(receipt, R.id.operText, R.id.countryText, R.id.amountText, R.id.operNum, R.id.trxId));
        // The notification may arrive after the receipt opens, so the test waits for its count;
        // its body must end with the amount.
        waitUntil(() -> server.table("notifications").size() == 1);
        assertTrue(server.table("notifications").get(0).get("body").endsWith("Amount:2750.0"));
    }

    @Test
    public void mobileAddMoneyTakesAOneWordPromoAndAFailedRequestShowsNoReceipt() {
        logInSeededUser();
        // The screen is built directly from an intent carrying an operator, a number list, a 2
        // intensive and a promo. The server is stopped first, so no country rate or request can
        // reach it.
        Intent intent = new Intent().putExtra("oprator", "nagad").putExtra("number", "01911000001||")
                .putExtra("intensive", "2").putExtra("promo", "CODE");
        server.stop();
        screen = Robolectric.buildActivity(MobileBankAddMoney.class, intent).setup().get();
        form = screen.getWindow().getDecorView();
        type(form, R.id.edPromoText, "CODE");
        click(form, R.id.promoUseButton);
        type(form, R.id.edInsertAmount, "100");
        // With no rate loaded, 100 passes through unchanged and the 2 intensive gives 2.0, so the
        // promo typed above adds nothing.
        assertEquals("100.0|2.0", texts(form, R.id.edReceiveAmount, R.id.edCommission));
        type(form, R.id.edNumber, "01999888777");
        click(form, R.id.confirmButton);
        // String.valueOf turns a null toast into "null", so startsWith does not throw while the
        // wait keeps polling.
        waitUntil(() -> String.valueOf(toast()).startsWith("Error: "));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(server.table("notifications").isEmpty());
    }

    @Test
    public void bankAddMoneyNeedsAReceiptImageThenStoresTheRequest() throws Exception {
        open(AddMoneyActivity.class);
        click(form, R.id.banking);
        follow(screen, BankAddMoney.class);
        RecyclerView grid = form.findViewById(R.id.recylerView);
        // Waiting for the second holder means both banks are bound before the count and the text
        // are checked.
        waitUntil(() -> grid.findViewHolderForAdapterPosition(1) != null);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("ব্যাংকের নামঃ BRAC Bank", text(grid.findViewHolderForAdapterPosition(1).itemView, R.id.textView));
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();

        follow(screen, BankAddMoney2ndPage.class);
        assertEquals("BRAC Bank|একাউন্ট নাম্বারঃ 1501200067890|হোল্ডার নামঃ Karim Enterprise",
                texts(form, R.id.bankName, R.id.accNoText, R.id.holText));
        click(form, R.id.accCopy);
        assertEquals("1501200067890", clip());
        waitUntil(() -> text(form, R.id.countryText).equals("Malaysia(MYR)"));
        type(form, R.id.edPromoText, "CODE");
        click(form, R.id.promoUseButton);
        type(form, R.id.edInsertAmount, "100"); // the promo's 10% is added to the 2% commission
        assertEquals("2750.0|330.0", texts(form, R.id.edReceiveAmount, R.id.edCommission));
        // Confirming without a receipt image is refused with a toast and starts nothing.
        click(form, R.id.confirmButton);
        assertEquals("সব তথ্য পূরণ করুন", toast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // pickImage answers the upload tap with an image, after which confirm goes through.
        click(form, R.id.resitUpload);
        pickImage(screen);
        SuccessAddMoney.TYPE = "withmb";
        click(form, R.id.confirmButton);
        View receipt = receipt();
        Map<String, String> row = row("bankAddMoney");
        assertEquals("Pending|BRAC Bank|1501200067890|2750.0|330.0", values(row, "status", "bankName", "acNo", "amount", "senName"));
        // The row must hold the uploaded image. The receipt shows the account number in the
        // operator-number slot and the row's sendNo as the transaction id.
        assertFalse(row.get("Img").isEmpty());
        assertEquals("দেশের নামঃ Malaysia(MYR)|অপারেটর নাম্বারঃ 1501200067890|ট্রানজেকশন আইডি: " + row.get("sendNo"),
                texts(receipt, R.id.countryText, R.id.operNum, R.id.trxId));
    }

    @Test
    public void bankAddMoneyWithoutTheServerUnblocksTheScreenAndShowsNoReceipt() throws Exception {
        server.stop();
        Intent intent = new Intent().putExtra("bankName", "BRAC Bank").putExtra("acNo", "1501200067890");
        screen = Robolectric.buildActivity(BankAddMoney2ndPage.class, intent).setup().get();
        form = screen.getWindow().getDecorView();
        // The server is stopped before the build, so every load fails, and the form is used only
        // once no dialog is still showing.
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        type(form, R.id.edInsertAmount, "100");
        click(form, R.id.resitUpload);
        pickImage(screen);
        click(form, R.id.confirmButton);
        waitUntil(() -> String.valueOf(toast()).startsWith("Error: "));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void withdrawDeductsTheBalanceOnceAndShowsTheWithdrawReceipt() {
        open(MobileBankingActivity.class);
        // The balance line is compared as escaped text and must include 5000.
        waitUntil(() -> text(form, R.id.extraBalance).equals("\u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0 \u09af\u09cb\u0997\u09cd\u09af \u09ac\u09cd\u09af\u09be\u09b2\u09c7\u09a8\u09cd\u09b8 5000 \u099f\u09be\u0995\u09be"));
        click(form, R.id.bkashButton);
        click(form, R.id.typeSendMoney);
        click(form, R.id.fivehundred);
        type(form, R.id.edMobNum, "01811000009");
        synchronized (server.table("users")) { // no deduction is answered before both taps are in
            tap(form.findViewById(R.id.confirmButton));
            tap(form.findViewById(R.id.confirmButton));
        }

        View receipt = receipt();
        idle(1000);
        // After the idle, a balance of 4500 and two withdraw rows, the seeded one plus one new
        // one, show that the double tap deducted and stored only once.
        assertEquals("4500", user(NUMBER).get("balance"));
        assertEquals(2, server.table("withdraw").size());
        Map<String, String> row = row("withdraw");
        // paymentType must equal the label of the chosen type button, read back from the form that
        // is still current.
        assertEquals("Pending|500|Bkash|01811000009|" + text(form, R.id.typeSendMoney),
                values(row, "status", "totalAmount", "oparator", "recNum", "paymentType"));
        assertEquals("উইথড্র|অপারেটর নামঃ Bkash|টাকার পরিমাণঃ 500|রিসিভার নাম্বারঃ 01811000009|ট্রানজেকশন আইডি: " + row.get("trxId"),
                texts(receipt, R.id.title, R.id.countryText, R.id.amountText, R.id.mobNumText, R.id.trxId));
    }

    @Test
    public void withdrawRefusesBadNumberNoOperatorAndMoreThanTheBalance() {
        open(MobileBankingActivity.class);
        type(form, R.id.edAmount, "500");
        // Three refusals follow: a ten-digit number, then the same form with no operator chosen,
        // then 5001 against the 5000 balance.
        type(form, R.id.edMobNum, "0181100000");
        click(form, R.id.confirmButton);
        assertEquals("\u09ae\u09cb\u09ac\u09be\u0987\u09b2 \u09a8\u09ae\u09cd\u09ac\u09b0 \u09b8\u09a0\u09bf\u0995 \u09a8\u09df", toast());
        type(form, R.id.edMobNum, "01811000009");
        click(form, R.id.confirmButton);
        assertEquals("\u0985\u09aa\u09be\u09b0\u09c7\u099f\u09b0 \u09a8\u09bf\u09b0\u09cd\u09ac\u09be\u099a\u09a8 \u0995\u09b0\u09c1\u09a8", toast());
        click(form, R.id.bkashButton);
        click(form, R.id.typeCashout);
        type(form, R.id.edAmount, "5001");
        click(form, R.id.confirmButton);
        waitUntil(() -> "Insufficient Balance".equals(toast()));
        // The withdraw table keeps only its one seeded row.
        assertNothingChanged("withdraw", 1);
    }

    @Test
    public void payBillRefusesMissingFieldsThenPaysAndShowsThePayBillReceipt() {
        open(PaybillActivity.class);
        // The balance must load before confirm is tried.
        waitUntil(() -> text(form, R.id.extraBalance).equals("ব্যবহার যোগ্য ব্যালেন্স 5000 টাকা"));
        type(form, R.id.edAcNum, "556677");
        click(form, R.id.fivehundred);
        type(form, R.id.edMonth, "মার্চ");
        click(form, R.id.confirmButton);
        // Without a bill type the form is refused even though every other field is filled.
        assertEquals("বিলের ধরন সিলেক্ট করুন এবং সব ডাটা দিন", toast());
        click(form, R.id.electricity);
        click(form, R.id.confirmButton);

        View receipt = receipt();
        assertEquals("4500", user(NUMBER).get("balance"));
        // 500 comes from the quick-amount button, and the balance drops from 5000 to 4500.
        assertEquals("Pending|বিদ্যুৎ|556677|500|মার্চ", values(row("paybill"), "status", "bill", "billno", "amount", "billMonth"));
        assertEquals("পে-বিল|বিল নামঃ বিদ্যুৎ|টাকার পরিমাণঃ 500|একাউন্ট নাম্বারঃ 556677",
                texts(receipt, R.id.title, R.id.countryText, R.id.amountText, R.id.mobNumText));
    }

    @Test
    public void payBillWithoutTheServerSaysSoAndCanBeTriedAgain() {
        open(PaybillActivity.class);
        click(form, R.id.gas);
        type(form, R.id.edAcNum, "556677");
        type(form, R.id.edAmount, "500");
        type(form, R.id.edMonth, "মার্চ");
        server.stop();
        tap(form.findViewById(R.id.confirmButton));
        waitUntil(() -> String.valueOf(toast()).startsWith("Error: "));
        // After the failure the confirm button must be clickable again, which is what allows a
        // retry.
        assertTrue(form.findViewById(R.id.confirmButton).isClickable());
    }

    @Test
    public void bankTransferAndRechargeDeductStoreAndShowTheirReceipts() {
        open(BankTranfer.class);
        type(form, R.id.edBankName, "Sonali Bank");
        type(form, R.id.edBrunch, "Motijheel");
        type(form, R.id.edAcNum, "200300400");
        type(form, R.id.edAmount, "700");
        click(form, R.id.confirmButton);

        View receipt = receipt();
        // 5000 minus 700 leaves 4300; the recharge below takes 50 more, leaving 4250.
        assertEquals("4300", user(NUMBER).get("balance"));
        Map<String, String> row = row("bankWithdraw");
        assertEquals("Pending|Sonali Bank|Motijheel|200300400|700", values(row, "status", "bankName", "brunch", "recNum", "amount"));
        assertEquals("ব্যাংক ট্রান্সফার|ব্যাংকের নামঃ Sonali Bank|ব্রাঞ্চ Motijheel|একাউন্ট নাম্বারঃ 200300400|ট্রানজেকশন আইডি: "
                + row.get("trxId"), texts(receipt, R.id.title, R.id.countryText, R.id.mobNumText, R.id.operNum, R.id.trxId));

        // Logging in again does not reset the server balance, so 4300 carries over.
        open(RechargeActivity.class);
        click(form, R.id.gpButton);
        type(form, R.id.edMobNum, "01712345678");
        type(form, R.id.edAmount, "50");
        click(form, R.id.confirmButton);

        receipt = receipt();
        assertEquals("4250", user(NUMBER).get("balance"));
        row = row("recharge");
        assertEquals("Pending|GP|01712345678|50", values(row, "status", "oparator", "recNum", "amount"));
        assertEquals("মোবাইল রিচার্জ|অপারেটরঃ GP|টাকার পরিমাণঃ 50|ট্রানজেকশন আইডি: " + row.get("trxId"),
                texts(receipt, R.id.title, R.id.countryText, R.id.amountText, R.id.trxId));
    }

    @Test
    public void bankTransferAndRechargeRefuseMissingFieldsAndMoreThanTheBalance() {
        open(BankTranfer.class);
        type(form, R.id.edBankName, "Sonali Bank");
        type(form, R.id.edAcNum, "200300400");
        type(form, R.id.edAmount, "5001");
        // A missing branch is refused before the balance is checked. Once the branch is filled,
        // 5001 exceeds the 5000 balance.
        click(form, R.id.confirmButton);
        assertEquals("সব তথ্য পূরণ করুন", toast());
        type(form, R.id.edBrunch, "Motijheel");
        click(form, R.id.confirmButton);
        waitUntil(() -> "Insufficient Balance".equals(toast()));
        assertNothingChanged("bankWithdraw", 1);

        open(RechargeActivity.class);
        click(form, R.id.robiButton);
        type(form, R.id.edMobNum, "01712345678");
        click(form, R.id.confirmButton);
        assertEquals("টাকার পরিমাণ দিন", toast());
        type(form, R.id.edAmount, "5001");
        click(form, R.id.confirmButton);
        waitUntil(() -> "Insufficient Balance".equals(toast()));
        // Recharge has no seeded rows, so its table must stay empty.
        assertNothingChanged("recharge", 0);
    }

    @Test
    public void driveOfferListsTheOffersAndOpensRechargeFilledWithTheTappedOne() {
        open(DriveOfferActiviity.class);
        RecyclerView list = form.findViewById(R.id.recylerView);
        waitUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        assertEquals(2, list.getAdapter().getItemCount());
        View gp = list.findViewHolderForAdapterPosition(0).itemView;
        View robi = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("GP|30 GB 30 দিন|৳499", texts(gp, R.id.oparatorText, R.id.offerText, R.id.priceText));
        assertEquals("Robi|500 মিনিট 30 দিন|৳299", texts(robi, R.id.oparatorText, R.id.offerText, R.id.priceText));
        // Tapping the second offer opens recharge with that offer's price, without the currency
        // sign, as the amount, and selects its operator button.
        robi.performClick();

        follow(screen, RechargeActivity.class);
        assertEquals("299", text(form, R.id.edAmount));
        // Backgrounds are compared by constant state, because each getDrawable call returns its
        // own drawable instance.
        Object selected = screen.getDrawable(R.drawable.lightbg_with_click).getConstantState();
        assertEquals(selected, form.findViewById(R.id.robiButton).getBackground().getConstantState());
        assertNotEquals(selected, form.findViewById(R.id.gpButton).getBackground().getConstantState());
    }

    /** MediaStore's provider, which Robolectric lacks: takes one download into a temp file. */
    public static class Downloads extends ContentProvider {
        /**
         * Static so the test can read what the resolver passed in: the table URI, the inserted
         * values and the file written later. A second download would overwrite all three.
         */
        static Uri table;
        static ContentValues values;
        static File file;

        @Override public boolean onCreate() { return true; }
        /**
         * Every insert returns row 1 under the given table URI, which is then opened for writing.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { table = uri; values = v; return Uri.withAppendedPath(uri, "1"); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // A new temp file per open, named by nanoTime so that runs do not share a file.
            file = new File(System.getProperty("java.io.tmpdir"), "download" + System.nanoTime() + ".pdf");
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** PdfDocument's native part, which Robolectric has in neither graphics mode: a minimal PDF naming its pages. */
    @Implements(PdfDocument.class)
    public static class PdfNatives {
        /**
         * Gains one " WxH" entry per started page and is reset when a document is created, so it
         * lists only the current document's pages.
         */
        static String pages = "";
        @Implementation protected long nativeCreateDocument() { pages = ""; return 1; }
        @Implementation protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) { pages += " " + w + "x" + h; return 1; }
        @Implementation protected void nativeFinishPage(long doc) { }
        /**
         * Writes the header, the page list as a comment line and the end marker. The test rebuilds
         * this text from the layout size to show that one page of that size was written.
         */
        @Implementation protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException { out.write(("%PDF-1.4\n%" + pages + "\n%%EOF\n").getBytes()); }
        @Implementation protected void nativeClose(long doc) { }
    }

    @Test
    @Config(shadows = PdfNatives.class)
    public void receiptShowsLocalDateSavesAPdfToDownloadsAndHomeAndBackOpenMain() throws Exception {
        // Dhaka is six hours ahead of UTC, so 10:15 UTC must be shown as 04:15 PM; the after hook
        // restores the zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Dhaka"));
        // Registers the provider under the media authority that MediaStore URIs use.
        Robolectric.setupContentProvider(Downloads.class, "media");
        logInSeededUser();
        // TYPE is static and shared, so it is set here rather than left over from another test.
        SuccessAddMoney.TYPE = "";
        Intent intent = new Intent().putExtra("country", "Malaysia(MYR)").putExtra("amount", "2750.0 55.0")
                .putExtra("oparator", "nagad").putExtra("trxId", "ABCDEF123456").putExtra("date", "2026-12-03T10:15:00Z");
        SuccessAddMoney receipt = Robolectric.buildActivity(SuccessAddMoney.class, intent).setup().get();
        View layout = receipt.findViewById(R.id.mainLayout);
        assertEquals("তারিখঃ 03 Dec 2026 04:15 PM", text(layout, R.id.date));
        // The page is sized from the laid-out view, so the download waits until the view has a
        // size.
        waitUntil(() -> layout.getWidth() > 0 && layout.getHeight() > 0);
        click(layout.getRootView(), R.id.downloadButton);
        assertEquals("PDF saved to Downloads", toast());
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, Downloads.table);
        assertEquals("Download", Downloads.values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("%PDF-1.4\n% " + layout.getWidth() + "x" + layout.getHeight() + "\n%%EOF\n",
                new String(Files.readAllBytes(Downloads.file.toPath())));

        // Home opens Main and finishes the receipt; back must open Main as well.
        click(layout.getRootView(), R.id.homeButton);
        next(receipt, MainActivity.class);
        assertTrue(receipt.isFinishing());
        receipt.getOnBackPressedDispatcher().onBackPressed();
        next(receipt, MainActivity.class);
    }

    /**
     * Logs in the seeded user, launches the screen and makes it current for the form helpers.
     */
    private Activity open(Class<? extends Activity> type) {
        logInSeededUser();
        screen = launch(type);
        form = screen.getWindow().getDecorView();
        return screen;
    }

    /**
     * Moves screen and form on to the activity of the given type that from started.
     */
    private void follow(Activity from, Class<? extends Activity> type) {
        screen = next(from, type);
        form = screen.getWindow().getDecorView();
    }

    /**
     * Confirms answer after a server round trip, so the test waits for the started activity. The
     * receipt's decor view is returned without changing screen or form, so later checks can still
     * read the form.
     */
    private View receipt() {
        Activity from = screen;
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, SuccessAddMoney.class).getWindow().getDecorView();
    }

    /**
     * A refused action must have started nothing, kept the balance at 5000 and left the table at
     * the given size.
     */
    private void assertNothingChanged(String table, int rows) {
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("5000", user(NUMBER).get("balance"));
        assertEquals(rows, server.table(table).size());
    }

    /**
     * Scans under the table's lock while server threads may be adding rows, and keeps the last
     * match, the latest request for NUMBER; returns null if there is none.
     */
    private Map<String, String> row(String table) {
        Map<String, String> found = null;
        synchronized (server.table(table)) {
            for (Map<String, String> row : server.table(table)) if (NUMBER.equals(row.get("mobNum"))) found = row;
        }
        return found;
    }

    /**
     * Joins the named fields with a pipe so one assertion checks them all, and a missing key shows
     * as null.
     */
    private static String values(Map<String, String> row, String... keys) {
        return Arrays.stream(keys).map(row::get).collect(Collectors.joining("|"));
    }

    private static String texts(View root, int... ids) {
        return Arrays.stream(ids).mapToObj(id -> text(root, id)).collect(Collectors.joining("|"));
    }

    /**
     * Reads the first item of the primary clip as text, which fails if nothing was copied.
     */
    private String clip() {
        return ((ClipboardManager) screen.getSystemService(Activity.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }
}
