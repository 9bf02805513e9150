/*
 * Styles the title bar from VisualConfigurationManager and the title extra, or hides it when
 * hideTitleBar is true, then loads the url extra in a WebView with JavaScript enabled. The
 * title-bar button broadcasts the package name plus ".FINISH_ACTION" instead of finishing this
 * screen. Back steps through the WebView's history before it leaves.
 */
package com.fenbevio.web;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fenbevio.BaseActivity;
import com.fenbevio.feratelpanoramatv.R;
import com.fenbevio.manager.VisualConfigurationManager;

/**
 * Shows the page at the "url" extra (types "web" and "webApp"), titled with the "title" extra.
 */
public class Web extends BaseActivity
{
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		// getExtras is used without a null check, so the starting Intent must carry extras.
		Bundle extras = getIntent().getExtras();

		if (!extras.getBoolean("hideTitleBar", false))
		{
			VisualConfigurationManager visualConfigurationManager = VisualConfigurationManager.getInstance(this);
			findViewById(R.id.frameLayoutTitleBar).setBackgroundColor(visualConfigurationManager.getNavBarBackgroundColor());
			TextView textViewTitleBar = (TextView) findViewById(R.id.textViewTitleBar);
			textViewTitleBar.setTextColor(visualConfigurationManager.getNavBarTitleColor());
			// The size is given in dp so the title scales with screen density.
			textViewTitleBar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, visualConfigurationManager.getNavBarTitleSize());
			if (visualConfigurationManager.getNavBarTitleBold())
			{
				// Keeps the current typeface and adds bold instead of replacing the font.
				textViewTitleBar.setTypeface(textViewTitleBar.getTypeface(), Typeface.BOLD);
			}
			textViewTitleBar.setText(extras.getString("title"));
		}
		else
		{
			findViewById(R.id.frameLayoutTitleBar).setVisibility(View.GONE);
		}

		findViewById(R.id.imageButtonTitleBar).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent();
				// Goes out as a broadcast to whatever receivers listen for this action; this
				// activity does not call finish here.
				intent.setAction(getPackageName() + ".FINISH_ACTION");
				sendBroadcast(intent);
			}
		});

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this screen.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(extras.getString("url"));
	}

	@Override
	public void onBackPressed()
	{
		// Back walks the page history first; only when there is no earlier page does the activity
		// handle it.
		if (webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			super.onBackPressed();
		}
	}
}
