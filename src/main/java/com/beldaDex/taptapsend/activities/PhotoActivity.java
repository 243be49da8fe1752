/*
 * Lets the user pick an image from the gallery, shows it, and stores it as Base64-encoded JPEG
 * text under "base64" in the shared preferences file. Confirm moves on to ConfirmationActivity
 * only once a picture has been picked on this screen.
 */
package com.beldaDex.taptapsend.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.beldaDex.taptapsend.R;

import java.io.ByteArrayOutputStream;

public class PhotoActivity extends AppCompatActivity {

    private static final int PICK_IMAGE_REQUEST = 1;
    ImageView photoView;
    CardView pickButton,confirmButton;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Starts empty and is set only by a successful pick in this instance; it is not read back from
     * the preferences, so a photo saved earlier does not pass the confirm check.
     */
    String base64 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        photoView=findViewById(R.id.photoView);
        pickButton=findViewById(R.id.pickButton);
        confirmButton=findViewById(R.id.confirmButton);

        sharedPreferences = getSharedPreferences(""+R.string.app_name, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        pickButton.setOnClickListener(view -> openImageChooser());

        confirmButton.setOnClickListener(view -> {
            if (base64.isEmpty()) {
                Toast.makeText(this, "ছবি দিন", Toast.LENGTH_SHORT).show();
            } else {
                startActivity(new Intent(this,ConfirmationActivity.class));
            }
        });
    }

    private void openImageChooser() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // The request code lets onActivityResult tell this pick apart from other results.
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and results without a URI are ignored, which leaves the previous photo
        // and base64 value in place.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri imageUri = data.getData();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));
                // decodeStream returns null for data it cannot decode as an image, so nothing is
                // shown or stored then; an exception, such as a URI that cannot be opened, is
                // printed and likewise ignored.
                if (bitmap != null) {
                    photoView.setImageBitmap(bitmap);
                    base64 = convertBitmapToBase64(bitmap);
                    editor.putString("base64", base64);
                    editor.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String convertBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 100 gives the largest JPEG, and Base64.DEFAULT inserts line breaks into the
        // encoded text.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }
}
