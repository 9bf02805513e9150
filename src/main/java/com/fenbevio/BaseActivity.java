/*
 * Closes the activity when a broadcast with the action package name plus ".FINISH_ACTION" arrives,
 * but only while the activity is responsive and the resource flag title_bar_finish_action_active
 * is true. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.fenbevio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.fenbevio.feratelpanoramatv.R;

public class BaseActivity extends Activity {

	/**
	 * When false, set through setResponsive, the finish broadcast is ignored; onCreate sets it
	 * back to true.
	 */
	private boolean responsive;

	private BroadcastReceiver broadcastReceiver;

	protected boolean backPressed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		responsive = true;
		backPressed = false;

		broadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (responsive && getResources().getBoolean(R.bool.title_bar_finish_action_active)) {
					finish();
				}
			}

		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(getPackageName() + ".FINISH_ACTION");

		registerReceiver(broadcastReceiver, intentFilter);

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		unregisterReceiver(broadcastReceiver);

	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

		// Set after the superclass has handled back, so subclasses can tell that the back key
		// ended the screen.
		backPressed = true;

	}

	protected void setResponsive(boolean responsive) {
		this.responsive = responsive;
	}

}
