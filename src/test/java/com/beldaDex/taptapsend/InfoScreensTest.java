/*
 * Drives the informational screens through the shared AppTest harness: each test launches one
 * activity against the test server, waits for its asynchronous loads to reach the views, and then
 * checks either the visible text or the intent the screen starts. The about and live chat tests
 * compare what is shown with rows held by the server, so their expectations follow the seeded data
 * rather than fixed values. Native graphics mode gives decoded bitmaps real pixels to compare.
 */
package com.beldaDex.taptapsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldaDex.taptapsend.seclayout.HelplineActivity;
import com.beldaDex.taptapsend.thirdlayout.AboutActivity;
import com.beldaDex.taptapsend.thirdlayout.GroupChatActivity;
import com.beldaDex.taptapsend.thirdlayout.LiveChatActivity;
import com.beldaDex.taptapsend.thirdlayout.TutorialActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/** About, tutorial, helpline, group chat and live chat. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoScreensTest extends AppTest {
    @Test
    public void aboutShowsItsTextAndEachPageOpensItsCertificate() throws Exception {
        Map<String, String> urls = server.table("about").get(0);
        // Keys and page buttons are paired by index, so pressing pages[i] must show the image at
        // the URL stored under keys[i].
        String[] keys = {"tradeLicence", "tiincertificate", "rjsccertificate", "biincertificate", "btrccertificate"};
        int[] pages = {R.id.page1, R.id.page2, R.id.page3, R.id.page4, R.id.page5};
        AboutActivity about = launch(AboutActivity.class);
        for (int i = 0; i < pages.length; i++) {
            // Taken fresh on each pass because the about screen is replaced at the end of every
            // pass.
            View root = about.getWindow().getDecorView();
            // The about text and the closing of the loading dialog both follow the server call, so
            // no page is pressed until both hold.
            waitUntil(() -> text(root, R.id.textView).equals(server.settings().get("aboutText"))
                    && !ShadowDialog.getLatestDialog().isShowing());
            click(root, pages[i]);
            int expected;
            // The expected pixel is read straight from the certificate URL, so the check holds for
            // whatever image the server serves.
            try (InputStream in = new URL(urls.get(keys[i])).openStream()) {
                expected = BitmapFactory.decodeStream(in).getPixel(0, 0);
            }
            waitUntil(() -> root.findViewById(R.id.imageView) instanceof ImageView
                    && ((ImageView) root.findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable);
            Bitmap shown = ((BitmapDrawable) ((ImageView) root.findViewById(R.id.imageView)).getDrawable()).getBitmap();
            assertEquals(keys[i], expected, shown.getPixel(0, 0));
            // Back must start a new about screen, and that screen is the one the next pass uses.
            about.getOnBackPressedDispatcher().onBackPressed();
            about = next(about, AboutActivity.class);
        }
    }

    @Test
    public void tutorialPlaysTheIntroVideo() {
        TutorialActivity tutorial = launch(TutorialActivity.class);
        VideoView video = tutorial.findViewById(R.id.videoView);
        // The URI must name the packaged raw resource, and the video must already be playing right
        // after launch.
        assertEquals("android.resource://com.beldaDex.taptapsend/" + R.raw.intro_video,
                shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
    }

    @Test
    public void helplineShowsTheServerNumberAndCallDialsIt() {
        HelplineActivity helpline = launch(HelplineActivity.class);
        View root = helpline.getWindow().getDecorView();
        // The number arrives from the server, so the test waits for it before tapping, and the
        // dial intent must carry the same digits.
        waitUntil(() -> text(root, R.id.helplineText).equals("01700999888"));
        click(root, R.id.callButton);
        Intent dial = shadowOf(helpline).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01700999888", dial.getDataString());
    }

    @Test
    public void groupChatOpensTheSavedLinkOrSaysThereIsNone() {
        logInSeededUser();
        GroupChatActivity chat = launch(GroupChatActivity.class);
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://chat.example.com/group/rahim", view.getDataString());
        assertTrue(chat.isFinishing());

        // Emptying the saved link takes the other branch: nothing is started, a toast explains
        // why, and the screen still finishes.
        prefs().edit().putString("GroupMess", "").commit();
        chat = launch(GroupChatActivity.class);
        assertNull(shadowOf(chat).getNextStartedActivity());
        assertEquals("গ্রুপ লিংক পাওয়া যায়নি", toast());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void liveChatListsOnlyThisUsersMessagesAndSendsNewOnes() {
        logInSeededUser();
        LiveChatActivity chat = launch(LiveChatActivity.class);
        View root = chat.getWindow().getDecorView();
        RecyclerView list = root.findViewById(R.id.recylerView);
        // The chat table holds three rows but only two belong to the logged-in number, so a count
        // of two shows the filtering.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);

        // An empty send only sets the field error, and the table staying at three rows shows that
        // no message was stored.
        click(root, R.id.sendButton);
        assertEquals("লিখুন!", ((EditText) root.findViewById(R.id.edMessage)).getError().toString());
        assertEquals(3, server.table("chat").size());

        type(root, R.id.edMessage, "হ্যালো");
        click(root, R.id.sendButton);
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        // Index 3 is the fourth row, the one the send appended after the three seeded rows, and
        // the input must be cleared afterwards.
        Map<String, String> sent = server.table("chat").get(3);
        assertEquals(NUMBER, sent.get("mobNum"));
        assertEquals("হ্যালো", sent.get("message"));
        assertEquals("", text(root, R.id.edMessage));
    }
}
