/*
 * Map screen base with the same finish-on-broadcast logic: a receiver for the package name plus
 * ".FINISH_ACTION" calls finish() while responsive is true and the resource flag
 * title_bar_finish_action_active is set. It is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.fenbevio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.android.maps.MapActivity;
import com.fenbevio.feratelpanoramatv.R;

public class BaseMapActivity extends MapActivity {

	private boolean responsive;

	private BroadcastReceiver broadcastReceiver;

	protected boolean backPressed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		responsive = true;
		// Reset on each create; onBackPressed sets it to true.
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

		backPressed = true;

	}

	/**
	 * MapActivity declares this abstract; returning false reports that no route is drawn on the
	 * map.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	protected void setResponsive(boolean responsive) {
		this.responsive = responsive;
	}

}
