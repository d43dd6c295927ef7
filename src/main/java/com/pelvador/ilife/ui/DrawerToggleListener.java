package com.pelvador.ilife.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

class DrawerToggleListener extends MainActivity.DrawerToggle {
    final MainActivity mainActivity;

    DrawerToggleListener(MainActivity mainActivity, Activity activity, DrawerLayout drawerLayout, int closedDrawerResId,
                         int openDrawerResId, int DrawerIcon) {
        mainActivity.super(activity, drawerLayout, closedDrawerResId, openDrawerResId, DrawerIcon);
        this.mainActivity = mainActivity;
    }

    @SuppressLint("NewApi")
    @Override
    public void onDrawerOpened(final View view) {
        super.onDrawerOpened(view);
        mainActivity.listFunctions();
        mainActivity.getActionBar().setTitle("");
        mainActivity.invalidateOptionsMenu();
    }

    @SuppressLint("NewApi")
    @Override
    public void onDrawerClosed(final View view) {
        super.onDrawerClosed(view);
        mainActivity.getActionBar().setTitle("");
		/*
		 * Do PreSelected Function Item when drawer is closed.
		 */
        if (mainActivity.prePosition != -1) {
            mainActivity.selectFunction(mainActivity.prePosition);
            mainActivity.prePosition = -1;
        }
        /*
		 * Let the user drag the drawer again.
		 */
        mainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mainActivity.invalidateOptionsMenu(); // creates call to
        // onPrepareOptionsMenu()
    }
}
