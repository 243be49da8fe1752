/*
 * Loads the helpline number from the server settings once when the screen opens and keeps it in
 * number for the Call button.
 */
package com.beldaDex.taptapsend.seclayout;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.utils.VolleySingleton;

import org.json.JSONObject;

/**
 * Shows the helpline number from the server settings; Call opens the dialer with it.
 */
public class HelplineActivity extends AppCompatActivity {
    TextView helplineText;
    CardView callButton;
    /**
     * Starts empty, so tapping Call before the fetch finishes, or after it fails, opens the dialer
     * with no number filled in.
     */
    String number = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helpline);
        helplineText = findViewById(R.id.helplineText);
        callButton = findViewById(R.id.callButton);

        // ACTION_DIAL only opens the dialer with the number; the user still places the call.
        callButton.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number))));

        fetchSettings();
    }

    public void fetchSettings() {
        String url = getResources().getString(R.string.MAIN_URL) + "TAkaPay/OtherSettings/getintensive.php";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // A reply with an "error" key is printed and leaves number and the shown
                        // text unchanged.
                        if (jsonResponse.has("error")) {
                            System.out.println("Error: " + jsonResponse.getString("error"));
                        } else {
                            // Trimmed so that stray spaces or line breaks from the server do not
                            // end up in the tel: URI.
                            number = jsonResponse.getString("helpline").trim();
                            helplineText.setText(number);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> error.printStackTrace());

        VolleySingleton.getRequestQueue(this).add(stringRequest);
    }
}
