/*
 * Shows the privacy policy in a WebView, choosing a Swedish or a default page from the app's
 * current language. Any failure while setting up the view is logged rather than thrown, which
 * leaves the screen blank.
 */
package com.welnera.mdm.ui;

import resources.R;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        try {
            WebView webView = findViewById(R.id.privacy_policy_web_view);
            webView.getSettings().setJavaScriptEnabled(true);
            // getISO3Language returns a three-letter code, for example "swe" for a Swedish locale
            // such as sv_SE. Every other language gets the default page.
            String lang = getApplicationContext().getResources().getConfiguration().locale.getISO3Language();
            if ("swe".equalsIgnoreCase(lang)) {
                webView.loadUrl("https://vendor.example/sv/mdm-privacy-policy/");
            } else {
                webView.loadUrl("https://vendor.example/mdm-privacy-policy/");
            }
        } catch (Exception err) {
            Log.e("PrivacyPolicyActivity", err.getMessage() != null ? err.getMessage() : err.getClass().getSimpleName());
        }
    }
}
