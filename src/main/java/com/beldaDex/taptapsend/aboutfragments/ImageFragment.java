/*
 * Shows one remote image full screen and sends the user to the about activity when back is
 * pressed. The image address comes from the static IMAGE_URL, which the caller sets before this
 * fragment builds its view. Picasso then loads that address into the single ImageView.
 */
package com.beldaDex.taptapsend.aboutfragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.thirdlayout.AboutActivity;
import com.squareup.picasso.Picasso;

public class ImageFragment extends Fragment {

    /**
     * Shared by every instance and holds whatever address was assigned last, so each new fragment
     * shows the most recent assignment.
     */
    static String IMAGE_URL = "";

    ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback is registered with this fragment as lifecycle owner, so it is active only
        // while the fragment is started. While active, it replaces the default back-stack pop with
        // a fresh launch of the about activity.
        getActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_image, container, false);

        imageView = view.findViewById(R.id.imageView);


        Picasso.get().load(IMAGE_URL).into(imageView);



        return view;
    }
}
