package com.by.happypig.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the app's BaseActivity screens (MainActivity, BleConnectActivity, PuzzleActivity,
 * ThemeActivity, ThemeSetActivity, TheaterActivity). They use only the AppCompatActivity members
 * they inherit through it.
 */
public class BaseActivity extends AppCompatActivity {
}
