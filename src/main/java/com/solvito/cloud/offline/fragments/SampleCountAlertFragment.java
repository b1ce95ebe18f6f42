/*
 * Shows a dialog warning that there are more than 500 samples, with an OK button that closes it.
 * onCreateView inflates the layout, sets the dialog title and wires the button.
 */
package com.solvito.cloud.offline.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.solvito.cloud.offline.R;

public class SampleCountAlertFragment extends DialogFragment {
    View rootView;
    Button ok;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public SampleCountAlertFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sample_count_alert, container, false);
        ok = (Button) rootView.findViewById(R.id.button_ok);

        // Html.fromHtml turns the font markup into styled text for the title, whose wording is
        // fixed in this string.
        getDialog().setTitle(Html.fromHtml("<font size='10' color='#9B9B9B' style='bold'>Samples more than 500</font>"));


        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        return rootView;
    }

}
