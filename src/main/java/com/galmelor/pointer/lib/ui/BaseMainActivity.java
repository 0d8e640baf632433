package com.galmelor.pointer.lib.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the start screen of every edition; the demo's MainActivity adds everything it shows.
 */
public abstract class BaseMainActivity extends AppCompatActivity {
}
