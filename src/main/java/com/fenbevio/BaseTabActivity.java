/*
 * Tab host base with the finish-on-broadcast logic: its receiver, listening for the package name
 * plus ".FINISH_ACTION", calls finish() only when responsive is true and the resource flag
 * title_bar_finish_action_active is set.
 */
package com.fenbevio;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.fenbevio.feratelpanoramatv.R;

public class BaseTabActivity extends TabActivity {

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

		// Each register here must be matched by the unregisterReceiver in onDestroy, or the
		// receiver outlives the activity.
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

		backPressed = true;

	}

	/**
	 * Passing false makes onReceive skip finish(); passing true restores it.
	 */
	protected void setResponsive(boolean responsive) {
		this.responsive = responsive;
	}

}
