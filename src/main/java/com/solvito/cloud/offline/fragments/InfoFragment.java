/*
 * Fills an about screen with the app's version name, the device's Android ID, model and Android
 * release, and the application's splash logo. Everything is set once the activity exists, with
 * each view found in the inflated layout. Whether the powered-by block is shown, and which about
 * text appears, is decided by the SurveyApplication instance.
 */
package com.solvito.cloud.offline.fragments;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.SurveyApplication;

/**
 * Used to handle info fragment.
 *
 */
public class InfoFragment extends Fragment {

    TextView version;
    TextView androidVersion;
    TextView uuid;
    TextView deviceName;
    Context context;
    ImageView logo;
    TextView aboutText;
    RelativeLayout poweredByLayout;

    public InfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context is used for the package lookup further down.
        context = getActivity().getApplicationContext();

        version = (TextView) getView().findViewById(R.id.version);
        aboutText = (TextView) getView().findViewById(R.id.txt_about);
        uuid = (TextView) getView().findViewById(R.id.uuid);
        deviceName = (TextView) getView().findViewById(R.id.deviceName);
        androidVersion = (TextView) getView().findViewById(R.id.androidVersion);
        logo = (ImageView) getView().findViewById(R.id.imgLogo);
        // Casts the hosting application to SurveyApplication, which also supplies the about text
        // and the app-type check below.
        logo.setImageDrawable(((SurveyApplication) getActivity().getApplication()).getSplashLogo());

        // Shows the Settings.Secure ANDROID_ID value for this device.
        uuid.setText(Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID));

        poweredByLayout = (RelativeLayout) getView().findViewById(R.id.layout_poweredBy);

        // When isSolviToSurveyApp() is false, the powered-by block is hidden but keeps its
        // space, and the application's own about text is shown.
        if (!((SurveyApplication) getActivity().getApplication()).isSolviToSurveyApp()) {
            poweredByLayout.setVisibility(View.INVISIBLE);
            aboutText.setText(((SurveyApplication) getActivity().getApplication()).getAboutText());

        }
        // Reads the versionName of this app's own package; if the lookup throws, the version view
        // is left unchanged.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            String appVersion = info.versionName;
            version.setText(appVersion);
        } catch (Exception ignored) {

        }

        // Build.MODEL and Build.VERSION.RELEASE give the device model and the Android release
        // string.
        String model = Build.MODEL;
        deviceName.setText(model);

        String aVersion = Build.VERSION.RELEASE;
        androidVersion.setText(aVersion);

    }
}
