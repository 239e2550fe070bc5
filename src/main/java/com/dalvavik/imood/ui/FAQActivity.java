/*
 * Shows the FAQ as an HTML asset in a WebView. It chooses the file for the device language when
 * one exists and the English one otherwise, and the up button closes the screen.
 */
package com.dalvavik.imood.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;

import com.dalvavik.imood.R;
import com.dalvavik.imood.data.IMoodDataManager;

import java.io.IOException;
import java.util.Locale;

public class FAQActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.faq_activity);
        // The English default is kept if the asset list can't be read or holds no matching file.
        String faqUrl = "file:///android_asset/faq_en.html";
        try {
            String[] files = getAssets().list("");
            // The language code is lowercased, so language "de" looks for "faq_de.html" among the
            // files at the asset root.
            String faqFile = "faq_" + Locale.getDefault().getLanguage().toLowerCase() + ".html";
            for(String file : files) {
                if(file.equals(faqFile)) {
                    faqUrl = "file:///android_asset/" + file;
                    break;
                }
            }
        } catch (IOException e) {
            Log.w("iMoogJournal", e.getLocalizedMessage(), e);
        }
        WebView web = (WebView) findViewById(R.id.web);
        web.loadUrl(faqUrl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home :
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IMoodDataManager.getInstance(this).startFlurrySession();
    }

    @Override
    protected void onStop() {
        super.onStop();
        IMoodDataManager.getInstance(this).endFlurrySession();
    }
}
