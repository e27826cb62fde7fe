package com.tellalio.starplayer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the link of a push event (extra PUSH_URL) in a WebView; links followed from it stay here.
 */
public class ActivityPushEvent extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_push_event);

		WebView webView = findViewById(R.id.push_event_web);
		// Without a WebViewClient, a followed link would leave this view for another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("PUSH_URL"));
	}
}
