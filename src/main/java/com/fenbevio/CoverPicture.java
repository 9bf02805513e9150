/*
 * Splash screen that waits 1.5 seconds on a background thread, then takes one of three paths
 * chosen by boolean resources: show a secondary image for another 1.5 seconds, play the bundled
 * raw video, or go on at once. Each path starts Tabs through startActivity() unless the back key
 * was pressed, and then finishes. View changes are posted to the main looper through handler,
 * because the waiting runs off the UI thread.
 */
package com.fenbevio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.fenbevio.feratelpanoramatv.R;
import com.fenbevio.tabs.Tabs;

import java.util.Locale;

public class CoverPicture extends Activity {

	private ImageView imageViewPrimary, imageViewSecondary;

	private VideoView videoView;

	private Handler handler;

	/**
	 * Volatile because onBackPressed writes it on the UI thread while the worker thread and the
	 * video completion listener read it.
	 */
	private volatile boolean backPressed;

	private final Runnable showImageView = new Runnable() {

		public void run() {

			imageViewPrimary.setVisibility(View.GONE);
			imageViewSecondary.setVisibility(View.VISIBLE);

		}

	};

	private final Runnable showVideoView = new Runnable() {

		public void run() {

			// Plays the raw resource through an android.resource URI built from the package name
			// and the resource id; completion later starts Tabs and finishes.
			videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.video));
			videoView.start();

			imageViewPrimary.setVisibility(View.GONE);
			videoView.setVisibility(View.VISIBLE);

			videoView.setOnCompletionListener(new OnCompletionListener() {

				public void onCompletion(MediaPlayer mediaPlayer) {

					if (!backPressed) {
						startActivity();
					}

					finish();
				}

			});

		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.cover_picture);

		backPressed = false;

		Thread thread = new Thread() {

			@Override
			public void run() {

				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// secondary_image is checked before video, so when both flags are true only the
				// image is shown.
				if (getResources().getBoolean(R.bool.secondary_image)) {

					imageViewPrimary = (ImageView) findViewById(R.id.imageViewPrimary);
					imageViewSecondary = (ImageView) findViewById(R.id.imageViewSecondary);

					handler = new Handler(Looper.getMainLooper());
					handler.post(showImageView);

					// Zweites Bild für 1,5 Sekunden anzeigen
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (!backPressed) {
						startActivity();
					}

					finish();

				} else if (getResources().getBoolean(R.bool.video)) {

					imageViewPrimary = (ImageView) findViewById(R.id.imageViewPrimary);
					videoView = (VideoView) findViewById(R.id.videoView);

					handler = new Handler(Looper.getMainLooper());
					handler.post(showVideoView);

				} else {

					if (!backPressed) {
						startActivity();
					}

					finish();

				}

			}

		};

		thread.start();

	}

	private void startActivity() {

		Intent intent = new Intent(getApplicationContext(), Tabs.class);

		// Passes the stored color, white when none was saved, and a URL made of the url resource,
		// the language code such as "de", and "?os=android".
		int color = getSharedPreferences("color", MODE_PRIVATE).getInt("color", Color.WHITE);
		intent.putExtra("color", color);

		intent.putExtra("url", getResources().getString(R.string.url) + Locale.getDefault().getLanguage() + "?os=android");
		intent.putExtra("disableResponsiveness", true);

		startActivity(intent);

	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

		backPressed = true;

	}

}
