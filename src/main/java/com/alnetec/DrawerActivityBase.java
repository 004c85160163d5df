/*
 * Places each screen's layout inside a navigation drawer and handles moves between screens.
 * onCreate installs the drawer template and loads the account, so it must run before a subclass
 * calls setContentView. setContentView then inflates the screen into the template's content frame,
 * wires the menu and home views and fills the drawer header. Drawer selections are stored and run
 * later through a Handler. goHome, goTo and the Exit item end this activity, and preFinish stops
 * further selections from being posted. isHome decides whether Back goes to the main screen or
 * leaves the app.
 */
package com.alnetec;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alnetec.common.Account;
import com.alnetec.common.AccountKeeper;
import com.alnetec.common.Common;
import com.alnetec.linphone.LinphoneManager;
import com.alnetec.linphone.LinphonePreferences;
import com.alnetec.linphone.LinphoneService;

import org.linphone.core.LinphoneCore;

public class DrawerActivityBase extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    protected DrawerLayout drawer;
    protected DrawerLayout drawer_template;
    /**
     * Shared account holder; onCreate loads the account before setContentView reads it.
     */
    protected AccountKeeper accountKeeper = AccountKeeper.getInstance();
    Handler handler;
    TextView tvDrawerName, tvDrawerNumber;
    protected NavigationView navigationView;

    /**
     * When set, goHome starts the main screen with ACTION_REMOVE_REGISTERS.
     */
    protected boolean reRegistrationNeeded = false;

    protected TextView tvMenu;
    protected TextView tvHome;

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Depends on onCreate having set drawer_template and navigationView; calling this earlier
        // throws a NullPointerException.
        FrameLayout container = (FrameLayout) drawer_template.findViewById(R.id.llContent);
        getLayoutInflater().inflate(layoutResID, container);
        // tvMenu and tvHome are looked up across the whole window after the screen is inflated, so
        // they may come from either the template or the screen layout, but they must exist in one
        // of them.
        tvMenu = (TextView) findViewById(R.id.tvMenu);
        tvMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });
        tvHome = (TextView) findViewById(R.id.tvHome);
        tvHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });

        View headerView = navigationView.getHeaderView(0);
        tvDrawerName = (TextView) headerView.findViewById(R.id.tvDrawerName);
        tvDrawerNumber = (TextView) headerView.findViewById(R.id.tvDrawerNumber);

        Account account=accountKeeper.getAccount();

        String displayName=account.getDisplayName();
        tvDrawerName.setText(displayName);
        // The header's second line shows the account's domain.
        tvDrawerNumber.setText(account.getDomain());
    }

    private void setSelectedItem() {
        Class screenClass = this.getClass();
        int itemId = -1;
        // Uses an exact class comparison, so a subclass of one of these screens gets no checked
        // item. A screen that matches nothing leaves the drawer selection unchanged.
        if (ActivityMain.class == screenClass) {
            itemId = R.id.itHome;
        } else {
            if (ActivitySettings.class == screenClass) {
                itemId = R.id.itSettings;
            } else if (ActivityContacts.class == screenClass) {
                itemId = R.id.itContacts;
            } else if (ActivitySIPSetup.class == screenClass) {
                itemId = R.id.itSIPSetup;
            } else if (ActivityAbout.class == screenClass) {
                itemId = R.id.itAbout;
            }
        }
        if (itemId != -1) navigationView.setCheckedItem(itemId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent and installed through super.setContentView, because this class's
        // own setContentView puts screen content inside this template.
        drawer_template = (DrawerLayout) getLayoutInflater().inflate(R.layout.drawer_template_layout, null);
        super.setContentView(drawer_template);
        handler = new Handler();
        drawer_template.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Hides the soft keyboard on every drawer state change, including the start of a
                // drag.
                hideTheKeyboard();
            }

            private void hideTheKeyboard() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View currentFocusedView = getCurrentFocus();

                if (currentFocusedView == null) {
                    Log.d("FieldTap", "Current focus is null: no need to hide the keyboard");
                    return;
                }
                if (inputManager == null) {
                    Log.d("FieldTap", "Can't get Input Method Manager instance: the keyboard won't be hidden");
                    return;
                }
                inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
            }
        });


        // Must come before setContentView, which reads the account from accountKeeper.
        accountKeeper.getOrLoadAccount(this);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        setSelectedItem();
    }

    /**
     * In this class isHome is false, so Back always leads to the main screen. A subclass returning
     * true leaves the app instead.
     */
    protected void goBack() {
        if (!isHome()) {
            goHome();
        } else {
            onBackInActivityMain();
        }
    }

    protected void goHome() {
        // On the main screen there is nothing to do, so the activity is not restarted.
        if (isHome()) return;
        preFinish();
        Intent goToMain = new Intent(this, ActivityMain.class);
        if (reRegistrationNeeded) {
            goToMain.setAction(ActivityMain.ACTION_REMOVE_REGISTERS);
        }
        startActivity(goToMain);
        finish();
    }

    protected boolean isHome() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a later Back navigates.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            goBack();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    Runnable runnableActionOnNavigationItemSelected = new Runnable() {
        @Override
        public void run() {
            Class targetActivity = null;
            // Runs on a later pass of the main loop, after the tap handling has returned. Home
            // returns before the drawer is closed. Exit ends calls, stops the service and
            // finishes, then reaches the drawer close because targetActivity stays null.
            switch (lastSelectedItemId) {
                case R.id.itHome:
                    goHome();
                    return;
                case R.id.itSettings:
                    targetActivity = ActivitySettings.class;
                    break;
                case R.id.itContacts:
                    targetActivity = ActivityContacts.class;
                    break;
                case R.id.itSIPSetup:
                    targetActivity = ActivitySIPSetup.class;
                    break;
                case R.id.itAbout:
                    targetActivity = ActivityAbout.class;
                    break;
                case R.id.itExit:
                    preFinish();
                    exitAndFinishAll();
                    finish();
            }
            // Choosing the screen already shown does not restart it; the drawer just closes.
            if ((targetActivity != null) && (targetActivity != DrawerActivityBase.this.getClass())) {
                goTo(targetActivity);
            }
            drawer.closeDrawer(GravityCompat.START);
        }
    };

    int lastSelectedItemId = -1;

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        lastSelectedItemId = item.getItemId();
        // Once preFinish has cleared the field, taps made while the activity is finishing start no
        // new navigation. Returning false means the tapped item is not shown as selected, so the
        // checked item stays the one setSelectedItem chose.
        if (runnableActionOnNavigationItemSelected != null)
            handler.post(runnableActionOnNavigationItemSelected);

        return false;
    }

    protected boolean isOnPauseBeforeMovingToAnotherScreen = false;

    public void goTo(Class targetActivity, String action) {
        // Set before finish so that code running in onPause during this move can see the activity
        // is switching screens.
        isOnPauseBeforeMovingToAnotherScreen = true;
        preFinish();
        Intent goTo = new Intent(this, targetActivity);
        // The action extra is added only when action is non-null.
        if (action != null) {
            goTo.putExtra(Common.Constants.INTENT_EXTRA_ACTION, action);
        }
        startActivity(goTo);
        finish();
    }

    public void goTo(Class targetActivity) {
        goTo(targetActivity, null);
    }

    private void exitAndFinishAll() {
        // lc may be null; in that case only the service is stopped.
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        // Kill call
        if (lc != null) {
            lc.terminateAllCalls();
        }

        // Stop service
        stopService(new Intent(this, LinphoneService.class));
    }

    private void onBackInActivityMain() {
        // Both branches finish. The service is stopped only when background mode is off, so with
        // background mode on it keeps running after the main screen closes.
        if (!LinphonePreferences.instance().isBackgroundModeEnabled()) {
            stopService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
            finish();
        } else {
            finish();
        }
    }

    /**
     * Clears the navigation runnable so onNavigationItemSelected posts nothing more; a runnable
     * already in the Handler's queue still runs.
     */
    protected void preFinish() {
        runnableActionOnNavigationItemSelected = null;
    }
}
