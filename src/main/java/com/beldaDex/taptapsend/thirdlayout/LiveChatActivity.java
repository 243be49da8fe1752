/*
 * Shows the support conversation for the number saved in preferences and lets the user add to it.
 * On open, getMessages fetches every message from the server, keeps the rows whose mobNum equals
 * the saved number and fills arrayList, which MyAdapter reads directly. sendMessage posts a new
 * message stamped with the current UTC time. Once the server answers, it calls getMessages again,
 * so the list is rebuilt from the server rather than appended locally. Both calls go through the
 * shared Volley queue and show a progress dialog until their answer or error arrives.
 */
package com.beldaDex.taptapsend.thirdlayout;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.utils.VolleySingleton;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat with support: lists this user's messages and sends new ones as sender "user".
 */
public class LiveChatActivity extends AppCompatActivity {
    SharedPreferences sharedPreferences;
    RecyclerView recylerView;
    EditText edMessage;
    CardView sendButton;
    /**
     * Rows in server order, each a map with id, sender, message and date. getMessages replaces its
     * contents and MyAdapter reads it by position, so every change must be followed by a notify
     * call.
     */
    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
    MyAdapter myAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_chat);
        // The file name is the resource id number turned into text, not the app name string.
        // AppTest.prefs builds the same name, so both reach one file.
        sharedPreferences = getSharedPreferences("" + R.string.app_name, Context.MODE_PRIVATE);

        recylerView = findViewById(R.id.recylerView);
        edMessage = findViewById(R.id.edMessage);
        sendButton = findViewById(R.id.sendButton);

        myAdapter = new MyAdapter();
        recylerView.setLayoutManager(new LinearLayoutManager(this));
        recylerView.setAdapter(myAdapter);

        sendButton.setOnClickListener(v -> {
            String message = edMessage.getText().toString().trim();
            // Blank or whitespace-only input is refused here, so sendMessage never posts an empty
            // message.
            if (message.isEmpty()) {
                edMessage.setError("লিখুন!");
                return;
            }
            sendMessage(message);
        });

        getMessages();
    }

    private void getMessages() {
        RequestQueue queue = VolleySingleton.getRequestQueue(this);
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        String url = getResources().getString(R.string.MAIN_URL) + "TAkaPay/LiveChat/getMessages.php";
        // Read once per call. When no number is saved it is "", which matches only rows whose
        // mobNum is also empty.
        String number = sharedPreferences.getString("number", "");

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
                response -> {
                    progressDialog.dismiss();
                    // Cleared on each answer, so a reload after sending replaces the list instead
                    // of duplicating earlier messages.
                    arrayList.clear();
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            JSONObject jsonObject = response.getJSONObject(i);
                            // keep only this user's conversation
                            if (number.equals(jsonObject.getString("mobNum"))) {
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("id", jsonObject.getString("id"));
                                hashMap.put("sender", jsonObject.getString("sender"));
                                hashMap.put("message", jsonObject.getString("message"));
                                hashMap.put("date", jsonObject.getString("date"));
                                arrayList.add(hashMap);
                            }
                        } catch (JSONException e) {
                            // A row missing one of the four fields is skipped, and the rest of the
                            // array is still read.
                            e.printStackTrace();
                        }
                    }
                    myAdapter.notifyDataSetChanged();
                    // Guarded because with no messages size() - 1 would be -1.
                    if (!arrayList.isEmpty()) {
                        recylerView.scrollToPosition(arrayList.size() - 1);
                    }
                },
                error -> {
                    error.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(LiveChatActivity.this, "" + error, Toast.LENGTH_SHORT).show();
                });
        queue.add(request);
    }

    private void sendMessage(String message) {
        String url = getResources().getString(R.string.MAIN_URL) + "TAkaPay/LiveChat/sendMessage.php";
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        // Stamped on the device at send time in UTC. This gives ISO-8601 text ending in "Z", which
        // ZonedDateTime.parse in onBindViewHolder reads back.
        String isoDate = ZonedDateTime.now(ZoneOffset.UTC).toString();
        String number = sharedPreferences.getString("number", "");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    edMessage.setText("");
                    // The whole list is refetched, so the sent message appears in the order the
                    // server returns.
                    getMessages();
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(LiveChatActivity.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobNum", number);
                params.put("sender", "user");
                params.put("message", message);
                params.put("date", isoDate);
                return params;
            }
        };
        VolleySingleton.getRequestQueue(this).add(stringRequest);
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.viewHolder> {
        @NonNull
        @Override
        public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false);
            return new viewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull viewHolder holder, int position) {
            HashMap<String, String> hashMap = arrayList.get(position);
            // Any sender other than exactly "user" is treated as support.
            boolean mine = "user".equals(hashMap.get("sender"));

            holder.senderText.setText(mine ? "আপনি" : "সাপোর্ট");
            holder.messageText.setText(hashMap.get("message"));
            // own messages on the right, support's on the left in another colour
            holder.chatLayout.setGravity(mine ? Gravity.END : Gravity.START);
            holder.bubble.setBackgroundColor(getColor(mine ? R.color.mainAppColorLight : R.color.LightGray));

            try {
                ZonedDateTime zonedDateTime = ZonedDateTime.parse(hashMap.get("date"));
                // Worked example: a stored time of 10:15 with "Z" on a device set to Asia/Dhaka
                // (UTC+6) becomes 16:15 local. It is shown as 04:15 PM, because the pattern uses a
                // 12-hour hour with an AM/PM marker.
                ZonedDateTime time = zonedDateTime.withZoneSameInstant(ZoneId.systemDefault());
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a");
                holder.dateText.setText(time.format(formatter));
            } catch (Exception e) {
                // A missing date (parse gets null) or text that is not ISO zoned time lands here.
                // It shows the fallback text instead of failing the bind.
                e.printStackTrace();
                holder.dateText.setText("সময় পাওয়া যায়নি");
            }
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        /**
         * Holds the row's views, looked up once when the holder is created and reused on each
         * bind.
         */
        private class viewHolder extends RecyclerView.ViewHolder {
            LinearLayout chatLayout, bubble;
            TextView senderText, messageText, dateText;

            public viewHolder(@NonNull View itemView) {
                super(itemView);
                chatLayout = itemView.findViewById(R.id.chatLayout);
                bubble = itemView.findViewById(R.id.bubble);
                senderText = itemView.findViewById(R.id.senderText);
                messageText = itemView.findViewById(R.id.messageText);
                dateText = itemView.findViewById(R.id.dateText);
            }
        }
    }
}
