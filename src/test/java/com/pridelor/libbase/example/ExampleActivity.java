package com.pridelor.libbase.example;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/** The example's host activity, with the AppCompat theme that the fragment's dialogs need. */
public class ExampleActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
    }
}
