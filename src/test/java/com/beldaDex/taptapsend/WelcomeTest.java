package com.beldaDex.taptapsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.beldaDex.taptapsend.activities.LoginActivity;
import com.beldaDex.taptapsend.activities.NameActivity;
import com.beldaDex.taptapsend.activities.PinActivity;
import com.beldaDex.taptapsend.activities.WelcomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

/** The launcher screen. */
public class WelcomeTest extends AppTest {
    @Test
    public void calculatorUsesTheServerRatesAndTheChosenCountry() {
        WelcomeActivity activity = launch(WelcomeActivity.class);
        View root = activity.getWindow().getDecorView();
        waitUntil(() -> text(root, R.id.exChangeRateText).equals("1MYR =  BDT27.5"));
        assertEquals("MYR", text(root, R.id.currName));
        ImageView flag = root.findViewById(R.id.flag);
        waitUntil(() -> flag.getDrawable() != null);
        Drawable malaysia = flag.getDrawable();
        type(root, R.id.edInsertAmount, "10");
        assertEquals("275.0", text(root, R.id.edReceiveAmount));
        type(root, R.id.edInsertAmount, "ten");
        assertEquals("0.00", text(root, R.id.edReceiveAmount));

        click(root, R.id.countryButton);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        clickRow(sheet.findViewById(R.id.recylerView), 1, R.id.mainItem);
        assertEquals("1SAR =  BDT 32.1", text(root, R.id.exChangeRateText));
        assertEquals("SAR", text(root, R.id.currName));
        waitUntil(() -> flag.getDrawable() != null && flag.getDrawable() != malaysia);
        type(root, R.id.edInsertAmount, "10");
        assertEquals("321.0", text(root, R.id.edReceiveAmount));
    }

    @Test
    public void languageButtonFlipsTheTextsBothWays() {
        View root = launch(WelcomeActivity.class).getWindow().getDecorView();
        String banglaLogin = text(root, R.id.fiText);
        click(root, R.id.lanButton);
        assertEquals("LOG IN", text(root, R.id.fiText));
        assertEquals("You Send", text(root, R.id.sText));
        click(root, R.id.lanButton);
        assertEquals("লগইন", text(root, R.id.fiText));
        assertEquals(banglaLogin, text(root, R.id.fiText));
    }

    @Test
    public void googleButtonGetsACredentialFromTheSignInStandIn() {
        // A device without the framework's credential service: Credential Manager then asks the
        // provider that the manifest registers, as it asks Play Services'.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        View root = launch(WelcomeActivity.class).getWindow().getDecorView();
        click(root, R.id.googleButton);
        waitUntil(() -> "Gmail Selected".equals(toast()));
    }

    @Test
    public void buttonsOpenLoginAndSignUp() {
        WelcomeActivity activity = launch(WelcomeActivity.class);
        click(activity.getWindow().getDecorView(), R.id.login);
        next(activity, LoginActivity.class);
        activity = launch(WelcomeActivity.class);
        click(activity.getWindow().getDecorView(), R.id.signUp);
        next(activity, NameActivity.class);
    }

    @Test
    public void savedNumberSkipsToThePinScreen() {
        logInSeededUser();
        WelcomeActivity activity = launch(WelcomeActivity.class);
        next(activity, PinActivity.class);
        assertTrue(activity.isFinishing());
    }
}
