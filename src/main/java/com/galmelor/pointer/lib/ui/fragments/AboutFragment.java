/*
 * Builds an alert dialog titled with the app name whose message formats about_version with the
 * version name from AuthUtils; the OK button has no listener, so pressing it only dismisses the
 * dialog.
 */
package com.galmelor.pointer.lib.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.auth.AuthUtils;

/**
 * About dialog: the app's name and version.
 */
public class AboutFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built in onCreateDialog, so the DialogFragment recreates the dialog itself when the
        // screen is recreated.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.about_version, AuthUtils.getVersionName(getActivity())))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
