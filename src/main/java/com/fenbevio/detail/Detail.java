/*
 * Shows one detail record fetched as JSON from the URL in the launching intent, with a title,
 * optional texts, an optional offer block, an optional header image, and rows of action buttons
 * and links. onCreate colors the title bar and starts LoadDataTask, which downloads the record,
 * parses it with parseData and looks up views on a background thread. Its onPostExecute then calls
 * createView or showMessage. createView fills the views and starts LoadHeaderImageTask when the
 * record names a header image. Button and link clicks recover their item from the view id set to
 * the list index. Favorite ids are kept as one comma-separated string in the "favorites"
 * preferences file.
 */
package com.fenbevio.detail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevio.BaseActivity;
import com.fenbevio.feratelpanoramatv.R;
import com.fenbevio.item.ButtonItem;
import com.fenbevio.item.LinkItem;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.video.Video;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parsed record values are kept in fields so the background parse and the UI-thread view building,
 * which run in separate calls, can share them.
 */
public class Detail extends BaseActivity {

	private TextView textViewTitleBar;
	private ImageButton imageButtonTitleBar;
	private Context context;
	private Bundle extras;
	private String url;
	/**
	 * Raw response body, written by LoadDataTask and read only by parseData.
	 */
	private String data;
	private FrameLayout frameLayoutLoading;
	private FrameLayout frameLayoutHeader;
	private ProgressBar progressBarHeader;
	private ImageView imageViewHeader;
	private JSONObject jsonObject;
	private String title;
	private LoadDataTask loadDataTask;
	private LoadHeaderImageTask loadHeaderImageTask;
	private TextView textViewTitle;
	private TextView textViewSubTitle;
	private TextView textViewAddress;
	private TextView textViewDescription;
	private FrameLayout frameLayoutButtons;
	/**
	 * Theme color from the intent. It is used for the title bar, the button strip, the button
	 * ovals and the offer title, and is passed into every TypeManager intent.
	 */
	private int color;
	private LinearLayout linearLayoutButtons;
	/**
	 * Filled by parseData. A button's position here equals the view id addButtons gives its icon,
	 * which is how a click finds its item.
	 */
	private ArrayList<ButtonItem> listButtonItem;
	private LinearLayout linearLayoutLinks;
	private ArrayList<LinkItem> listLinkItem;
	private String headerImage;
	private Bitmap headerBitmap;
	private SharedPreferences sharedPreferences;
	/**
	 * Created once in LoadDataTask and shared by every favorite toggle click.
	 */
	private SharedPreferences.Editor editor;
	private ImageButton imageButtonVideo;
	private View layoutToast;
	private String subTitle;
	private String address;
	private String description;
	private String type;
	private FrameLayout frameLayoutOffer;
	private ImageView imageViewOffer;
	private TextView textViewOffer;
	private TextView textViewOffer2;
	private String offerUrl;
	private String offerText;
	private int offerColor;
	private String offerType;
	private TextView textViewBigText;
	private TextView textViewSmallText;
	private TextView textViewValidUntil;
	private LinearLayout linearLayoutText;
	private String offerBigText;
	private String offerSmallText;
	/**
	 * Stays null when validUntil does not parse, so the valid-until view then shows empty text.
	 */
	private String offerValidUntil;
	private InputStream imageData;
	private String video;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);
		context = this;
		extras = getIntent().getExtras();
		// getExtras returns null for an intent without extras, so this activity must be started
		// with extras, at least "color" and "url". A missing "color" gives 0, which is a fully
		// transparent color.
		color = extras.getInt("color");
		// Runs before the background load because it needs only the title bar view from the layout
		// already set.
		setTitleBarColor();
		imageButtonTitleBar = (ImageButton)findViewById(R.id.imageButtonTitleBar);
		imageButtonTitleBar.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Instead of finishing only this activity, the button broadcasts the
					// package-prefixed FINISH_ACTION action to whatever receivers are registered
					// for it.
					Intent intent = new Intent();
					intent.setAction(getPackageName() + ".FINISH_ACTION");
					sendBroadcast(intent);
				}
			}
		);
		// Network access and parsing run off the UI thread; the views are filled only after the
		// task reports success.
		loadDataTask = new LoadDataTask();
		loadDataTask.execute();
	}
	
	/**
	 * Called from LoadDataTask.doInBackground, only after parseData succeeded, so the views are
	 * looked up before createView needs them.
	 */
	private void findViewsById() {
		textViewTitleBar = (TextView)findViewById(R.id.textViewTitleBar);
		imageViewHeader = (ImageView)findViewById(R.id.imageViewHeader);
		frameLayoutHeader = (FrameLayout)findViewById(R.id.frameLayoutHeader);
		progressBarHeader = (ProgressBar)findViewById(R.id.progressBarHeader);
		frameLayoutLoading = (FrameLayout)findViewById(R.id.frameLayoutLoading);
		textViewTitle = (TextView)findViewById(R.id.textViewTitle);
		textViewSubTitle = (TextView)findViewById(R.id.textViewSubTitle);
		textViewAddress = (TextView)findViewById(R.id.textViewAddress);
		textViewDescription = (TextView)findViewById(R.id.textViewDescription);
		frameLayoutButtons = (FrameLayout)findViewById(R.id.frameLayoutButtons);
		linearLayoutButtons = (LinearLayout)findViewById(R.id.linearLayoutButtons);
		linearLayoutLinks = (LinearLayout)findViewById(R.id.linearLayoutLinks);
		imageButtonVideo = (ImageButton)findViewById(R.id.imageButtonVideo);
		// With a non-null root, inflate attaches the toast layout to frameLayoutRoot and returns
		// that root. layoutToast therefore holds the root view, and showToast searches it for
		// R.id.textView.
		layoutToast = getLayoutInflater().inflate(R.layout.layout_toast, (ViewGroup)findViewById(R.id.frameLayoutRoot));
		frameLayoutOffer = (FrameLayout)findViewById(R.id.frameLayoutOffer);
		imageViewOffer = (ImageView)findViewById(R.id.imageViewOffer);
		textViewOffer = (TextView)findViewById(R.id.textViewOffer);
		textViewOffer2 = (TextView)findViewById(R.id.textViewOffer2);
		textViewBigText = (TextView)findViewById(R.id.textViewBigText);
		textViewSmallText = (TextView)findViewById(R.id.textViewSmallText);
		linearLayoutText = (LinearLayout)findViewById(R.id.linearLayoutText);
		textViewValidUntil = (TextView)findViewById(R.id.textViewValidUntil);
	}
	
	private boolean parseData() {
		try {
			// Only a top-level JSON object counts; a top-level array or scalar makes the method
			// return false. The text is then tokenized a second time to keep the object.
			if (new JSONTokener(this.data).nextValue() instanceof JSONObject) {
				jsonObject = (JSONObject)new JSONTokener(this.data).nextValue();
				// Each optional field is reset to null first, so a missing key and an explicit
				// JSON null both leave it null.
				headerImage = null;
				if (!jsonObject.isNull("headerImage")) {
					headerImage = jsonObject.getString("headerImage");
				}
				video = null;
				if (!jsonObject.isNull("video")) {
					video = jsonObject.getString("video");
				}
				// title is required: a missing title throws JSONException, which the outer catch
				// turns into false.
				this.title = jsonObject.getString("title");
				subTitle = null;
				if (!jsonObject.isNull("subTitle")) {
					subTitle = jsonObject.getString("subTitle");
				}
				address = null;
				if (!jsonObject.isNull("address")) {
					address = jsonObject.getString("address");
				}
				description = null;
				if (!jsonObject.isNull("description")) {
					description = jsonObject.getString("description");
				}
				type = null;
				// type is read only when an "offer" value is present, so without an offer type
				// stays null and createView shows no offer block.
				if (!jsonObject.isNull("offer")) {
					type = jsonObject.getString("type");
					if (type.compareToIgnoreCase("poi") == 0) {
						JSONObject temp = jsonObject.getJSONObject("offer");
						offerUrl = temp.getString("url");
						offerText = temp.getString("text");
						// Color.parseColor throws IllegalArgumentException for a malformed color,
						// and the JSONException catch here does not handle that.
						offerColor = Color.parseColor(temp.getString("color"));
						offerType = temp.getString("type");
					} else if (type.compareToIgnoreCase("offer") == 0) {
						JSONObject temp = jsonObject.getJSONObject("offer");
						offerText = temp.getString("text");
						offerBigText = temp.getString("bigText");
						offerSmallText = null;
						if (!temp.isNull("smallText")) {
							offerSmallText = temp.getString("smallText");
						}
						// The pattern has no zone field, so the timestamp is read in the device's
						// default time zone.
						SimpleDateFormat simpleDateFormatLong = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
						Date date = null;
						try {
							date = simpleDateFormatLong.parse(temp.getString("validUntil"));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// Text is the valid_until string, a line break, then the full date and
						// short time in the device locale. A date that does not parse leaves it out.
						if (date != null)
							offerValidUntil = getResources().getString(R.string.valid_until) + "\n" + DateFormat.getDateInstance(DateFormat.FULL).format(date) + " " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
						offerColor = Color.parseColor(temp.getString("color"));
					}
				}
				listButtonItem = new ArrayList<ButtonItem>();
				if (!jsonObject.isNull("buttons")) {
					JSONArray jsonArray = jsonObject.getJSONArray("buttons");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject temp = jsonArray.getJSONObject(i);
						int icon = -1;
						try {
							// Takes the icon name up to its first dot, so "star.png" becomes
							// "star", and reads the static field of that name from R.drawable by
							// reflection. Any lookup failure leaves icon at -1.
							icon = R.drawable.class.getField(temp.getString("icon").split("\\.")[0]).getInt(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
						String url = null;
						if (!temp.isNull("url")) {
							url = temp.getString("url");
						}
						String[] urls = null;
						if (!temp.isNull("urls")) {
							JSONArray jsonArrayUrls = temp.getJSONArray("urls");
							urls = new String[jsonArrayUrls.length()];
							for (int j = 0; j < jsonArrayUrls.length(); j++) {
								urls[j] = jsonArrayUrls.getString(j);
							}
						}
						// -1 for both coordinates marks a button without a location.
						double latitude = -1;
						double longitude = -1;
						if (!temp.isNull("location")) {
							latitude = ((JSONObject)temp.get("location")).getDouble("latitude");
							longitude = ((JSONObject)temp.get("location")).getDouble("longitude");
						}
						String id = null;
						if (!temp.isNull("id")) {
							id = temp.getString("id");
						}
						// Buttons without their own selectedColor fall back to the
						// favorites_selected resource color.
						int selectedColor = getResources().getColor(R.color.favorites_selected);
						if (!temp.isNull("selectedColor")) {
							selectedColor = Color.parseColor(temp.getString("selectedColor"));
						}
						String subject = null;
						if (!temp.isNull("subject")) {
							subject = temp.getString("subject");
						}
						String body = null;
						if (!temp.isNull("body")) {
							body = temp.getString("body");
						}
						// "type" is required on every button; a button without it makes the whole
						// parse fail.
						listButtonItem.add(new ButtonItem(temp.getString("type"), icon, url, urls, latitude, longitude, id, selectedColor, subject, body));
					}
				}
				listLinkItem = new ArrayList<LinkItem>();
				if (!jsonObject.isNull("links")) {
					JSONArray jsonArray = jsonObject.getJSONArray("links");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject temp = jsonArray.getJSONObject(i);
						String url = null;
						if (!temp.isNull("url")) {
							url = temp.getString("url");
						}
						String[] urls = null;
						if (!temp.isNull("urls")) {
							JSONArray jsonArrayUrls = temp.getJSONArray("urls");
							urls = new String[jsonArrayUrls.length()];
							for (int j = 0; j < jsonArrayUrls.length(); j++) {
								urls[j] = jsonArrayUrls.getString(j);
							}
						}
						double latitude = -1;
						double longitude = -1;
						if (!temp.isNull("location")) {
							latitude = ((JSONObject)temp.get("location")).getDouble("latitude");
							longitude = ((JSONObject)temp.get("location")).getDouble("longitude");
						}
						String subject = null;
						if (!temp.isNull("subject")) {
							subject = temp.getString("subject");
						}
						String body = null;
						if (!temp.isNull("body")) {
							body = temp.getString("body");
						}
						// Links require both "type" and "text"; every other link field is
						// optional.
						listLinkItem.add(new LinkItem(temp.getString("type"), url, temp.getString("text"), subject, body, latitude, longitude, urls));
					}
				}
				// true is returned only after every field and list has been read. Any
				// JSONException from a required key leads to false and the failure message.
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Runs on the UI thread after a successful load, and hides each section whose data is absent.
	 */
	private void createView() {
		textViewTitleBar.setText(title);
		if (headerImage != null) {
			loadHeaderImageTask = new LoadHeaderImageTask();
			loadHeaderImageTask.execute();
		} else {
			frameLayoutHeader.setVisibility(View.GONE);
		}
		// Only records of type "offer" show the title in the theme color.
		if (type != null && type.compareToIgnoreCase("offer") == 0) {
			textViewTitle.setTextColor(color);
		}
		textViewTitle.setText(title);
		if (subTitle != null) {
			textViewSubTitle.setText(subTitle);
		} else {
			textViewSubTitle.setVisibility(View.GONE);
		}
		if (address != null) {
			textViewAddress.setText(address);
		} else {
			textViewAddress.setVisibility(View.GONE);
		}
		if (description != null) {
			textViewDescription.setText(description);
		} else {
			textViewDescription.setVisibility(View.GONE);
		}
		if (listButtonItem.size() != 0) {
			addButtons();
		} else {
			frameLayoutButtons.setVisibility(View.GONE);
		}
		if (listLinkItem.size() != 0) {
			addLinks();
		} else {
			linearLayoutLinks.setVisibility(View.GONE);
		}
		if (type != null) {
			if (type.compareToIgnoreCase("poi") == 0) {
				// A two-line offer text is split across the two offer views: "A\nB" puts "A" in
				// textViewOffer and "B" in textViewOffer2. Lines after the second are dropped.
				if (offerText.contains("\n")) {
					String[] temp = offerText.split("\\n");
					textViewOffer2.setText(temp[1]);
					textViewOffer2.setVisibility(View.VISIBLE);
					offerText = temp[0];
				}
				textViewOffer.setText(offerText);
				// The tint is applied to the offer image's drawable with SRC_ATOP, so the
				// drawable's shape keeps its alpha and takes the offer color.
				imageViewOffer.getDrawable().setColorFilter(offerColor, PorterDuff.Mode.SRC_ATOP);
				frameLayoutOffer.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// A null intent from TypeManager means the offer type gave nothing to
							// launch, so the tap does nothing.
							Intent intent = TypeManager.getInstance(context).getIntent(offerType, offerUrl, offerColor, null, null, null, null, null, -1, -1, null);
							if (intent != null) {
								startActivity(intent);
							}
						}
					}
				);
				frameLayoutOffer.setVisibility(View.VISIBLE);
			} else if (type.compareToIgnoreCase("offer") == 0) {
				if (offerText.contains("\n")) {
					String[] temp = offerText.split("\\n");
					textViewOffer2.setText(temp[1]);
					textViewOffer2.setVisibility(View.VISIBLE);
					offerText = temp[0];
				}
				textViewOffer.setText(offerText);
				imageViewOffer.getDrawable().setColorFilter(offerColor, PorterDuff.Mode.SRC_ATOP);
				// Offer-type blocks show text only and do not react to taps.
				frameLayoutOffer.setClickable(false);
				textViewBigText.setText(offerBigText);
				if (offerSmallText != null) {
					textViewSmallText.setText(offerSmallText);
				} else {
					textViewSmallText.setVisibility(View.GONE);
				}
				// A null offerValidUntil shows as empty text, because TextView treats null text as
				// empty.
				textViewValidUntil.setText(offerValidUntil);
				linearLayoutText.setVisibility(View.VISIBLE);
				frameLayoutOffer.setVisibility(View.VISIBLE);
				textViewValidUntil.setVisibility(View.VISIBLE);
			}
		}
		// The loading overlay is hidden last, once every section has been filled or hidden.
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Used when the download or the parse fails. The loading spinner is replaced by the message,
	 * and the loading overlay stays visible.
	 */
	private void showMessage() {
		findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
		findViewById(R.id.textViewMessage).setVisibility(View.VISIBLE);
	}
	
	private void setTitleBarColor() {
		findViewById(R.id.frameLayoutTitleBar).setBackgroundColor(color);
	}
	
	private void addButtons() {
		frameLayoutButtons.setBackgroundColor(color);
		LayoutInflater layoutInflater = getLayoutInflater();
		for (int i = 0; i < listButtonItem.size(); i++) {
			FrameLayout frameLayoutButton = (FrameLayout)layoutInflater.inflate(R.layout.button, null);
			// Offer records get fixed, centered 64 by 48 dp buttons. Other records give each
			// button weight 1, so the buttons share the row width. At a density of 2.0, 64 dp
			// becomes 128 px.
			if (type != null && type.compareToIgnoreCase("offer") == 0) {
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()));
				layoutParams.gravity = Gravity.CENTER;
				frameLayoutButton.setLayoutParams(layoutParams);
			} else {
				frameLayoutButton.setLayoutParams(new LinearLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()), 1));
			}
			ImageView imageViewOval = (ImageView)frameLayoutButton.findViewById(R.id.imageViewOval);
			imageViewOval.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			ImageButton imageButtonIcon = (ImageButton)frameLayoutButton.findViewById(R.id.imageButtonIcon);
			imageButtonIcon.setImageResource(listButtonItem.get(i).getIcon());
			// The list index doubles as the view id, and the click listener uses it to pick its
			// ButtonItem.
			imageButtonIcon.setId(i);
			imageButtonIcon.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ButtonItem buttonItem = listButtonItem.get(view.getId());
						Intent intent = null;
						if (buttonItem.getType().compareToIgnoreCase("toggleFavorite") == 0) {
							String value = sharedPreferences.getString("favorites", null);
							if (value != null) {
								// Wrapping both sides in commas matches whole ids only: for the
								// stored string "12,3", the id "2" checks ",12,3," for ",2," and
								// finds nothing.
								if (("," + value + ",").contains("," + buttonItem.getId() + ",")) {
									String[] temp = value.split(",");
									// A single stored entry that matches is removed by deleting
									// the key, so an empty string is never stored.
									if (temp.length != 1) {
										value = "";
										// Rebuilds the list without the matching id, compared
										// case-insensitively, then drops the trailing comma:
										// removing "b" from "a,b,c" gives "a,c," and then "a,c".
										for (int i = 0; i < temp.length; i++) {
											if (temp[i].compareToIgnoreCase(buttonItem.getId()) != 0) {
												value += temp[i] + ",";
											}
										}
										value = value.substring(0, value.length() - 1);
										editor.putString("favorites", value);
										editor.commit();
										showToast(getResources().getString(R.string.removed_from_favorites));
										buttonItem.getImageViewOval().getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
									} else {
										editor.remove("favorites");
										editor.commit();
										showToast(getResources().getString(R.string.removed_from_favorites));
										buttonItem.getImageViewOval().getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
									}
								} else {
									// Ids not yet stored are appended with a leading comma, which
									// keeps the comma-separated format.
									value += "," + buttonItem.getId();
									editor.putString("favorites", value);
									editor.commit();
									showToast(getResources().getString(R.string.added_to_favorites));
									buttonItem.getImageViewOval().getDrawable().setColorFilter(buttonItem.getSelectedColor(), PorterDuff.Mode.SRC_ATOP);
								}
							} else {
								editor.putString("favorites", buttonItem.getId());
								editor.commit();
								showToast(getResources().getString(R.string.added_to_favorites));
								buttonItem.getImageViewOval().getDrawable().setColorFilter(buttonItem.getSelectedColor(), PorterDuff.Mode.SRC_ATOP);
							}
						} else {
							// Every button type other than toggleFavorite is turned into an intent
							// by TypeManager, using the record's color, title and subtitle
							// together with the button's own fields.
							intent = TypeManager.getInstance(context).getIntent(buttonItem.getType(), buttonItem.getUrl(), color, title, subTitle, buttonItem.getSubject(), buttonItem.getBody(), null, buttonItem.getLatitude(), buttonItem.getLongitude(), buttonItem.getUrls());
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
				}
			);
			// A favorite button keeps its oval view so clicks can recolor it. The button starts in
			// the selected color when its id is already stored.
			if (listButtonItem.get(i).getType().compareToIgnoreCase("toggleFavorite") == 0) {
				listButtonItem.get(i).setImageViewOval(imageViewOval);
				String value = sharedPreferences.getString("favorites", null);
				if (value != null) {
					if (("," + value + ",").contains("," + listButtonItem.get(i).getId() + ",")) {
						imageViewOval.getDrawable().setColorFilter(listButtonItem.get(i).getSelectedColor(), PorterDuff.Mode.SRC_ATOP);
					}
				}
			}
			// Each button is inserted before the last existing child, so that child stays at the
			// end of the row.
			linearLayoutButtons.addView(frameLayoutButton, linearLayoutButtons.getChildCount() - 1);
		}
	}
	
	/**
	 * The local linearLayoutText shadows the field of the same name; the offer text block is not
	 * touched here.
	 */
	private void addLinks() {
		LayoutInflater layoutInflater = getLayoutInflater();
		for (int i = 0; i < listLinkItem.size(); i++) {
			LinearLayout linearLayoutText = (LinearLayout)layoutInflater.inflate(R.layout.link, null);
			TextView textViewText = (TextView)linearLayoutText.findViewById(R.id.textViewText);
			textViewText.setText(listLinkItem.get(i).getText());
			// As with buttons, the view id is the list index that the listener uses to find its
			// LinkItem.
			linearLayoutText.setId(i);
			linearLayoutText.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						LinkItem linkItem = listLinkItem.get(view.getId());
						Intent intent = TypeManager.getInstance(context).getIntent(linkItem.getType(), linkItem.getUrl(), color, title, subTitle, linkItem.getSubject(), linkItem.getBody(), null, linkItem.getLatitude(), linkItem.getLongitude(), linkItem.getUrls());
						if (intent != null) {
							startActivity(intent);
						}
					}
				}
			);
			linearLayoutLinks.addView(linearLayoutText);
		}
	}
	
	/**
	 * The same toast view is reused: its text is replaced and a new short Toast shows it.
	 */
	private void showToast(String text) {
		((TextView)layoutToast.findViewById(R.id.textView)).setText(text);
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layoutToast);
		toast.show();
	}
	
	/**
	 * Result codes: 0 means loaded and parsed, 1 means the fetch or the parse failed, and -1 means
	 * backPressed was set, in which case onPostExecute does nothing.
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected Integer doInBackground(Void... voids) {
			url = extras.getString("url");
			// A null body is treated as a failed download.
			data = HttpManager.getInstance(context).httpGet(url);
			if (data == null) {
				return 1;
			} else {
				// The favorites preferences are opened only after a successful download, so
				// toggles depend on this load having succeeded.
				sharedPreferences = getSharedPreferences("favorites", MODE_PRIVATE);
				editor = sharedPreferences.edit();
				if (!parseData()) {
					return 1;
				} else {
					findViewsById();
					if (backPressed) {
						return -1;
					} else {
						return 0;
					}
				}
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Only 0 and 1 are handled; -1 leaves the screen untouched.
			if (result == 0) {
				createView();
			} else if (result == 1) {
				showMessage();
			}
		}
		
	}
	
	/**
	 * Uses the same result codes as LoadDataTask for the header image named by headerImage.
	 */
	private class LoadHeaderImageTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected Integer doInBackground(Void... voids) {
			imageData = HttpManager.getInstance(context).httpGetImage(headerImage);
			if (imageData == null) {
				return 1;
			} else {
				// decodeStream returns null for data that is not a decodable image, which counts
				// as a failure.
				headerBitmap = BitmapFactory.decodeStream(imageData);
				if (headerBitmap == null) {
					return 1;
				} else {
					if (backPressed) {
						return -1;
					} else {
						return 0;
					}
				}
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				progressBarHeader.setVisibility(View.GONE);
				imageViewHeader.setImageBitmap(headerBitmap);
				// The video button is wired and shown only when the header image loaded, since it
				// sits in the header area.
				if (video != null) {
					imageButtonVideo.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent;
								// URLs containing youtube.com are handed to any app that can view
								// them; other URLs open in the Video activity with the address in
								// the "url" extra.
								if (video.contains("youtube.com")) {
									intent = new Intent(Intent.ACTION_VIEW, Uri.parse(video));
								} else {
									intent = new Intent().setClass(context, Video.class);
									intent.putExtra("url", video);
								}
								startActivity(intent);
							}
						}
					);
					imageButtonVideo.setVisibility(View.VISIBLE);
				}
			} else if (result == 1) {
				// A failed image hides the whole header, so the video button stays hidden too.
				frameLayoutHeader.setVisibility(View.GONE);
			}
		}
		
	}
	
}
