/*
 * Loads the signed-in user's bank add-money history from the server and shows it in a
 * RecyclerView. onCreateView reads the stored phone number from SharedPreferences, attaches an
 * empty adapter and starts one Volley GET. The success callback rebuilds arrayList and notifies
 * the adapter, which reads that same list by position when binding rows. The list, the hashMap
 * field and the preferences are shared between the network callback and the adapter, so no rows
 * appear until a response has been parsed. A progress dialog covers the wait and is dismissed on
 * success or on error.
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

public class AddmonBankFragment extends Fragment {

    RecyclerView recylerView;
    MyAdapter myAdapter;
    /**
     * One map per accepted record, in server order, keyed by the JSON field names; only the
     * response callback fills it, and its size is the adapter's item count.
     */
    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
    /**
     * Shared scratch reference: the response loop points it at each new row before adding it, and
     * onBindViewHolder points it at the row being bound to read the bank name.
     */
    HashMap<String, String> hashMap;
    SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_addmon_bank, container, false);

        // The preferences file name is the text of the app_name resource id number, so any screen
        // that stores "number" must open preferences with this same expression to share the value.
        sharedPreferences = getActivity().getSharedPreferences(R.string.app_name + "", Context.MODE_PRIVATE);

        recylerView = view.findViewById(R.id.recylerView);
        // The adapter is attached before any data arrives, so it reports zero items until the
        // callback calls notifyDataSetChanged.
        recylerView.setAdapter(myAdapter = new MyAdapter());
        recylerView.setLayoutManager(new LinearLayoutManager(getActivity()));


        if (getActivity() != null) {
            getBankAddMoney();
        }

        return view;
    }

    /**
     * Sends one GET for the user's bank add-money records, passing the stored number as the mobNum
     * query parameter; Volley delivers the JSON array or the error to the listeners below on the
     * main thread.
     */
    private void getBankAddMoney() {

        RequestQueue queue = VolleySingleton.getRequestQueue(getActivity());
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        String url = getResources().getString(R.string.MAIN_URL) + "TAkaPay/history/getaddmoneyBank.php?mobNum="
                + sharedPreferences.getString("number", "");

        JsonArrayRequest request = new JsonArrayRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {


                        progressDialog.dismiss();
                        // Clearing first makes each response replace the list instead of appending
                        // to rows from an earlier load.
                        arrayList.clear();
                        for (int i = 0; i < response.length(); i++) {

                            try {
                                JSONObject object = response.getJSONObject(i);

                                String id = object.getString("id");
                                String number = object.getString("number");

                                // A row is kept only when its number field equals the stored
                                // number exactly; other rows are skipped even though the server
                                // was already queried by mobNum.
                                if (sharedPreferences.getString("number", "").equals(number)) {

                                    String status = object.getString("status");
                                    String amount = object.getString("amount");
                                    String acNum = object.getString("acNum");
                                    String bankName = object.getString("bankName");
                                    String trxId = object.getString("trxId");
                                    String intensive = object.getString("intensive");
                                    String date = object.getString("date");


                                    hashMap = new HashMap<>();

                                    hashMap.put("id", id);
                                    hashMap.put("status", status);
                                    hashMap.put("amount", amount);
                                    hashMap.put("date", date);
                                    hashMap.put("acNum", acNum);
                                    hashMap.put("bankName", bankName);
                                    hashMap.put("trxId", trxId);
                                    hashMap.put("intensive", intensive);
                                    hashMap.put("number", number);
                                    arrayList.add(hashMap);

                                }


                            } catch (JSONException e) {
                                // A missing field fails only this element: the error is shown as a
                                // toast and the loop goes on to the next index, so one bad record
                                // does not drop the rest.
                                e.printStackTrace();
                                progressDialog.dismiss();
                                Toast.makeText(getActivity(), e + "", Toast.LENGTH_SHORT).show();
                            }


                        }

                        // Called once after the whole array is parsed, so the list redraws a
                        // single time per response.
                        myAdapter.notifyDataSetChanged();


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network, HTTP and parse failures from Volley arrive here; the list keeps
                        // whatever it held before, and the toast is skipped once the fragment has
                        // no activity.
                        error.printStackTrace();
                        progressDialog.dismiss();
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), error + "", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );

        queue.add(request);


    }

    /**
     * Binds each map in arrayList to one item_addmoney_bank row; it holds no data of its own.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.viewHolder> {

        @NonNull
        @Override
        public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_addmoney_bank, parent, false);

            return new viewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull viewHolder holder, int position) {

            hashMap = arrayList.get(position);
            // Shows the stored number rather than the row's own number field; the two match
            // because of the filter in the response callback.
            holder.numberText.setText("নাম্বারঃ " + sharedPreferences.getString("number",""));
            holder.accountText.setText("একাউন্ট নাম্বারঃ " + arrayList.get(position).get("acNum"));
            holder.trxIdText.setText("ট্রানজেকশন নাম্বারঃ " + arrayList.get(position).get("trxId"));

            holder.statusText.setText(arrayList.get(position).get("status"));

            // Amount and intensive are joined as text around a plus sign, not summed: amount "500"
            // with intensive "20" shows as "500 + 20".
            holder.amountText.setText("টাকার পরিমাণঃ " + arrayList.get(position).get("amount") + " + " + arrayList.get(position).get("intensive"));


            // Only the exact, case-sensitive status "Pending" gets the pending colour; every other
            // status gets the main app colour. Both branches set a colour because a recycled
            // holder would otherwise keep the colour of its previous row.
            if (!arrayList.get(position).get("status").equals("Pending")) {
                holder.statusText.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
            } else {
                holder.statusText.setBackgroundColor(getResources().getColor(R.color.statusPending));
            }

            holder.oparatorText.setText("ব্যাংক নামঃ" + hashMap.get("bankName"));


            try {
                // The date must be ISO-8601 text with an offset or zone; it is shifted to the
                // device's zone and printed on a 12-hour clock with an AM/PM marker. Any failure,
                // including an absent date, shows the fixed fallback text, which also overwrites
                // the previous row's time in a recycled view.
                ZonedDateTime dateTime = ZonedDateTime.parse(arrayList.get(position).get("date"));

                String localTime = dateTime.withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a"));
                holder.timeText.setText("ট্রানজেকশন সময়ঃ " + localTime);

            } catch (Exception e) {
                e.printStackTrace();
                holder.timeText.setText("সময় পাওয়া যায়নি");
            }

        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        /**
         * Caches the seven TextViews of one row so each bind avoids searching the view tree again.
         */
        private class viewHolder extends RecyclerView.ViewHolder {

            TextView numberText;
            TextView accountText;
            TextView oparatorText;
            TextView trxIdText;
            TextView timeText;
            TextView statusText;
            TextView amountText;

            public viewHolder(@NonNull View itemView) {
                super(itemView);

                numberText = itemView.findViewById(R.id.numberText);
                accountText = itemView.findViewById(R.id.accountText);
                oparatorText = itemView.findViewById(R.id.oparatorText);
                trxIdText = itemView.findViewById(R.id.trxIdText);
                timeText = itemView.findViewById(R.id.timeText);
                statusText = itemView.findViewById(R.id.statusText);
                amountText = itemView.findViewById(R.id.amountText);


            }
        }
    }

}
