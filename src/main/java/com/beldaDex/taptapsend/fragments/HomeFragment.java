/*
 * Builds a home screen that shows the signed-in account's details from shared preferences, opens a
 * different activity from each service card, and starts network requests through a shared Volley
 * queue. Their responses fill an exchange-rate pager and an image slider, set the loan-policy
 * text, show a notice, and check the account, the server state and the app version. Tapping the
 * balance card fetches the balance and runs a chain of timers that animate icons and text, then
 * restores the tap prompt. A handler auto-scrolls the pager until the view is destroyed. When the
 * server reports a higher version code, the fragment offers an APK download through
 * DownloadManager and opens the installer once that download completes.
 */
package com.beldaDex.taptapsend.fragments;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.denzcoskun.imageslider.ImageSlider;
import com.denzcoskun.imageslider.constants.ScaleTypes;
import com.denzcoskun.imageslider.models.SlideModel;
import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.activities.LoginActivity;
import com.beldaDex.taptapsend.addmoney.AddMoneyActivity;
import com.beldaDex.taptapsend.addmoney.BankTranfer;
import com.beldaDex.taptapsend.addmoney.MobileBankingActivity;
import com.beldaDex.taptapsend.addmoney.PaybillActivity;
import com.beldaDex.taptapsend.seclayout.DriveOfferActiviity;
import com.beldaDex.taptapsend.seclayout.HelplineActivity;
import com.beldaDex.taptapsend.seclayout.RechargeActivity;
import com.beldaDex.taptapsend.thirdlayout.AboutActivity;
import com.beldaDex.taptapsend.thirdlayout.GroupChatActivity;
import com.beldaDex.taptapsend.thirdlayout.LiveChatActivity;
import com.beldaDex.taptapsend.thirdlayout.TutorialActivity;
import com.beldaDex.taptapsend.utils.ItemModel;
import com.beldaDex.taptapsend.utils.VolleySingleton;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View fields are found again on each onCreateView call. currentBalance and policyMessage are
 * written by network callbacks and read later by the balance animation and the loan dialog, so
 * they hold the last value received, or their initial value until a response arrives.
 */
