package com.galmelor.pointer.lib.auth.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.galmelor.pointer.R;

/**
 * STAND-IN for the sign-in service, which the demo does not have: a plain sign-in screen whose
 * sign-in always refuses. No account and no token is ever made.
 */
public class AuthenticatorActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticator);
        findViewById(R.id.buttonSignIn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ((TextView) findViewById(R.id.textSignInStatus)).setText(R.string.sign_in_refused);
    }
}
