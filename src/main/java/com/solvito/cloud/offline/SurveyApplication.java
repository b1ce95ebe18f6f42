package com.solvito.cloud.offline;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Application class. Holds the branding shown on the info screen: logo, brand flag and about text
 * (res/values/app.xml).
 */
public class SurveyApplication extends Application {

    public Drawable getSplashLogo() {
        return ContextCompat.getDrawable(this, R.drawable.logo);
    }

    public boolean isSolviToSurveyApp() {
        return getResources().getBoolean(R.bool.is_solvito_survey_app);
    }

    public String getAboutText() {
        return getString(R.string.about_text);
    }
}
