/*
 * Shows a receipt for a finished transaction and lets the user save it as a PDF. onCreate picks
 * one of six sets of labels based on the static TYPE field. Five named types read their values
 * from the other static fields. Any other value, including the default empty string, reads from
 * the launching Intent and shared preferences instead. Every branch converts a stored timestamp to
 * the device zone before showing it. The download button calls checkAndSavePdf, which either saves
 * at once or asks for storage permission; onRequestPermissionsResult resumes the save under
 * request code 100, and savePdf draws the receipt layout onto one PDF page and writes it to
 * Downloads.
 */
package com.beldaDex.taptapsend.addmoney;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class SuccessAddMoney extends AppCompatActivity {

    /**
     * Root of the receipt; savePdf copies what this layout currently draws onto the page, so
     * anything outside it is left out of the file.
     */
    LinearLayout mainLayout;
    CardView downloadButton, homeButton;
    TextView countryText, amountText, mobNumText, operNum, date, trxId, operText, title;
    SharedPreferences sharedPreferences;
    /**
     * These static fields keep their values across instances for the whole process. onCreate reads
     * them but never clears them, so one receipt's values stay until a caller overwrites them.
     * Which ones appear, and under which label, depends on TYPE.
     */
    public static String countryTexts = "";
    public static String amountTexts = "";
    public static String mobNumTexts = "";
    public static String operNums = "";
    public static String dates = "";
    public static String trxIds = "";
    public static String operTexts = "";
    /**
     * Selects the branch in onCreate, matching exactly and case-sensitively. Any other value,
     * including the initial empty string, falls through to the Intent-based branch.
     */
    public static String TYPE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_add_money);

        // The name is the integer resource id written as decimal text, not the app's displayed
        // name, so any screen sharing these preferences must build the name the same way.
        sharedPreferences = getSharedPreferences(R.string.app_name + "", MODE_PRIVATE);

        mainLayout = findViewById(R.id.mainLayout);
        downloadButton = findViewById(R.id.downloadButton);

        countryText = findViewById(R.id.countryText);
        amountText = findViewById(R.id.amountText);
        mobNumText = findViewById(R.id.mobNumText);
        operText = findViewById(R.id.operText);
        operNum = findViewById(R.id.operNum);
        date = findViewById(R.id.date);
        trxId = findViewById(R.id.trxId);

        title = findViewById(R.id.title);

        homeButton = findViewById(R.id.homeButton);

        // Back opens MainActivity, and finishAffinity finishes this screen and the activities
        // beneath it in the task with the same affinity, so leaving the main screen does not
        // return to this receipt.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                startActivity(new Intent(SuccessAddMoney.this, MainActivity.class));
                finishAffinity();
            }
        });

        // Same navigation as the back callback above.
        homeButton.setOnClickListener(view -> {
            startActivity(new Intent(this, MainActivity.class));
            finishAffinity();
        });

        // The branches differ only in which labels are set and which rows are hidden with GONE. In
        // each one, ZonedDateTime.parse throws unless dates is ISO-8601 text with an offset.
        if (TYPE.equals("bank")) {
            countryText.setText("দেশের নামঃ " + countryTexts);
            amountText.setText("টাকার পরিমাণঃ " + amountTexts);
            mobNumText.setText("মোবাইল নাম্বারঃ " + mobNumTexts);
            operNum.setText("একাউন্ট নাম্বারঃ " + operNums);
            trxId.setText("ট্রানজেকশন আইডি: " + trxIds);
            operText.setText("ব্যাংক নামঃ " + operTexts);

            // The instant stays the same and only the zone changes. A value at 14:05 with offset
            // +00:00, on a device in a +06:00 zone, becomes 20:05 local time, which the pattern
            // below shows as 08:05 PM. Month names follow the default locale.
            ZonedDateTime zonedDateTime = ZonedDateTime.parse(dates);
            ZoneId localZone = ZoneId.systemDefault();
            ZonedDateTime localDateTime = zonedDateTime.withZoneSameInstant(localZone);

            // Define the desired format
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a");

            // Format the date
            String formattedDate = localDateTime.format(formatter);

            date.setText("তারিখঃ " + formattedDate);
        } else if (TYPE.equals("withbank")) {
            // Here the country field holds the bank name and the mobile field the branch, so the
            // same static fields carry different meanings for each TYPE.
            countryText.setText("ব্যাংকের নামঃ " + countryTexts);
            amountText.setText("টাকার পরিমাণঃ " + amountTexts);
            mobNumText.setText("ব্রাঞ্চ " + mobNumTexts);
            operNum.setText("একাউন্ট নাম্বারঃ " + operNums);
            trxId.setText("ট্রানজেকশন আইডি: " + trxIds);
            operText.setVisibility(View.GONE);
            title.setText("ব্যাংক ট্রান্সফার");

            ZonedDateTime zonedDateTime = ZonedDateTime.parse(dates);
            ZoneId localZone = ZoneId.systemDefault();
            ZonedDateTime localDateTime = zonedDateTime.withZoneSameInstant(localZone);

            // Define the desired format
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a");

            // Format the date
            String formattedDate = localDateTime.format(formatter);

            date.setText("তারিখঃ " + formattedDate);
        } else if (TYPE.equals("withmb")) {
            // Both operNum and operText are hidden, leaving the country, amount, mobile,
            // transaction and date rows.
            countryText.setText("অপারেটর নামঃ " + countryTexts);
            amountText.setText("টাকার পরিমাণঃ " + amountTexts);
            mobNumText.setText("রিসিভার নাম্বারঃ " + mobNumTexts);
            operNum.setVisibility(View.GONE);
            trxId.setText("ট্রানজেকশন আইডি: " + trxIds);
            operText.setVisibility(View.GONE);
            title.setText("উইথড্র");

            ZonedDateTime zonedDateTime = ZonedDateTime.parse(dates);
            ZoneId localZone = ZoneId.systemDefault();
            ZonedDateTime localDateTime = zonedDateTime.withZoneSameInstant(localZone);

            // Define the desired format
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a");

            // Format the date
            String formattedDate = localDateTime.format(formatter);

            date.setText("তারিখঃ " + formattedDate);
        } else if (TYPE.equals("paybill")) {
            // Hides the same rows as the withmb branch; only the labels and the title differ.
            countryText.setText("বিল নামঃ " + countryTexts);
            amountText.setText("টাকার পরিমাণঃ " + amountTexts);
            mobNumText.setText("একাউন্ট নাম্বারঃ " + mobNumTexts);
            operNum.setVisibility(View.GONE);
            trxId.setText("ট্রানজেকশন আইডি: " + trxIds);
            operText.setVisibility(View.GONE);
            title.setText("পে-বিল");

            ZonedDateTime zonedDateTime = ZonedDateTime.parse(dates);
            ZoneId localZone = ZoneId.systemDefault();
            ZonedDateTime localDateTime = zonedDateTime.withZoneSameInstant(localZone);

            // Define the desired format
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a");

            // Format the date
            String formattedDate = localDateTime.format(formatter);

            date.setText("তারিখঃ " + formattedDate);
        } else if (TYPE.equals("recharge")) {
            // Also hides the mobile row, so only the country, amount, transaction and date rows
            // show.
            countryText.setText("অপারেটরঃ " + countryTexts);
            amountText.setText("টাকার পরিমাণঃ " + amountTexts);
            mobNumText.setVisibility(View.GONE);
            operNum.setVisibility(View.GONE);
            trxId.setText("ট্রানজেকশন আইডি: " + trxIds);
            operText.setVisibility(View.GONE);
            title.setText("মোবাইল রিচার্জ");

            ZonedDateTime zonedDateTime = ZonedDateTime.parse(dates);
            ZoneId localZone = ZoneId.systemDefault();
            ZonedDateTime localDateTime = zonedDateTime.withZoneSameInstant(localZone);

            // Define the desired format
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a");

            // Format the date
            String formattedDate = localDateTime.format(formatter);

            date.setText("তারিখঃ " + formattedDate);
        } else {
            // The default path reads the Intent extras "country", "amount", "oparNum", "trxId",
            // "oparator" and "date", and takes the mobile number from preferences, using an empty
            // string if none is stored. A missing text extra is null, so concatenation shows it as
            // "null".
            countryText.setText("দেশের নামঃ " + getIntent().getStringExtra("country"));
            amountText.setText("টাকার পরিমাণঃ " + getIntent().getStringExtra("amount"));
            mobNumText.setText("মোবাইল নাম্বারঃ " + sharedPreferences.getString("number", ""));
            operNum.setText("অপারেটর নাম্বারঃ " + getIntent().getStringExtra("oparNum"));
            trxId.setText("ট্রানজেকশন আইডি: " + getIntent().getStringExtra("trxId"));

            // The operator extra must be present, because equals is called on it. A value other
            // than the three listed leaves operText with whatever text the layout gives it.
            String oper = getIntent().getStringExtra("oparator");
            if (oper.equals("bkash")) {
                operText.setText("অপারেটরঃ বিকাশ");
            }
            if (oper.equals("nagad")) {
                operText.setText("অপারেটরঃ নাগাদ");
            }
            if (oper.equals("rocket")) {
                operText.setText("অপারেটরঃ রকেট");
            }

            String originalDate = getIntent().getStringExtra("date");

            // Same zone conversion and pattern as the static-field branches, applied to the
            // Intent's "date" extra.
            ZonedDateTime zonedDateTime = ZonedDateTime.parse(originalDate);
            ZoneId localZone = ZoneId.systemDefault();
            ZonedDateTime localDateTime = zonedDateTime.withZoneSameInstant(localZone);

            // Define the desired format
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a");

            // Format the date
            String formattedDate = localDateTime.format(formatter);

            date.setText("তারিখঃ " + formattedDate);
        }

        // The save uses the layout as drawn at click time, after all the labels and hidden rows
        // above have been applied.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkAndSavePdf(mainLayout);
            }
        });
    }

    /**
     * Decides whether savePdf can run now or must wait for the permission dialog, whose answer
     * arrives in onRequestPermissionsResult.
     */
    private void checkAndSavePdf(View view) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Android 10 (API 29) and above: No need for WRITE_EXTERNAL_STORAGE permission
            savePdf(view);
        } else {
            // Below Android 10, request WRITE_EXTERNAL_STORAGE permission
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // onRequestPermissionsResult matches request code 100; the save happens only
                // later, and only if the user grants.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            } else {
                savePdf(view);
            }
        }
    }

    // Handle permission result for Android versions below 10
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // An empty result array is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, save the PDF
                savePdf(findViewById(R.id.mainLayout));
            } else {
                // Permission denied
                Toast.makeText(this, "Storage permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a one-page PDF of the given view and writes it to Downloads under a timestamped name,
     * through MediaStore on Android 10 and above or as a direct file otherwise.
     */
    private void savePdf(View view) {
        PdfDocument pdf = new PdfDocument();
        // The page size equals the view's current width and height in pixels, one pixel per PDF
        // unit, with page number 1, so the view must already be laid out.
        PdfDocument.PageInfo.Builder builder = new PdfDocument.PageInfo.Builder(view.getWidth(), view.getHeight(), 1);
        PdfDocument.PageInfo pageInfo = builder.create();
        PdfDocument.Page page = pdf.startPage(pageInfo);
        // draw renders the view and its children onto the page canvas. finishPage closes the page,
        // which PdfDocument requires before writeTo.
        view.draw(page.getCanvas());
        pdf.finishPage(page);

        // The current epoch milliseconds separate the names of later saves, giving saved_page_
        // followed by that number and .pdf.
        String pdfFileName = "saved_page_" + System.currentTimeMillis() + ".pdf";

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // For Android 10 (API 29) and above, use MediaStore
            ContentValues values = new ContentValues();
            // The display name, PDF MIME type and Downloads relative path place the new entry in
            // the shared Downloads collection.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, pdfFileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

            ContentResolver resolver = getContentResolver();
            // insert creates the entry and returns its content URI, which openOutputStream then
            // writes to.
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

            try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                // The document is written through the stream that the resolver opens for the new
                // row, which is closed once written.
                pdf.writeTo(outputStream);
                Toast.makeText(this, "PDF saved to Downloads", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            // For Android 9 and below, request WRITE_EXTERNAL_STORAGE permission
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Uses the same request code as checkAndSavePdf, so a later grant reruns savePdf
                // through onRequestPermissionsResult; returning here writes nothing.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                return;
            } else {
                // Save to Downloads folder directly using File API
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // A file in the public Downloads directory, named the same way as the MediaStore
                // entry.
                File pdfFile = new File(downloadsDir, pdfFileName);

                try (FileOutputStream outputStream = new FileOutputStream(pdfFile)) {
                    pdf.writeTo(outputStream);
                    Toast.makeText(this, "PDF saved to Downloads", Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failure on either path shows the exception message instead of the success
                    // toast, and the document is still closed afterwards.
                    Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Close the PDF document
        pdf.close();
    }
}
