/*
 * Dialog for viewing and changing the stored service URL. The view is built around a text field
 * that shows the current URL from the database and starts read-only, because its key listener is
 * removed. The edit button restores that listener, focuses the field and opens the keyboard. Save
 * writes the field's text to the database and reads it back before closing, while cancel closes
 * without writing.
 */
package com.solvito.cloud.offline.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Html;
import android.text.InputType;
import android.text.method.KeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.repos.DBRepo;

public class DFragment extends AppCompatDialogFragment {
    private Context context;
    private EditText edit_txt;
    private DBRepo dbRepo;
    private View rootView;

    public DFragment() {

        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();

        rootView = inflater.inflate(R.layout.dialogfragment, container, false);

        // The title's size and color come from an HTML font tag that is parsed into styled text.
        getDialog().setTitle(Html.fromHtml("<font size='10' color='#9B9B9B'>Configuration Settings</font>"));

        dbRepo = DBRepo.getInstance(context);
        String url = dbRepo.getURL();

        edit_txt = (EditText) rootView.findViewById(R.id.input_urltxt);
        edit_txt.setText(url);

        // Keeps the field's original key listener so the edit button can bring typing back; while
        // the listener is null the field takes no key input.
        final KeyListener keyListener = edit_txt.getKeyListener();
        edit_txt.setKeyListener(null);

        ImageButton edit_btn = (ImageButton) rootView.findViewById(R.id.editButton);
        edit_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                edit_txt.setKeyListener(keyListener);
                edit_txt.requestFocus();
                InputMethodManager inputMethodManager =
                        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(edit_txt, InputMethodManager.SHOW_IMPLICIT);
                // Moves the cursor past the last character so that typing appends to the URL.
                edit_txt.setSelection(edit_txt.getText().length());
                edit_txt.setInputType(InputType.TYPE_CLASS_TEXT);
            }

        });

        Button save_btn = (Button) rootView.findViewById(R.id.button_save);
        save_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String link = edit_txt.getText().toString();
                dbRepo = DBRepo.getInstance(context);
                // Stores the text as entered, then shows the value read back from the database
                // before the dialog closes.
                dbRepo.updateLink(link);

                dbRepo = DBRepo.getInstance(context);
                link = dbRepo.getURL();
                edit_txt.setText(link);
                getDialog().dismiss();
            }

        });

        Button cancel_btn = (Button) rootView.findViewById(R.id.button_cancel);
        cancel_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }

        });

        return rootView;
    }

}
