package com.tellalio.starplayer;

import android.app.Activity;
import android.os.Bundle;

/**
 * The help screen opened by the Help buttons: a page of text; back closes it.
 */
public class ActivityHelp extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen's text is all in layout_help; nothing else is set up.
		setContentView(R.layout.layout_help);
	}
}
