package com.solvito.cloud.offline;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.solvito.cloud.offline.repos.FileRepo;

/**
 * Application class. Holds the branding shown on the info screen: logo, brand flag and about text
 * (res/values/app.xml).
 */
public class SurveyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets the app-level paths, which the database's first creation (DataCleaner) reads.
        new FileRepo(this);
    }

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
