/*
 * Builds a styled dialog that shows any mix of a title, a scrolling text, a selectable list and up
 * to two buttons, hiding each section whose argument is null. Each way out of the dialog reports
 * to the DialogResult callback with the caller's requestCode. A list tap passes the item position,
 * the left button passes 0, the right button passes 1, and any other dismissal passes -1. The
 * click handlers set dialogResultPerformed before calling dismiss(), and the dismiss() override
 * reads that flag, so a chosen result is not followed by a -1 report.
 */
package com.fenbevio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenbevio.feratelpanoramatv.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DialogCustom extends Dialog
{
	private TextView textViewTitle;
	private LinearLayout linearLayoutTitle;
	private TextView textViewText;
	private ScrollView scrollViewText;
	private ListView listViewList;
	/**
	 * Copy of the list argument in list form, handed to DialogListAdapter; it stays empty when no
	 * list is given.
	 */
	private List<String> adapterList = new ArrayList<String>();
	private DialogListAdapter dialogListAdapter;
	private Button buttonLeft;
	private Button buttonRight;
	private LinearLayout linearLayoutButtons;
	private int requestCode;
	private DialogResult dialogResult;
	/**
	 * Set by each click handler just before dismiss(); while it is false, dismiss() reports -1.
	 */
	private boolean dialogResultPerformed = false;


	public DialogCustom(final Context context,
						int style,
						final int requestCode,
						final DialogResult dialogResult,
						String[] list,
						String text,
						String title,
						String buttonLeftText,
						String buttonRightText)
	{
		super(context, style);

		setContentView(R.layout.dialog);
		// Stretches the dialog window to the full width, while its height follows the content.
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		linearLayoutTitle = (LinearLayout) findViewById(R.id.linearLayoutTitle);
		textViewText = (TextView) findViewById(R.id.textViewText);
		scrollViewText = (ScrollView) findViewById(R.id.scrollViewText);
		listViewList = (ListView) findViewById(R.id.listViewList);
		buttonLeft = (Button) findViewById(R.id.buttonLeft);
		buttonRight = (Button) findViewById(R.id.buttonRight);
		linearLayoutButtons = (LinearLayout) findViewById(R.id.linearLayoutButtons);

		this.requestCode = requestCode;
		this.dialogResult = dialogResult;

		if (title != null)
		{
			textViewTitle.setText(title);
		}
		else
		{
			linearLayoutTitle.setVisibility(View.GONE);
		}

		if (text != null)
		{
			textViewText.setText(text);
		}
		else
		{
			scrollViewText.setVisibility(View.GONE);
		}

		// A list tap reports the tapped position, so list callers receive 0 to n-1. Tapping the
		// first item therefore gives the same result value as the left button; only the
		// requestCode tells callers apart.
		if (list != null)
		{
			Collections.addAll(adapterList, list);
			dialogListAdapter = new DialogListAdapter(context, adapterList);

			listViewList.setAdapter(dialogListAdapter);
			listViewList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					dialogResult.dialogResult(requestCode, position);
					dialogResultPerformed = true;
					dismiss();
				}
			});
		}
		else
		{
			listViewList.setVisibility(View.GONE);
		}

		// With no button text at all, the whole button row is hidden; otherwise each button
		// without text is hidden on its own.
		if (buttonLeftText != null || buttonRightText != null)
		{
			if (buttonLeftText != null)
			{
				// A lone button is widened to fill the row with 20dp side margins, rounded to
				// pixels; at density 1.5 the margin is (int) (20 × 1.5 + 0.5) = 30 px.
				if (buttonRightText == null)
				{
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					int margin = (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f);
					params.setMargins(margin, 0, margin, 0);
					buttonLeft.setLayoutParams(params);
				}

				buttonLeft.setText(buttonLeftText);
				buttonLeft.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialogResult.dialogResult(requestCode, 0);
						dialogResultPerformed = true;
						dismiss();
					}
				});
			}
			else
			{
				buttonLeft.setVisibility(View.GONE);
			}

			if (buttonRightText != null)
			{
				// Same lone-button layout as for the left button, applied when only the right
				// button has text.
				if (buttonLeftText == null)
				{
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					int margin = (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f);
					params.setMargins(margin, 0, margin, 0);
					buttonRight.setLayoutParams(params);
				}

				buttonRight.setText(buttonRightText);
				buttonRight.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialogResult.dialogResult(requestCode, 1);
						dialogResultPerformed = true;
						dismiss();
					}
				});
			}
			else
			{
				buttonRight.setVisibility(View.GONE);
			}
		}
		else
		{
			linearLayoutButtons.setVisibility(View.GONE);
		}
	}

	@Override
	public void dismiss()
	{
		super.dismiss();

		// Runs after the window is closed, and reports -1 only when no button or list item has
		// already delivered a result.
		if (!dialogResultPerformed)
		{
			dialogResult.dialogResult(requestCode, -1); // -1 means user has dismissed dialog without dialog buttons' interaction
		}
	}
}
