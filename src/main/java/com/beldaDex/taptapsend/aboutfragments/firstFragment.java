/*
 * Builds an about screen with five cards, each opening one certificate image, plus an about text
 * loaded from the server. When the view is built it sends two Volley GET requests: one fills five
 * URL fields from a JSON array, the other puts a text into the TextView. A card tap swaps the
 * activity's frameLayout container to an ImageFragment and passes it the matching URL through the
 * static ImageFragment.IMAGE_URL. A tap made before the array response arrives passes whatever
 * that field holds at that moment, initially null.
 */
package com.beldaDex.taptapsend.aboutfragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.utils.VolleySingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class firstFragment extends Fragment {


    CardView page1, page2,page3,page4,page5;
    TextView textView;
    /**
     * Filled by fetchCertificates; each field holds one image address exactly as the server
     * returns it.
     */
    String tradeLicence, tiincertificate,rjsccertificate,biincertificate,btrccertificate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_first, container, false);

        page1 = view.findViewById(R.id.page1);
        page2 = view.findViewById(R.id.page2);
        page3 = view.findViewById(R.id.page3);
        page4 = view.findViewById(R.id.page4);
        page5 = view.findViewById(R.id.page5);
        textView=view.findViewById(R.id.textView);

        // Both requests run asynchronously on the shared queue, so the view is returned before
        // either one has filled anything.
        fetchCertificates();
        fetchSettings();



        page1.setOnClickListener(view1 -> {
            // commit only schedules the transaction, so the new fragment's onCreateView runs after
            // the URL on the next line is assigned and still reads it.
            showImageFragment();
            ImageFragment.IMAGE_URL=tradeLicence;
        });
        page2.setOnClickListener(view1 -> {
            showImageFragment();
            ImageFragment.IMAGE_URL=tiincertificate;
        });
        page3.setOnClickListener(view1 -> {
            showImageFragment();
            ImageFragment.IMAGE_URL=rjsccertificate;
        });
        page4.setOnClickListener(view1 -> {
            showImageFragment();
            ImageFragment.IMAGE_URL=biincertificate;
        });
        page5.setOnClickListener(view1 -> {
            showImageFragment();
            ImageFragment.IMAGE_URL=btrccertificate;
        });

        return view;
    }

    /**
     * The swap goes on the back stack with no name, though the ImageFragment's own back callback
     * launches the about activity instead of popping back here.
     */
    void showImageFragment(){
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        ImageFragment imageFragment = new ImageFragment();
        transaction.replace(R.id.frameLayout, imageFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }


    /**
     * The dialog cannot be cancelled, so the screen stays blocked until the success or error
     * listener dismisses it.
     */
    public void fetchCertificates() {

        //progres dialog...........
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        String url = getResources().getString(R.string.MAIN_URL) + "TAkaPay/OtherSettings/getAbount.php";

        // Create a JsonArrayRequest
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
                Request.Method.GET, url, null,
                response -> {
                    // Handle the JSON array response

                    // Dismiss the progress dialog
                    progressDialog.dismiss();

                    // Parse the JSON array
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            // Every element overwrites the same five fields, so with several
                            // objects the last one parsed wins. A missing key throws
                            // JSONException, and the values assigned from earlier keys of that
                            // object are kept.
                            JSONObject jsonObject = response.getJSONObject(i);
                            tradeLicence=jsonObject.getString("tradeLicence");
                            tiincertificate=jsonObject.getString("tiincertificate");
                            rjsccertificate=jsonObject.getString("rjsccertificate");
                            biincertificate=jsonObject.getString("biincertificate");
                            btrccertificate=jsonObject.getString("btrccertificate");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The response can arrive after the fragment is detached, when
                            // getActivity() returns null, so the toast is shown only while an
                            // activity is attached.
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                },
                error -> {
                    // Handle error
                    progressDialog.dismiss();
                }
        );


        // Add the JsonArrayRequest to the request queue
        VolleySingleton.getRequestQueue(getActivity()).add(jsonArrayRequest);
    }


    /**
     * Expects a single JSON object: an "error" key is only printed to the console, otherwise the
     * "aboutText" value is shown.
     */
    public void fetchSettings() {
        String url = getResources().getString(R.string.MAIN_URL)+"TAkaPay/OtherSettings/getintensive.php";

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A body that is not valid JSON, or one without aboutText, falls into
                            // the catch below and leaves the TextView unchanged.
                            JSONObject jsonResponse = new JSONObject(response);

                            if (jsonResponse.has("error")) {
                                String error = jsonResponse.getString("error");
                                // Handle error response
                                System.out.println("Error: " + error);
                            } else {
                                String aboutText = jsonResponse.getString("aboutText");

                                textView.setText(aboutText);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure is only logged, so the text view keeps the text from
                        // its layout.
                        error.printStackTrace();
                        // Handle network error
                    }
                }
        );

        // Make the request using Volley
        VolleySingleton.getRequestQueue(getActivity()).add(stringRequest);
    }
}
