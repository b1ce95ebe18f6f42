/*
 * Sets up the user's folders, then shows one of three tab fragments in main_container, passing
 * each the user name read from the launch intent. Every tab change, and every return to the
 * activity, builds a new fragment, so each display starts from a new fragment.
 */
package com.solvito.cloud.offline.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.fragments.ArchiveListFragment;
import com.solvito.cloud.offline.fragments.HomeFragment;
import com.solvito.cloud.offline.fragments.InfoFragment;
import com.solvito.cloud.offline.repos.FileRepo;

/**
 * The logged-in user's main screen: Home, Archive and Info tabs, and the notifications menu.
 */
public class MainActivity extends AppCompatActivity
{
    private String userName;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        userName = getIntent().getStringExtra("UserName");

        // Project paths are built on the user's path, so the folders are prepared first.
        FileRepo fileRepo = new FileRepo(this);
        fileRepo.initAppDirectory();
        fileRepo.setUserPath(userName);
        fileRepo.initUserRootDirectory();

        tabLayout = (TabLayout) findViewById(R.id.main_tabs);
        tabLayout.addTab(tabLayout.newTab().setText("Home"));
        tabLayout.addTab(tabLayout.newTab().setText("Archive"));
        tabLayout.addTab(tabLayout.newTab().setText("Info"));
        // Only a change of selection reloads; reselecting the shown tab does nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
            }
        });
        // Tab 0 is already selected when the listener is added, so no callback fires for it and
        // the first fragment is shown here.
        showTab(0);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // A project may have been archived on the project screen, so the shown tab is reloaded.
        showTab(tabLayout.getSelectedTabPosition());
    }

    /**
     * Position 1 is Archive and 2 is Info; any other value, including -1 from an empty selection,
     * shows Home.
     */
    private void showTab(int position)
    {
        Fragment fragment;
        if (position == 1)
            fragment = new ArchiveListFragment();
        else if (position == 2)
            fragment = new InfoFragment();
        else
            fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString("UserName", userName);
        fragment.setArguments(args);
        // commitAllowingStateLoss lets onRestart replace the fragment even if the activity's state
        // has already been saved; such a replacement is then not kept in that saved state.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Opens the notifications screen for the same user; other items fall through to the
        // default handling.
        if (item.getItemId() == R.id.action_notifications)
        {
            Intent intent = new Intent(this, NotificationActivity.class);
            intent.putExtra("UserName", userName);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
