/*
 * Hosts the app's main screens by binding the bottom navigation bar to the navigation host's
 * controller, so tapping an item switches destination. On each creation it also calls
 * NotificationHelper.createNotificationChannel and, where the platform requires it, asks for
 * permission to post notifications.
 */
package com.zalmetec.lumina.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zalmetec.lumina.R;
import com.zalmetec.lumina.utils.NotificationHelper;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 1. Find the Bottom Navigation View
        BottomNavigationView navView = findViewById(R.id.nav_view);

        // 2. Get the NavController from the fragment in the layout
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_activity_main);
        // The cast assumes the layout's fragment with this id is a NavHostFragment.
        NavController navController = navHostFragment.getNavController();

        // 3. Connect the bottom navigation to the NavController
        NavigationUI.setupWithNavController(navView, navController);
        NotificationHelper.createNotificationChannel(this);
        askForNotificationPermission();
    }

    private void askForNotificationPermission() {
        // This is only needed for Android 13 (TIRAMISU) and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }
    }
}
