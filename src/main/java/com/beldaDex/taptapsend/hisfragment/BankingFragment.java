/*
 * Shows the signed-in user's bank withdrawal history as a list. When the view is created, the
 * fragment reads the saved phone number and fetches a JSON array from the server with Volley. It
 * keeps only entries whose mobNum equals that number and copies six fields of each into a map in
 * arrayList. MyAdapter then reads arrayList by position to fill one row per entry. The adapter is
 * attached only once the response arrives, so the list stays blank until then.
 */
package com.beldaDex.taptapsend.hisfragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.utils.VolleySingleton;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankingFragment extends Fragment {
    /**
     * Holds the saved login data; the user's number is read from the key "number", with an empty
     * string when nothing is saved.
     */
    SharedPreferences sharedPreferences;
    RecyclerView recylerView;

    /**
     * Working map shared by the response loop and the adapter's bind step, so it holds whichever
     * entry was handled last; each list entry is its own separate map.
     */
    HashMap<String, String> hashMap;
    /**
     * Rows shown by the adapter, in server order after filtering; cleared at the start of each
     * response so a repeated load does not append duplicates.
     */
    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_banking, container, false);
        // Must be set before getBankWith runs, because both the request URL and the response
        // filter read the number from these preferences.
        sharedPreferences = getActivity().getSharedPreferences("" + R.string.app_name, Context.MODE_PRIVATE);
        recylerView = view.findViewById(R.id.recylerView);

        // Starts the request every time the view is created; rows appear asynchronously when the
        // response callback runs on the main thread.
        getBankWith();

        return view;
    }

    /**
     * Shows a loading dialog, sends one GET request through the shared Volley queue and dismisses
     * the dialog in whichever callback runs.
     */
    private void getBankWith() {
        RequestQueue queue = VolleySingleton.getRequestQueue(getActivity());

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading...");
        progressDialog.show();

        // The number is appended as the mobNum query parameter; with no number saved the URL ends
        // in "mobNum=".
        String bankWithLink = getResources().getString(R.string.MAIN_URL) + "TAkaPay/history/getbankwith.php?mobNum="
                + sharedPreferences.getString("number", "");
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, bankWithLink, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                String senderNum;
                progressDialog.dismiss();
                arrayList.clear();
                for (int i = 0; i < response.length(); i++) {
                    // Failures are caught per entry: if one object lacks any of the six keys,
                    // getString throws, the dialog is dismissed, a toast shows the exception, and
                    // the loop moves on to the next entry.
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        senderNum = jsonObject.getString("mobNum");
                        // keep only the entries sent from this user's number
                        if (sharedPreferences.getString("number", "").equals(senderNum)) {
                            final String recNum = jsonObject.getString("recNum");
                            final String amount = jsonObject.getString("amount");
                            final String date = jsonObject.getString("date");
                            final String status = jsonObject.getString("status");
                            final String trxId = jsonObject.getString("trxId");
                            final String bankName = jsonObject.getString("bankName");

                            // A new map per entry is needed because arrayList stores references;
                            // refilling one map would make every row show the last entry.
                            hashMap = new HashMap<>();
                            hashMap.put("recNum", recNum);
                            hashMap.put("amount", amount);
                            hashMap.put("date", date);
                            hashMap.put("status", status);
                            hashMap.put("trxId", trxId);
                            hashMap.put("bankName", bankName);
                            arrayList.add(hashMap);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(), "" + e, Toast.LENGTH_SHORT).show();
                    }
                }
                // A fresh adapter is attached after the loop, so an empty array or one with no
                // matching sender gives a list with zero rows.
                recylerView.setAdapter(new MyAdapter());
                recylerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            }
        }, new Response.ErrorListener() {
            // On a network or parse failure the list keeps its previous contents; the toast is
            // shown only while getActivity is non-null, that is while the fragment is attached.
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressDialog.dismiss();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "" + error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        queue.add(request);
    }

    /**
     * Reads rows straight from the enclosing fragment's arrayList, so it reflects whatever the
     * last response stored there.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.viewHolder> {
        @NonNull
        @Override
        public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bank_with, parent, false);
            return new viewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull viewHolder holder, int position) {

            // Reassigns the shared hashMap field to this row's map; the other lines read the same
            // map again through arrayList.
            hashMap = arrayList.get(position);
            holder.bankName.setText("ব্যাংক নামঃ "+hashMap.get("bankName"));
            holder.recnum.setText("রিসিভার নাম্বারঃ "+arrayList.get(position).get("recNum"));
            holder.amountText.setText("টাকার পরিমাণঃ "+arrayList.get(position).get("amount"));
            holder.trxId.setText("ট্রানজেকশন আইডিঃ "+arrayList.get(position).get("trxId"));
            holder.statusText.setText(arrayList.get(position).get("status"));

            // Only the exact, case-sensitive text "Pending" gets the pending colour; any other
            // status, such as "Success", uses the main app colour.
            if (!arrayList.get(position).get("status").equals("Pending")) {
                holder.statusText.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
            } else {
                holder.statusText.setBackgroundColor(getResources().getColor(R.color.statusPending));
            }

            // The date must be ISO-8601 text with an offset or zone, as ZonedDateTime.parse
            // requires; it is shifted to the device's zone and printed as day, short month, year
            // and 12-hour time with AM/PM. Any failure shows a fixed fallback label instead of
            // ending the bind.
            try {
                ZonedDateTime zonedDateTime = ZonedDateTime.parse(arrayList.get(position).get("date"));
                ZonedDateTime time = zonedDateTime.withZoneSameInstant(ZoneId.systemDefault());
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a");
                String localTime = time.format(formatter);
                holder.date.setText("ট্রানজেকশন সময়ঃ " + localTime);
            } catch (Exception e) {
                e.printStackTrace();
                holder.date.setText("সময় পাওয়া যায়নি");
            }
        }

        @Override
        public int getItemCount() {
            // Counts only the entries that passed the sender filter in the response callback.
            return arrayList.size();
        }

        /**
         * Looks up the six text views once per inflated row, so binding a recycled row does not
         * search its layout again.
         */
        private class viewHolder extends RecyclerView.ViewHolder {
            TextView bankName, recnum, amountText, statusText, date, trxId;

            public viewHolder(@NonNull View itemView) {
                super(itemView);
                bankName = itemView.findViewById(R.id.bankName);
                recnum = itemView.findViewById(R.id.recnum);
                amountText = itemView.findViewById(R.id.amountText);
                date = itemView.findViewById(R.id.date);
                trxId = itemView.findViewById(R.id.trxId);
                statusText = itemView.findViewById(R.id.statusText);
            }
        }
    }
}
