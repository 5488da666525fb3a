package com.elvalio.itelmobiledialer.util;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's activity base: an AppCompatActivity with the support action bar, fragments and loaders.
 */
public class BaseActivity extends AppCompatActivity {
}
