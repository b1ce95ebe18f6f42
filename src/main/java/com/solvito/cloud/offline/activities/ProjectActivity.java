/*
 * Shows one project's three tabs in a ViewPager and tells them through FragmentLifecycle when they
 * lose or gain the visible page. The three fragments are created once with the activity and all
 * receive the same user and project arguments; archiving marks the project and closes the screen.
 */
package com.solvito.cloud.offline.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.solvito.cloud.offline.FragmentLifecycle;
import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.fragments.LaunchFragment;
import com.solvito.cloud.offline.fragments.ReportFragment;
import com.solvito.cloud.offline.fragments.ReviewFragment;
import com.solvito.cloud.offline.repos.DBRepo;

/**
 * One project's screen: Launch, Review and Report tabs, and the archive action.
 */
public class ProjectActivity extends AppCompatActivity
{
    /**
     * Titles by tab index; they must stay in the same order as tabs.
     */
    private static final String[] TITLES = {"Launch", "Review", "Report"};
    /**
     * The adapter hands out these same instances, so every tab must implement FragmentLifecycle or
     * a page change throws ClassCastException.
     */
    private final Fragment[] tabs = {new LaunchFragment(), new ReviewFragment(), new ReportFragment()};
    private String userName, projectGuid;
    private int currentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project);

        Bundle bundle = getIntent().getExtras();
        userName = bundle.getString("Username");
        projectGuid = bundle.getString("ProjectGuid");
        setTitle(bundle.getString("ProjectName"));

        // The user must exist in the database; its ID goes to every tab as UserId.
        int userId = DBRepo.getInstance(this).getUser(userName).ID;
        for (Fragment tab : tabs)
        {
            Bundle args = new Bundle();
            args.putString("Username", userName);
            args.putInt("UserId", userId);
            args.putString("ProjectGuid", projectGuid);
            tab.setArguments(args);
        }

        ViewPager pager = (ViewPager) findViewById(R.id.project_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager())
        {
            @Override
            public Fragment getItem(int position)
            {
                return tabs[position];
            }

            @Override
            public int getCount()
            {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position)
            {
                return TITLES[position];
            }
        });
        // currentPosition starts at 0 and is updated only after the calls, so the page being left
        // is paused before the new one resumes: moving from page 0 to 2 pauses Launch and resumes
        // Report. The first page gets no onResumeFragment at startup, as no page change has
        // occurred.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                ((FragmentLifecycle) tabs[currentPosition]).onPauseFragment();
                ((FragmentLifecycle) tabs[position]).onResumeFragment();
                currentPosition = position;
            }
        });
        ((TabLayout) findViewById(R.id.project_tabs)).setupWithViewPager(pager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_project_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_archive)
        {
            // IsArchived is written as the text "1"; finishing returns to MainActivity, whose
            // onRestart reloads its shown tab.
            DBRepo.getInstance(this).updateStringField("IsArchived", String.valueOf(1), projectGuid, userName);
            Toast.makeText(this, "project archived", Toast.LENGTH_SHORT).show();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
