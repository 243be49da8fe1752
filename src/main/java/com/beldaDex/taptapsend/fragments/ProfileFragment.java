/*
 * Manages the user's profile: it shows a stored photo, lets the user replace it from the camera or
 * gallery, changes the name, PIN and password through confirmation dialogs, and logs out. Every
 * preference read and write goes through the sharedPreferences and editor pair set up in
 * onCreateView, so that method must run before any dialog or result handler. Each dialog checks
 * its input locally and then calls updateProfile, which posts the change to the server and writes
 * the new value into the matching preference key once a response arrives. The photo path runs
 * openCamera or openGallery and then onActivityResult, which stores the image as Base64 text under
 * "profile".
 */
package com.beldaDex.taptapsend.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.activities.LoginActivity;
import com.beldaDex.taptapsend.utils.VolleySingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ProfileFragment extends Fragment {
    CardView nameChange,passChange,pinChange,logout;
    AlertDialog.Builder builder;
    AlertDialog dialog,alertDialog;
    /**
     * The request codes let onActivityResult tell a camera result from a gallery result.
     */
    private final int REQUEST_CAMERA = 1;
    private final int REQUEST_GALLERY = 2;
    SharedPreferences.Editor editor;
    SharedPreferences sharedPreferences;
    ImageView imageView;
    /**
     * Set by openCamera before the camera launches and read back in onActivityResult, because with
     * EXTRA_OUTPUT the camera writes into this file instead of returning the image in the result
     * intent.
     */
    Uri photoURI;
    String base64;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_profile, container, false);
          // The preferences file is named after the resource id number, not the string text
          editor=(sharedPreferences=getActivity().getSharedPreferences(""+R.string.app_name,Context.MODE_PRIVATE)).edit();
          nameChange=view.findViewById(R.id.nameChange);
          pinChange=view.findViewById(R.id.pinChange);
          logout=view.findViewById(R.id.logOut);
          imageView=view.findViewById(R.id.imageView);
          passChange=view.findViewById(R.id.passChange);
          // A missing or empty "profile" entry falls back to the bundled default drawable.
          // Otherwise the Base64 text saved by onActivityResult is decoded to JPEG bytes and then
          // to a bitmap.
          if (sharedPreferences.getString("profile","").length()!=0){
              byte[] decodeString = Base64.decode(sharedPreferences.getString("profile",""), Base64.DEFAULT);
              Bitmap decodebitmap = BitmapFactory.decodeByteArray(decodeString, 0, decodeString.length);
              imageView.setImageBitmap(decodebitmap);
          }else {
              imageView.setImageResource(R.drawable.boy2);
          }
          nameChange.setOnClickListener(view1 -> {
              nameChangeDialog();
          });
        passChange.setOnClickListener(view1 -> {
            passChangeDialog();
        });
        logout.setOnClickListener(view1 -> {
            // clear removes every key in the file, including the stored password, number and
            // photo. commit writes synchronously, so the login screen starts from an empty file.
            editor.clear();
            editor.commit();
            startActivity(new Intent(getActivity(), LoginActivity.class));
            // finishAffinity closes this activity and those below it in the task, so pressing back
            // on the login screen cannot return here.
            requireActivity().finishAffinity();
        });
        pinChange.setOnClickListener(view1 -> {
            pinChangeDialog();
        });
         // The choice dialog is dismissed before the gallery or camera launches, so it is not left
         // open behind the returning result.
         imageView.setOnClickListener(view1 -> {
             builder=new AlertDialog.Builder(getActivity());
             View view2=getLayoutInflater().inflate(R.layout.photo_dialog,null);
             builder.setView(view2);
             alertDialog=builder.create();
             CardView galleryButton=view2.findViewById(R.id.gallarybutton);
             CardView cameraButton=view2.findViewById(R.id.camaraButton);
             galleryButton.setOnClickListener(view11 -> {
                 alertDialog.dismiss();
                 openGallery();
             });
             cameraButton.setOnClickListener(view12 -> {
                 alertDialog.dismiss();
                 openCamera();
             });
             alertDialog.show();

          });
          return view;
    }
    /**
     * The stored password must be re-entered. The new name itself goes unchecked, so an empty
     * field is sent as it is.
     */
    void nameChangeDialog(){
        builder=new AlertDialog.Builder(getActivity(), R.style.CustomDialog);
        View view=getLayoutInflater().inflate(R.layout.lalyout_changename,null);
        builder.setView(view);
        dialog=builder.create();
        EditText edPass=view.findViewById(R.id.edPass);
        EditText edName=view.findViewById(R.id.edName);
        CardView confirmButton=view.findViewById(R.id.confirmButton);
        dialog.show();
        confirmButton.setOnClickListener(view1 -> {
            String pass=edPass.getText().toString();
            String name=edName.getText().toString();
            if (sharedPreferences.getString("pass","").equals(pass)){
                updateProfile("name",sharedPreferences.getString("number",""),name);
                dialog.dismiss();
            }else {
                Toast.makeText(getActivity(), "পাসওয়ার্ড ম্যাচ করে নি", Toast.LENGTH_SHORT).show();
            }
        });
    }
    void pinChangeDialog(){
        builder=new AlertDialog.Builder(getActivity(), R.style.CustomDialog);
        View view=getLayoutInflater().inflate(R.layout.layout_changepin,null);
        builder.setView(view);
        dialog=builder.create();
        EditText edPass=view.findViewById(R.id.edPass);
        EditText edPin=view.findViewById(R.id.edPin);
        CardView confirmButton=view.findViewById(R.id.confirmButton);
        dialog.show();
        confirmButton.setOnClickListener(view1 -> {
            String pass=edPass.getText().toString();
            String pin=edPin.getText().toString();
            // The length check runs before the password check, so a 4- or 6-character PIN is
            // rejected even with the right password. Only the length is tested, not whether the
            // characters are digits.
            if (pin.length()!=5){
                edPin.setError("5 ডিজিটের পিন দিন");
                Toast.makeText(getActivity(), "5 ডিজিটের পিন দিন", Toast.LENGTH_SHORT).show();
            }else if (sharedPreferences.getString("pass","").equals(pass)){
                updateProfile("pin",sharedPreferences.getString("number",""),pin);
                dialog.dismiss();
            }else {
                Toast.makeText(getActivity(), "পাসওয়ার্ড ম্যাচ করে নি", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Identity is confirmed by the stored email, not by the old password. The two new fields must
     * match exactly, and conPass, which equals newPass at that point, is what gets sent.
     */
    void passChangeDialog(){
        builder=new AlertDialog.Builder(getActivity(), R.style.CustomDialog);
        View view=getLayoutInflater().inflate(R.layout.pass_change_dialog,null);
        builder.setView(view);
        dialog=builder.create();
        EditText edEmail=view.findViewById(R.id.edEmail);
        EditText edNewPass=view.findViewById(R.id.edNewPass);
        EditText edConPass=view.findViewById(R.id.edConPass);
        CardView confirmButton=view.findViewById(R.id.confirmButton);
        dialog.show();
        checkPermissions();
        confirmButton.setOnClickListener(view1 -> {
            String email=edEmail.getText().toString();
            String newPass=edNewPass.getText().toString();
            String conPass=edConPass.getText().toString();
            if (!newPass.equals(conPass)){
                Toast.makeText(getActivity(), "পাসওয়ার্ড ম্যাচ করে নি", Toast.LENGTH_SHORT).show();
                edNewPass.setError("ম্যাচ করে নি");
                edConPass.setError("ম্যাচ করে নি");
            }else if (sharedPreferences.getString("email","").equals(email)){
                updateProfile("pass",sharedPreferences.getString("number",""),conPass);
                dialog.dismiss();
            }else {
                Toast.makeText(getActivity(), "ইমেইল ম্যাচ করে নি", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openGallery() {
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhotoIntent, REQUEST_GALLERY);
    }

    // Open Camera
    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no app can take a picture, and in that case nothing
        // happens and no message is shown.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the file was successfully created
            if (photoFile != null) {
                // getUriForFile throws IllegalArgumentException unless a FileProvider with this
                // package-name-plus-".provider" authority covers the file's directory.
                photoURI = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_CAMERA);
            }
        }
    }

    // Create image file
    private File createImageFile() throws IOException {
        // createTempFile inserts random characters between the JPEG_yyyyMMdd_HHmmss_ prefix and
        // ".jpg", so two shots taken in the same second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    // Check storage and camera permissions
    private void checkPermissions() {
        // If any permission is missing, both are requested together under code 100 and the loop
        // stops. When all are granted, nothing is asked.
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), permissions, 100);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or gallery pick fails this test and leaves both the shown photo and
        // the stored value as they were.
        if (resultCode == Activity.RESULT_OK) {
            try {
                Bitmap bitmap = null;
                if (requestCode == REQUEST_CAMERA) {
                    // Handle image from camera
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photoURI);
                } else if (requestCode == REQUEST_GALLERY && data != null) {
                    // Handle image from gallery
                    Uri selectedImageUri = data.getData();
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImageUri);
                }

                // The bitmap stays null for an unknown request code or a gallery result that
                // carries no data, and then nothing is saved.
                if (bitmap != null) {
                    // Convert Bitmap to Base64
                    base64 = convertBitmapToBase64(bitmap);
                    imageView.setImageBitmap(bitmap);
                    // Saved synchronously so the next onCreateView decodes this image in place of
                    // the default drawable.
                    editor.putString("profile",base64);
                    editor.commit();

                }
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Convert Bitmap to Base64
    private String convertBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Base64 text runs about 4/3 of the JPEG byte count, so 300,000 bytes become roughly
        // 400,000 characters held in one preference string. The DEFAULT flag adds line breaks,
        // which the DEFAULT decode in onCreateView accepts.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }
    private void updateProfile(String type,String mobNum,String value) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        // One endpoint serves every field, and the type parameter tells the server which field to
        // change.
        String url = getString(R.string.MAIN_URL) + "TAkaPay/accountlist/updatePin.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    Log.d("Response", response);
                    editor.putString(type,value);
                    editor.commit();
                },
                error -> {
                    progressDialog.dismiss();
                    Log.e("Error", error.toString());
                    // Guarded because the fragment may already be detached when a slow request
                    // fails, and a null context would make the toast fail.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // With type "pin" and value "12345", the body holds type=pin, mobNum=the stored
                // number and pin=12345. The third key always repeats the type name.
                Map<String, String> params = new HashMap<>();
                params.put("type",type);
                params.put("mobNum", mobNum);
                params.put(type, value);
                return params;
            }
        };

        // The shared queue is used instead of a new queue for each call.
        RequestQueue requestQueue = VolleySingleton.getRequestQueue(getActivity());
        requestQueue.add(stringRequest);
    }
}
