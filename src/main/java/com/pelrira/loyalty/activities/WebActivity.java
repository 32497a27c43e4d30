/*
 * Shows one of three pages of a regional pet portal site in a WebView, chosen by the
 * "WHAT_TO_DISPLAY" extra and the device locale. The locale's country picks the regional site,
 * with "be" as the fallback, and the language stays in the path only for the site that uses one. A
 * custom WebViewClient loads every navigation inside this view and shows a progress bar while
 * loading. It also shows back and forward arrows based on the page history and raises a dialog on
 * certificate errors. getUserCountry is a separate static helper that reads a country code from
 * the telephony service.
 */
package com.pelrira.loyalty.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.miscellaneous.LocalisationUtils;

import java.util.Locale;

public class WebActivity extends AppCompatActivity
{

    //widgets
    private WebView myWebView;
    private ProgressBar myProgressBar;
    private ImageView nextButton;
    private ImageView previousButton;
    private ImageView closeButton;

    //controls
    private boolean loadingFinished = false;
    /**
     * Marks that the next onPageFinished belongs to a page left by a redirect, so it must not hide
     * the bar or change the arrows.
     */
    private boolean redirect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // get control parameters
        int whatToDisplay = getIntent().getIntExtra("WHAT_TO_DISPLAY", 0);

        // get widgets
        myWebView = findViewById(R.id.myWebView);
        myProgressBar = findViewById(R.id.myProgressBar);

        previousButton = findViewById(R.id.prevButton);
        previousButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                myWebView.goBack();
            }
        });
        previousButton.setVisibility(View.INVISIBLE);

        nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                myWebView.goForward();
            }
        });
        nextButton.setVisibility(View.INVISIBLE);

        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // which language ?

        String languageTag = LocalisationUtils.toBcp47Language(getResources().getConfiguration().locale);
        // Expects a tag such as "fr-BE": the first two characters give the language, and
        // everything after the separator gives the country, lowercased. So "fr-BE" gives "fr" and
        // "be", while a bare "fr" gives an empty country.
        String language = languageTag.substring(0, 2);
        String country = languageTag.length() > 3 ? languageTag.substring(3).toLowerCase() : "";

        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
            {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
                String message = "SSL Certificate error.";
                // Known error types get a specific message; any other type keeps the generic text.
                switch (error.getPrimaryError())
                {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                message += " The page can't be shown.";

                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The request is cancelled only when the user taps cancel.
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                // A navigation requested before the current page finished marks a redirect. For
                // example, page A starts and redirects to B: A's finish is skipped, and B's finish
                // hides the bar and refreshes the arrows.
                if(!loadingFinished)
                {
                    redirect = true;
                }
                loadingFinished = false;
                // Loads the target in this WebView and returns true, so links open here rather
                // than in another app.
                myWebView.loadUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                loadingFinished = false;
                myProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                if(!redirect)
                {
                    loadingFinished = true;
                    myProgressBar.setVisibility(View.INVISIBLE);

                    // Each arrow is shown only when the history allows moving in that direction.
                    if(myWebView.canGoBack())
                    {
                        previousButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        previousButton.setVisibility(View.INVISIBLE);
                    }

                    if(myWebView.canGoForward())
                    {
                        nextButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        nextButton.setVisibility(View.INVISIBLE);
                    }
                }
                else
                {
                    redirect = false;
                }
            }
        });

        // countries lists the regional sites, and countriesNoLang lists those whose paths carry no
        // language, which leaves "be" as the only site with a language segment.
        String countries[] = { "be", "nl", "se", "fr", "de", "es", "it"};
        String countriesNoLang[] = { "se", "nl", "fr", "es", "de", "it"};
        boolean found = false;
        for(int i = 0; i < countries.length && !found; i++)
        {
            if(countries[i].equals(country))
            {
                found = true;
            }
        }
        // An unknown or empty country falls back to "be", and only French is kept as the language.
        // For example, "en-US" gives country "be" and language "".
        if(!found)
        {
            country = "be";
            if(!language.equals("fr"))
                language = "";
        }
        found = false;
        // For example, "nl-NL" keeps country "nl" and clears the language, while "fr-BE" keeps
        // "fr".
        for(int i = 0; i < countriesNoLang.length && !found; i++)
        {
            if(countriesNoLang[i].equals(country))
            {
                found = true;
                language = "";
            }
        }

        String url = "";
        if(whatToDisplay == 0)
        {
            url = String.format("https://www.petportal-%s.example/%s", country, language);
            // Only the "be" home page gets the extra path segment.
            if(country.equals("be"))
                url += "/featured-app";
        }
        else if(whatToDisplay == 1)
        {
            url = String.format("https://www.petportal-%s.example/faq", country);
        }
        else if(whatToDisplay == 2)
        {
            url = String.format("https://www.petportal-%s.example/my-happy-friends", country);
        }
		
        myWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the screen instead of stepping back through the web history; the on-screen
        // arrow does that.
        finish();
    }

    public static String getUserCountry(Context context)
    {
        try
        {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2)
            { // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
            {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2)
                { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Exception e)
        {
        }
        return null;
    }

    private Context getContext()
    {
        return this;
    }
}
