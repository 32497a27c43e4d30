/*
 * Shows either the terms or the privacy policy in a WebView, picked by the boolean "displayCGU"
 * extra, with the device locale's language tag appended to the URL. A local WebViewClient hides
 * the progress bar once a page finishes and cancels any load that hits an SSL error.
 */
package com.pelrira.loyalty.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrira.loyalty.R;

import java.util.Locale;

public class AgreementActivity extends AppCompatActivity implements View.OnClickListener {

    private WebView myWebView = null;
    private ImageView closeButton = null;
    private ProgressBar myProgressBar = null;
    private boolean displayCGU = true;  // if false then displays Privacy Policy instead

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // getExtras returns null when the intent carries no extras, so callers must pass at least
        // one; a missing displayCGU key reads as false and selects the policy page.
        displayCGU = extras.getBoolean("displayCGU");
        setContentView(R.layout.activity_agreement);

        // Close button
        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        myWebView = findViewById(R.id.myWebView);
        // Passing true also drops cached disk files, so each visit fetches the current text.
        myWebView.clearCache(true);
        myProgressBar =  findViewById(R.id.progressBar2);

        // Language tag appended to the page URL
        String language = toBcp47Language(getResources().getConfiguration().locale);

        // Declared inside onCreate; it reaches myProgressBar through the enclosing activity.
        class PolicyWebViewClient extends WebViewClient {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Never load a page whose certificate is invalid
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                myProgressBar.setVisibility(View.INVISIBLE);
            }
        }

        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebViewClient(new PolicyWebViewClient());
        if (displayCGU)
            myWebView.loadUrl("https://loyalty.acme.example/terms/"+language);
        else
            myWebView.loadUrl("https://loyalty.acme.example/policy/"+language);
    }

    /**
     * Uses hyphens, e.g. a French locale with country Canada gives "fr-CA", forming the last URL
     * segment.
     */
    public static String toBcp47Language(Locale locale) {
        return locale.toLanguageTag();
    }

    public Context getContext() {
        return this;
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
