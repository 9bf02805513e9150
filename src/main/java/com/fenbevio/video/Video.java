/*
 * Plays the url extra in a VideoView with a MediaController. There are three exits and all of them
 * finish: a missing extra and a playback error go through failed, which shows a toast first, and
 * completion finishes directly.
 */
package com.fenbevio.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.fenbevio.BaseActivity;
import com.fenbevio.feratelpanoramatv.R;

/**
 * Plays the video at the "url" extra and closes at its end; one that can't be played says
 * loading_video_failed and closes.
 */
public class Video extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);

		String url = getIntent().getStringExtra("url");
		if (url == null)
		{
			failed();
			// The return is needed because finish only takes effect after onCreate ends, and
			// without it the VideoView would be set up with a null url.
			return;
		}

		VideoView videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mediaPlayer)
			{
				finish();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
			{
				failed();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		videoView.setVideoURI(Uri.parse(url));
		videoView.start();
	}

	private void failed()
	{
		Toast.makeText(this, R.string.loading_video_failed, Toast.LENGTH_LONG).show();
		finish();
	}
}
