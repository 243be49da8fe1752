/*
 * First sign-up screen: the user enters a phone number and picks a country from a bottom sheet,
 * and both are saved before the account-type step. The country list is fetched once as a JSON
 * array, and each object becomes a map in arrayList. The inner adapter shows each map as a name,
 * currency and flag. Tapping a row copies its name to the screen and loads its flag, and confirm
 * stores the number and the country name currently shown. An audio prompt plays until a valid
 * confirm and is released on destroy.
 */
package com.beldaDex.taptapsend.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.utils.VolleySingleton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationActivity extends AppCompatActivity {

    CardView countryPicker,confirmButton;
    EditText edNumber;
    TextView countryName;
    ImageView flag;
    BottomSheetDialog bottomSheetDialog;
    View countryListView;
    RecyclerView recyclerView;
    /**
     * A scratch map shared by parsing and binding; each use reassigns it before reading, so no
     * value carries over between rows.
     */
    HashMap<String,String> hashMap;
    /**
     * Filled only by getData. The adapter reads it directly, so the list stays empty until the
     * response arrives.
     */
    ArrayList<HashMap<String,String>> arrayList = new ArrayList<>();
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    private MediaPlayer mediaPlayer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);


        countryPicker=findViewById(R.id.countryPicker);
        edNumber=findViewById(R.id.edNumber);
        confirmButton=findViewById(R.id.confirmButton);
        countryName=findViewById(R.id.countryName);
        flag=findViewById(R.id.flag);



        sharedPreferences = getSharedPreferences(""+R.string.app_name, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();


        mediaPlayer = MediaPlayer.create(this, R.raw.country);
        mediaPlayer.start();




        // The sheet's view is inflated once and reused each time the picker is tapped.
        countryListView = getLayoutInflater().inflate(R.layout.country_list_diolog,null);
        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(countryListView);

        countryPicker.setOnClickListener(view -> {

            bottomSheetDialog.show();

        });


        recyclerView = countryListView.findViewById(R.id.recylerView);

        // The list is still empty at this point; getData attaches a fresh adapter once rows exist.
        recyclerView.setAdapter(new MyAdapter());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        countryListView.findViewById(R.id.close).setOnClickListener(view -> {
            bottomSheetDialog.dismiss();
        });


        getData();



        confirmButton.setOnClickListener(view -> {

            // Only emptiness is checked, so any other text is saved as the number.
            String number = edNumber.getText().toString();

            if (number.isEmpty()) {
                edNumber.setError("লিখুন!");
            }else{


                editor.putString("number",number);
                // Saves whatever the country TextView shows, which is its layout text if no row
                // was picked.
                editor.putString("country",countryName.getText().toString().trim());
                editor.commit();
                // The prompt stops only on a valid confirm; an empty number leaves it playing.
                mediaPlayer.stop();
                startActivity(new Intent(this,AccountTypeActivity.class));

            }



        });



    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaPlayer.release();
    }

    /**
     * Each object needs all six keys. One missing key makes getString throw, and that row is
     * skipped while the others still load.
     */
    private void getData() {

        RequestQueue requestQueue = VolleySingleton.getRequestQueue(this);
        String url = getResources().getString(R.string.MAIN_URL)+"TAkaPay/ExchangeRate/getExchange.php";

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {


                for (int i = 0; i < response.length(); i++){

                    try {
                        JSONObject jsonObject = response.getJSONObject(i);

                        String id = jsonObject.getString("id");
                        String img = jsonObject.getString("img");
                        String counName = jsonObject.getString("counName");
                        String exRate = jsonObject.getString("exRate");
                        String exhar = jsonObject.getString("exhar");
                        String currName = jsonObject.getString("currName");

                        // Each row needs a new map, because arrayList keeps references and a
                        // reused map would make every row show the last country.
                        hashMap = new HashMap<>();

                        hashMap.put("id",id);
                        hashMap.put("img",img);
                        hashMap.put("counName",counName);
                        hashMap.put("exRate",exRate);
                        hashMap.put("exhar",exhar);
                        hashMap.put("currName",currName);

                        arrayList.add(hashMap);

                        Log.d("img",img);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }




                // A new adapter is attached instead of notifying the old one; both read the same
                // arrayList, so they show the same rows.
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setAdapter(new MyAdapter());
                recyclerView.setLayoutManager(new LinearLayoutManager(LocationActivity.this));


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();
                // Shows the error object's string form in a short toast.
                Toast.makeText(LocationActivity.this, "" + error, Toast.LENGTH_SHORT).show();
            }
        });

        requestQueue.add(jsonArrayRequest);

    }


    /**
     * Non-static, so it reads the activity's arrayList, hashMap and views directly.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.viewHolder> {

        @NonNull
        @Override
        public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = getLayoutInflater().inflate(R.layout.country_list,parent,false);

            return new viewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull viewHolder holder, int position) {

            // Example: position 2 takes the third map and shows its counName followed directly by
            // currName in parentheses.
            hashMap = arrayList.get(position);

            holder.textView.setText(hashMap.get("counName") + "("+hashMap.get("currName")+")");
            // The img value is a file name under the exchange-rate path of the main URL.
            Picasso.get().load(getString(R.string.MAIN_URL)+"TAkaPay/ExchangeRate/"+hashMap.get("img")).into(holder.imageView);

            holder.mainItem.setOnClickListener(view -> {

                // The row is read again at click time because later binds may have reassigned
                // hashMap since this listener was set.
                hashMap = arrayList.get(position);

                countryName.setText(hashMap.get("counName"));
                Picasso.get().load(getString(R.string.MAIN_URL)+"TAkaPay/ExchangeRate/"+hashMap.get("img")).into(flag);
                bottomSheetDialog.dismiss();

            });

        }

        @Override
        public int getItemCount() {
            // The count comes from arrayList, so the sheet shows no rows until the fetch
            // completes.
            return arrayList.size();
        }

        private class viewHolder extends RecyclerView.ViewHolder {

            TextView textView;
            ImageView imageView;

            LinearLayout mainItem;

            public viewHolder(@NonNull View item) {
                super(item);


                textView = item.findViewById(R.id.textView);
                imageView = item.findViewById(R.id.imageView);
                mainItem = item.findViewById(R.id.mainItem);



            }
        }

    }
}
