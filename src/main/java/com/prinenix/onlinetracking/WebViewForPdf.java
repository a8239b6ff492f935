package com.prinenix.onlinetracking;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Help screen, opened from the Help menu item of every screen. It shows the bundled help page.
 */
public class WebViewForPdf extends AppCompatActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_for_pdf);
        getSupportActionBar().setTitle(getString(R.string.help_screen_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.webView = findViewById(R.id.webView);
        this.webView.loadUrl("file:///android_asset/help.html");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
