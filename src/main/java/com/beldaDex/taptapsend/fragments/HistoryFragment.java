/*
 * Shows a history screen with four cards, each of which swaps a different list into the
 * frameLayoutdere container, starting with AddmonMFragment when the view is created. Every swap
 * goes through the host activity's fragment manager using replace and no back stack, so pressing
 * back leaves the screen rather than stepping through earlier choices.
 */
package com.beldaDex.taptapsend.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.beldaDex.taptapsend.R;
import com.beldaDex.taptapsend.hisfragment.AddmonBankFragment;
import com.beldaDex.taptapsend.hisfragment.AddmonMFragment;
import com.beldaDex.taptapsend.hisfragment.BankingFragment;
import com.beldaDex.taptapsend.hisfragment.MobbankingFragment;

public class HistoryFragment extends Fragment {
    /**
     * Bound to the same preferences file that ProfileFragment reads and writes.
     */
    SharedPreferences sharedPreferences;
CardView bankWith,mBankingwith,addmoneyM,addmoneyBank;

    public HistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_history, container, false);
        // The preferences file is named after the resource id number, not the string text
        sharedPreferences=getActivity().getSharedPreferences(""+R.string.app_name,Context.MODE_PRIVATE);
        addmoneyBank=view.findViewById(R.id.addmoneyBank);
        addmoneyM=view.findViewById(R.id.addmoneyM);
        mBankingwith=view.findViewById(R.id.mBankingwith);
        bankWith=view.findViewById(R.id.bankWith);
        // Loaded as the default so the frame has content as soon as the screen opens, and loaded
        // again whenever the view is re-created.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutdere, new AddmonMFragment()).commit();
        // Each tap builds a new fragment instance, and replace removes whatever the frame held, so
        // tapping the same card again rebuilds that list instead of stacking copies.
        addmoneyBank.setOnClickListener(view1 -> {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutdere, new AddmonBankFragment()).commit();
        });
        addmoneyM.setOnClickListener(view1 -> {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutdere, new AddmonMFragment()).commit();
        });
        mBankingwith.setOnClickListener(view1 -> {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutdere, new MobbankingFragment()).commit();
        });
        bankWith.setOnClickListener(view1 -> {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutdere, new BankingFragment()).commit();
        });
        return view;
    }
}