public class HomeFragment extends Fragment {
    CardView cardView;
    TextView moneyTextView;
    ImageView profilePhoto,moneyIconLeft,moneyIconRight;
    Animation leftToRightAnim,rightToLeftAnim,fadeOutAnim;
    TextView nameText,typeText,numberText,countryText;
    SharedPreferences sharedPreferences;
    /**
     * Starts at 0.0 and is written only in getBalance. It is shown through string concatenation,
     * so a balance of 100 appears as "100.0" and 150.5 as "150.5".
     */
    double currentBalance;
    CardView addMoney,mBanking,payBill,banking,recharge,driveOffer,helpLine,groupChat,loan,
            about,tutorial,liveChat;
    // ViewPager2 and its adapter
    private ViewPager2 viewPager;
    /**
     * The same list object is handed to ViewPagerAdapter, so rows that getExchangeRates adds
     * appear in the pager once notifyDataSetChanged is called. A fresh list and adapter are made
     * on each onCreateView.
     */
    private List<ItemModel> itemList;
    private ViewPagerAdapter adapter;
    ImageSlider image_slider;
    LinearLayout button;
    /**
     * Overwritten with the server's loanText each time fetchSettings succeeds. It is read only
     * when the loan card is tapped.
     */
    String policyMessage="";
    // Auto-scroll settings
    private int delay = 3000; // 3 seconds
    private Handler handler;
    private Runnable runnable;
    /**
     * Created once per fragment instance, so it survives view recreation. It is passed to the
     * slider while still empty and refilled in place by fetchImages.
     */
    private final List<SlideModel> slideModels = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is tied to this fragment's lifecycle, so it is active only while the
        // fragment is started. finishAffinity closes this activity and the activities below it in
        // the task with the same affinity, so Back leaves the app instead of returning to earlier
        // screens.
        getActivity().getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // The activity can be gone by the time Back is handled, so the call is
                        // guarded.
                        if (getActivity() != null) {
                            getActivity().finishAffinity();
                        }
                    }
                }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // The preferences file is named from the integer resource id turned into a string, not
        // from the app name text. Other screens must use the same expression to read these keys.
        // res/values/public.xml pins that id, so the name stays the same across updates.
        sharedPreferences=getActivity().getSharedPreferences(R.string.app_name+"",Context.MODE_PRIVATE);
        profilePhoto=view.findViewById(R.id.profilePhoto);
        // The profile photo is stored as a Base64 string. A missing or empty value shows the
        // bundled default image. If the decoded bytes are not a valid image, decodeByteArray
        // returns null and the view shows no bitmap.
        if(sharedPreferences.getString("profile","").length()!=0) {
            byte[] decodedImage = Base64.decode(sharedPreferences.getString("profile", ""), Base64.DEFAULT);
            Bitmap bitmapImage = BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);
            profilePhoto.setImageBitmap(bitmapImage);
        }else{
            profilePhoto.setImageResource(R.drawable.boy2);
        }
        addMoney=view.findViewById(R.id.addMoney);
        mBanking=view.findViewById(R.id.mBanking);
        payBill=view.findViewById(R.id.payBill);
        banking=view.findViewById(R.id.banking);
        button=view.findViewById(R.id.button);
        recharge=view.findViewById(R.id.recharge);
        driveOffer=view.findViewById(R.id.driveOffer);
        loan=view.findViewById(R.id.loan);
        helpLine=view.findViewById(R.id.helpLine);
        groupChat=view.findViewById(R.id.groupChat);
        nameText=view.findViewById(R.id.nameText);
        typeText=view.findViewById(R.id.typeText);
        numberText=view.findViewById(R.id.numberText);
        countryText=view.findViewById(R.id.countryText);


        cardView=view.findViewById(R.id.cardView);
        moneyTextView=view.findViewById(R.id.moneyTextView);
        moneyIconLeft=view.findViewById(R.id.moneyIconLeft);
        moneyIconRight=view.findViewById(R.id.moneyIconRight);
        about = view.findViewById(R.id.about);
        tutorial = view.findViewById(R.id.tutorial);
        liveChat = view.findViewById(R.id.liveChat);
        image_slider = view.findViewById(R.id.image_slider);

        viewPager = view.findViewById(R.id.viewPager);

        leftToRightAnim= AnimationUtils.loadAnimation(getActivity(),R.anim.left_to_right);
        rightToLeftAnim=AnimationUtils.loadAnimation(getActivity(),R.anim.right_to_left);
        fadeOutAnim=AnimationUtils.loadAnimation(getActivity(),R.anim.fade_out);

        nameText.setText(sharedPreferences.getString("name",""));
        // Only the exact, case-sensitive value "agent" selects the first label. Any other value,
        // including a missing key, selects the second.
        typeText.setText(sharedPreferences.getString("type","").equals("agent")?"এজেন্ট":"পার্সোনাল");
        // The fixed label is always shown, even when no number is stored, in which case the text
        // ends right after the label.
        numberText.setText("একাউন্ট নম্বরঃ "+sharedPreferences.getString("number",""));
        countryText.setText(sharedPreferences.getString("country",""));

        addMoney.setOnClickListener(v -> startActivity(new Intent(getActivity(), AddMoneyActivity.class)));
        mBanking.setOnClickListener(v -> startActivity(new Intent(getActivity(), MobileBankingActivity.class)));
        payBill.setOnClickListener(v -> startActivity(new Intent(getActivity(), PaybillActivity.class)));
        banking.setOnClickListener(v -> startActivity(new Intent(getActivity(), BankTranfer.class)));
        // The plain button opens the same mobile banking screen as the mBanking card.
        button.setOnClickListener(v -> startActivity(new Intent(getActivity(), MobileBankingActivity.class)));
        recharge.setOnClickListener(v -> startActivity(new Intent(getActivity(), RechargeActivity.class)));
        driveOffer.setOnClickListener(v -> startActivity(new Intent(getActivity(), DriveOfferActiviity.class)));
        helpLine.setOnClickListener(v -> startActivity(new Intent(getActivity(), HelplineActivity.class)));
        groupChat.setOnClickListener(v -> startActivity(new Intent(getActivity(), GroupChatActivity.class)));
        about.setOnClickListener(v -> startActivity(new Intent(getActivity(), AboutActivity.class)));
        liveChat.setOnClickListener(v -> startActivity(new Intent(getActivity(), LiveChatActivity.class)));
        tutorial.setOnClickListener(v -> startActivity(new Intent(getActivity(), TutorialActivity.class)));

          // The dialog shows policyMessage as it is at the time of the tap. Before fetchSettings
          // succeeds it is the empty string.
          loan.setOnClickListener(v -> {
              // A new dialog view is inflated on every tap with no parent, so each dialog gets its
              // own TextView.
              View dialogLayout = getLayoutInflater().inflate(R.layout.loan_diolog, null);
              TextView notice = dialogLayout.findViewById(R.id.policy_message);
              // Create an AlertDialog builder
               AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.CustomDialog);

              // Set the custom view
              notice.setText(policyMessage);
              builder.setView(dialogLayout);

              // Create and show the dialog
              AlertDialog dialog = builder.create();
              dialog.setCancelable(true);
              dialog.show();
          });

        // The slider starts with the empty shared list. fetchImages later fills it and hands it
        // over again.
        image_slider.setImageList(slideModels, ScaleTypes.FIT);

        itemList = new ArrayList<>();
        // The adapter is created over the empty list. Rows appear only after getExchangeRates
        // appends to this same list.
        adapter = new ViewPagerAdapter(getActivity(), itemList);
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // === Auto-scroll logic ===
        handler = new Handler();
        // The auto-scroll advances one page every delay milliseconds and wraps to page 0 after the
        // last. With an empty list, getItemCount() - 1 is -1, so it keeps setting page 0. The
        // runnable reposts itself, so it keeps running until onDestroyView removes its callbacks
        // from handler.
        runnable = () -> {
            // With 3 pages the sequence is 0, 1, 2, then back to 0. The check uses the adapter's
            // live count, so rows added later are included without restarting the timer.
            int currentItem = viewPager.getCurrentItem();
            if (currentItem < adapter.getItemCount() - 1) {
                viewPager.setCurrentItem(currentItem + 1);
            } else {
                viewPager.setCurrentItem(0); // Restart
            }
            handler.postDelayed(runnable, delay);
        };

        // Start auto-scroll
        handler.postDelayed(runnable, delay);

        // The five requests are independent and can finish in any order. getExchangeRates fills
        // the exchange-rate pager, fetchImages the slider, fetchSettings the loan text and server
        // state, fetchNotice the notice dialog, getDataMobNum checks that the account still exists.
        if (getActivity() != null){
            getExchangeRates();
            fetchImages();
            fetchSettings();
            fetchNotice();
            // The stored number is sent as is. If none is stored, the request goes out with an
            // empty mobNum.
            getDataMobNum(sharedPreferences.getString("number",""));
        }

        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card is disabled first so repeated taps do not queue further balance
                // requests. It is enabled again at the end of the animation in getBalance(String),
                // or when that request fails.
                cardView.setClickable(false);
                getBalance(sharedPreferences.getString("number",""));
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The runnable holds this view's ViewPager, so its pending posts are removed here. The
        // next onCreateView builds a new handler and runnable.
        handler.removeCallbacks(runnable);
    }

    /**
     * Sends a GET to getUserDetails with the number as the mobNum query parameter and expects a
     * JSON array of account rows. The animation takes about 2.5 s in total. The left icon slides
     * and the text fades for 1000 ms, then the balance and right icon show for 500 ms, then the
     * right icon slides and the text fades for 1000 ms before the prompt returns.
     */
    private void getBalance(String inputMobile) {
        RequestQueue requestQueue = VolleySingleton.getRequestQueue(getActivity());
        String url = getResources().getString(R.string.MAIN_URL) + "TAkaPay/accountlist/getUserDetails.php?mobNum=" + inputMobile;
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // getString and the views need an attached fragment, so a response that arrives
                // after detaching is ignored.
                if (!isAdded()) return;
                // Every row is scanned and the last row whose mobNum equals inputMobile wins. If
                // no row matches, currentBalance keeps its earlier value. A row that fails to parse
                // is skipped, and parsing continues with the next row.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        String mobNum = jsonObject.getString("mobNum");
                        if (inputMobile.equals(mobNum)) {
                            String balance = jsonObject.getString("balance");
                            currentBalance=Double.parseDouble(balance);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The rows are parsed before the animation chain is scheduled, so the balance
                // shown is the one in this response.
                if (getString(R.string.tap_for_balnace).contentEquals(moneyTextView.getText())) {
                    moneyIconLeft.startAnimation(leftToRightAnim);
                    moneyTextView.startAnimation(fadeOutAnim);
                    // The ticks are ignored. Only onFinish, 1000 ms later, matters, and it lines
                    // up with the length of the first animations.
                    new CountDownTimer(1000, 500) {
                        @Override
                        public void onTick(long l) {
                        }

                        @Override
                        public void onFinish() {
                            if (!isAdded()) return;
                            // This nested call runs the same onResponse again, but the text is no
                            // longer the tap prompt by then, so it only refreshes currentBalance and
                            // does not restart the animation.
                            getBalance(sharedPreferences.getString("number",""));
                            // This runs right after the nested request is queued and before it can
                            // answer, so the text shows the value parsed from the first response,
                            // for example "250.0".
                            moneyTextView.setText(""+currentBalance);
                            moneyIconLeft.setVisibility(View.INVISIBLE);
                            moneyIconRight.setVisibility(View.VISIBLE);
                            // The balance stays on screen for 500 ms before the closing animations
                            // begin.
                            new CountDownTimer(500, 250) {
                                @Override
                                public void onTick(long l) {

                                }

                                @Override
                                public void onFinish() {
                                    moneyIconRight.startAnimation(rightToLeftAnim);
                                    moneyTextView.startAnimation(fadeOutAnim);
                                        // This final wait of 1000 ms matches the closing fade
                                        // before the prompt comes back.
                                        new CountDownTimer(1000, 500) {
                                            @Override
                                            public void onTick(long l) {
                                            }
                                            @Override
                                            public void onFinish() {
                                                if (!isAdded()) return;
                                                moneyIconLeft.setVisibility(View.VISIBLE);
                                                moneyIconRight.setVisibility(View.INVISIBLE);
                                                moneyTextView.setText(getString(R.string.tap_for_balnace));
                                                // This is the normal end of a tap: the card accepts
                                                // taps again only after the full chain has run.
                                                cardView.setClickable(true);
                                            }
                                        }.start();
                                }
                            }.start();
                        }
                    }.start();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The card is re-enabled before the context check, so a failed request never
                // leaves it disabled. The toast shows the error's toString text.
                cardView.setClickable(true);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "" + error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        requestQueue.add(jsonArrayRequest);
    }

    /**
     * Shows a modal progress dialog while the account is checked against getAccountlist. A status
     * other than "success", a body that is not JSON or lacks "status", or a network error opens
     * LoginActivity. The dialog is dismissed on every path, and this screen itself is not
     * finished.
     */
    private void getDataMobNum(String phoneNumber) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage("Please wait...");
        dialog.show();

        String url = getResources().getString(R.string.MAIN_URL) + "TAkaPay/accountlist/getAccountlist.php?mobNum=" + phoneNumber;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    dialog.dismiss();
                    JSONObject obj = new JSONObject(response);
                    // The comparison is exact and case-sensitive. A missing "status" key throws
                    // JSONException, which the catch treats like a failed check.
                    if (!obj.getString("status").equals("success")) {
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialog.dismiss();
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                dialog.dismiss();
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }
        });

        RequestQueue requestQueue = VolleySingleton.getRequestQueue(getActivity());
        requestQueue.add(request);
    }

    /**
     * Fetches a single JSON object. An "error" key takes priority and is only printed. Otherwise
     * the "notice" text opens the notice dialog. Parse failures and network errors are printed and
     * nothing is shown.
     */
    public void fetchNotice(){
        String url = getResources().getString(R.string.MAIN_URL)+"TAkaPay/OtherSettings/getNotice.php";

        StringRequest stringRequestdata = new StringRequest(Request.Method.GET, url ,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    JSONObject jsonResponse = new JSONObject(response);

                    // Check if the response contains an error
                    if (jsonResponse.has("error")) {
                        String errorMessage = jsonResponse.getString("error");
                        System.out.println("Error: " + errorMessage);
                    }else {
                        // Show the notice if one is set
                        String notice =jsonResponse.getString("notice");
                        // A notice needs more than two characters. For example "" or "--" shows
                        // nothing, while "Hi!" opens the dialog.
                        if(notice.length()>2) {
                            showCustomDialog(notice);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){

                error.printStackTrace();

            }
        });
        VolleySingleton.getRequestQueue(getActivity()).add(stringRequestdata);
    }

    /**
     * Expects a JSON array of objects, each with an "img" file name, and rebuilds the slider from
     * it. If a row lacks "img", the JSONException ends the loop early and the slider is not
     * updated for this response.
     */
    private void fetchImages() {
        String url = getResources().getString(R.string.MAIN_URL)+"TAkaPay/OtherSettings/getHomslieder.php";
        RequestQueue queue = VolleySingleton.getRequestQueue(getActivity());
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Each slide URL is the base URL plus the OtherSettings path plus the
                            // "img" file name. slideModels outlives the view, so it is emptied
                            // first and a later call does not add duplicates. Entries are skipped
                            // once the fragment has no context, and getResources() would throw then.
                            slideModels.clear();
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject jsonObject = response.getJSONObject(i);
                                String imageName = jsonObject.getString("img");
                                if(getContext()!=null){
                                    slideModels.add(new SlideModel(getResources().getString(R.string.MAIN_URL)+"TAkaPay/OtherSettings/"+imageName, ScaleTypes.FIT));
                                }
                            }
                            // Hands the refilled list back to the slider so the new URLs replace
                            // the previous slides.
                            image_slider.setImageList(slideModels);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle errors
                error.printStackTrace();
                Toast.makeText(getActivity(), "Failed to fetch images", Toast.LENGTH_SHORT).show();
            }
        });

        queue.add(jsonArrayRequest);
    }

    /**
     * Builds a titled dialog from the notice layout and shows the given text. The layout's button
     * is the only control added in code, and it just dismisses the dialog.
     */
    private void showCustomDialog(String notice) {
        // Inflate the custom layout
        View dialogView = getLayoutInflater().inflate(R.layout.notice_diolog, null);

        // Initialize views from the custom layout
        TextView noticeTextView = dialogView.findViewById(R.id.notice);
        android.widget.Button showTermsButton = dialogView.findViewById(R.id.button);

        // Set the notice text
        noticeTextView.setText(notice);

        // Create and configure the AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setTitle("নোটিশ");

        AlertDialog dialog = builder.create();
        // setLayout runs after show(), so the width change applies to the window that show() has
        // set up.
        dialog.show();

        // Stretch the dialog to the full width
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Set button click listener
        showTermsButton.setOnClickListener(v -> {
            dialog.dismiss();
        });
    }

    /**
     * Fetches a JSON array of exchange-rate rows and appends each one to the shared itemList. A
     * row that lacks any of the five keys throws before it is added, so that row is skipped and
     * the rest are still read. The pager is refreshed once after the loop.
     */
    private void getExchangeRates() {
        RequestQueue requestQueue = VolleySingleton.getRequestQueue(getActivity());
        String url = getResources().getString(R.string.MAIN_URL)+"TAkaPay/ExchangeRate/getExchange.php";
        JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        String ids = jsonObject.getString("id");
                        String img = jsonObject.getString("img");
                        String couName = jsonObject.getString("counName");
                        String exRate = jsonObject.getString("exRate");
                        String exchar = jsonObject.getString("exhar");

                        itemList.add(new ItemModel(couName, exRate, img, exchar));
                        Log.d("img", img);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A single refresh after the whole loop rebinds all pages at once. The list is
                // appended to, not cleared, so each call adds its rows after the existing ones.
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(getActivity(), "" + error, Toast.LENGTH_SHORT).show();
            }
        });
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * This is an inner class, so it can reach the fragment's getResources() while binding. It
     * reads from the list it was given and never copies it.
     */
    public class ViewPagerAdapter extends RecyclerView.Adapter<ViewPagerAdapter.ViewHolder> {

        private final Context context;

        private final List<ItemModel> itemList;

        public ViewPagerAdapter(Context context, List<ItemModel> itemList) {
            this.context = context;
            this.itemList = itemList;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_viewpager, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ItemModel item = itemList.get(position);
            // Builds one line from the item's title and description with fixed currency text, for
            // example a title "X" and description "120.5" give "X = ৳120.5" followed by the
            // suffix.
            holder.title.setText(item.getTitle() + " = ৳" + item.getDescription() + "টাকা");
            // The image path from the item is appended to the ExchangeRate folder under the base
            // URL. Picasso loads it asynchronously into this holder's ImageView.
            Picasso.get().load(getResources().getString(R.string.MAIN_URL)+"TAkaPay/ExchangeRate/" + item.getImageUrl()).into(holder.imageView);
        }
        @Override
        public int getItemCount() {
            return itemList.size();
        }

        /**
         * Looks up the item layout's views once per holder, so rebinding a recycled page does not
         * search the view tree again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView title, indicatorText;
            TextView description;
            ImageView imageView;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);

                title = itemView.findViewById(R.id.textViewTitle);
                indicatorText = itemView.findViewById(R.id.indicatorText);
                description = itemView.findViewById(R.id.textViewDescription);
                imageView = itemView.findViewById(R.id.imageView);
            }
        }
    }

    /**
     * Both the OK button and cancelling the dialog (Back or a tap outside) close the app through
     * finishAffinity. requireActivity throws if the fragment has been detached by then.
     */
    void showServerOff() {
        new AlertDialog.Builder(getActivity())
                .setTitle("সার্ভারে কাজ চলছে")
                .setMessage("\u09a6\u09df\u09be \u0995\u09b0\u09c7 \u09aa\u09b0\u09c7 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8\u0964")
                .setCancelable(true)
                .setPositiveButton("ওকে", (dialog, id) -> requireActivity().finishAffinity())
                .setOnCancelListener(dialog -> requireActivity().finishAffinity())
                .show();
    }

    /**
     * Reads a settings object from the server. An "error" key is only printed. Otherwise it stores
     * the loan text, shows the server-off dialog when asked, and compares the advertised version
     * with the installed one. Any exception along the way stops the remaining steps and is
     * printed.
     */
    public void fetchSettings(){
        String url = getResources().getString(R.string.MAIN_URL)+"TAkaPay/OtherSettings/getintensive.php";

        StringRequest stringRequestdata = new StringRequest(Request.Method.GET, url ,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    JSONObject jsonResponse = new JSONObject(response);

                    // Check if the response contains an error
                    if (jsonResponse.has("error")) {
                        String errorMessage = jsonResponse.getString("error");
                        System.out.println("Error: " + errorMessage);
                    }else {
                        // Extract the settings from the JSON response
                        String serverNotice =jsonResponse.getString("serverNotice");
                        String loanText =jsonResponse.getString("loanText");
                         // The loan text is stored before the server and version checks, so it is
                         // kept even if a later step throws.
                         policyMessage = loanText;
                        // Only the exact, case-sensitive value "OFF" triggers the dialog. The
                        // version check still runs afterwards.
                        if(serverNotice.equals("OFF")){
                            showServerOff();
                        }
                        String latestVersion =jsonResponse.getString("appUpdateNotice");
                        // The update notice is split on "ver". For example, "ver12" gives ["",
                        // "12"], and split[1] is parsed as a long. A version higher than the
                        // installed version code offers the update from "appLink". If "ver" is
                        // missing, the exception is caught below.
                        String split[]=latestVersion.trim().split("ver");
                        // PackageInfoCompat combines the major and minor version codes into one
                        // long. getPackageInfo can throw NameNotFoundException, which the catch
                        // below absorbs.
                        long installed = PackageInfoCompat.getLongVersionCode(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0));
                        // With "ver12", an installed version code of 11 offers the update, while
                        // 12 or higher does nothing. A non-numeric part after "ver" throws
                        // NumberFormatException and skips the offer.
                        if (Long.parseLong(split[1]) > installed) {
                            updateApp(jsonResponse.getString("appLink"));
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){

                error.printStackTrace();

            }
        });
        VolleySingleton.getRequestQueue(getActivity()).add(stringRequestdata);
    }
    // Update app

    void updateApp(String apkUrl) {
        // The download starts only when the positive button is pressed. The negative button has no
        // listener and just dismisses the dialog.
        new AlertDialog.Builder(requireContext())
                .setTitle("নতুন আপডেট")
                .setMessage("\u0985\u09cd\u09af\u09be\u09aa\u09c7 \u09a8\u09a4\u09c1\u09a8 \u09ab\u09bf\u099a\u09be\u09b0 \u09af\u09cb\u0997 \u0995\u09b0\u09be \u09b9\u09df\u09c7\u099b\u09c7\u0964 \u09aa\u09c1\u09b0\u09cb\u09a8\u09cb \u09ac\u09be\u0997 \u09ab\u09bf\u0995\u09cd\u09b8 \u0995\u09b0\u09be \u09b9\u09df\u099b\u09c7\u0964 \u0989\u09aa\u09ad\u09cb\u0997 \u0995\u09b0\u09a4\u09c7 \u098f\u0996\u09a8\u09bf \u09a8\u09a4\u09c1\u09a8 \u09ab\u09be\u0987\u09b2 \u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u0995\u09b0\u09c1\u09a8\u0964 \u09a7\u09a8\u09cd\u09af\u09ac\u09be\u09a6\u0964")
                .setPositiveButton("ডাউনলোড", (dialog, which) -> {
                    startApkDownload(apkUrl);
                })
                .setNegativeButton("বাতিল", null)
                .show();
    }

    /**
     * Queues the APK into the public Downloads folder under a fixed file name, with a notification
     * that stays until the download completes. It then registers a receiver that waits for the
     * matching completion broadcast and hands the same file to the installer.
     */
    private void startApkDownload(String apkUrl) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        request.setTitle("APK ডাউনলোড");
        request.setDescription("নতুন ভার্সন ডাউনলোড হচ্ছে...");
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "update.apk");

        DownloadManager downloadManager = (DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = downloadManager.enqueue(request);

        // Listen for download completion
        requireContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Uses -1 when the extra is missing. The broadcast fires for every finished
                // download, so the id check picks out this one.
                long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId == completedId) {
                    // The receiver is unregistered only after its own download finishes, so
                    // broadcasts for other downloads leave it registered.
                    context.unregisterReceiver(this);
                    // This path must match the destination set on the request, the public
                    // Downloads folder and "update.apk", or the installer would receive a
                    // different file.
                    File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "update.apk");
                    installApk(apkFile);
                }
            }
            // The completion broadcast comes from the download provider, another app, so the
            // receiver must be exported to get it.
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
    }

    private void installApk(File apkFile) {
        // The authority is the package name plus ".provider". getUriForFile throws
        // IllegalArgumentException if no FileProvider with that authority and a path covering the
        // file is declared.
        Uri apkUri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".provider", apkFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The read grant lets the package installer open the content URI. Without it the installer
        // cannot read the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        requireContext().startActivity(intent);
    }
}
