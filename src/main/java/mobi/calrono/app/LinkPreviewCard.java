/*
 * Shows a preview card for the first web address typed into a text field. After watchInput
 * attaches to the field, each edit, once typing pauses for 800 ms, runs the URL pattern over the
 * whole text. When the first match differs from lastUrl, that address is posted to the metadata
 * endpoint, and a successful reply is parsed into meta and drawn into the card's title,
 * description, base address and image views. Tapping the card opens the address stored in its tag.
 * The text listener, the network callbacks and toJson all share lastUrl and meta.
 */
package mobi.calrono.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.calrono.app.feedsV2.models.PostTextUrlMetaModel;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.util.ImageLoader;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class LinkPreviewCard {
	private View cardView;
	private ImageView cardImage;
	private TextView titleView;
	private TextView descriptionView;
	private TextView baseUrlView;
	private ProgressBar progressBar;

	private Pattern urlPattern;
	private String lastUrl = "";
	private List<String> urls;
	/**
	 * Created without an explicit looper, so it posts to the looper of the thread that builds the
	 * card, and the delayed lookup runs on that thread.
	 */
	private Handler handler = new Handler();

	Context context;
	private EditText urlInput;
	PostTextUrlMetaModel meta;
	private ImageView closeButton;
	private boolean suppressed = false;

	public LinkPreviewCard(View cardView, CardHost host) {
		this.context = cardView.getContext();
		this.cardView = cardView;
		bindViews();
		this.urlPattern =
			Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
				+ "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
				+ "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
				Pattern.MULTILINE
					| Pattern.DOTALL
					| Pattern.CASE_INSENSITIVE);

		this.cardView.setOnClickListener(linkClickListener);
	}

	/**
	 * This constructor leaves urlPattern unset, so only the CardHost constructor supports
	 * watchInput. Cards built here can still bind metadata and open links.
	 */
	public LinkPreviewCard(View cardView) {
		this.cardView = cardView;
		this.context = cardView.getContext();
		bindViews();
		this.cardView.setOnClickListener(linkClickListener);
	}

	private void extractUrls() {
		String text = urlInput.getText().toString();
		Matcher matcher = urlPattern.matcher(text);
		urls = new ArrayList<>();
		while(matcher.find()) {
			String matchedUrl = text.substring(matcher.start(1), matcher.end());
			urls.add(matchedUrl);
		}
	}

	private View.OnClickListener linkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Object tag = view.getTag();
			String linkUrl = tag != null ? tag.toString() : null;

			// The tag is set by bindMeta; a missing or blank tag makes the tap do nothing.
			if(linkUrl != null && !linkUrl.trim().equals("")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
				context.startActivity(i);
			}
		}
	};

	private void bindViews() {
		cardImage = (ImageView) cardView.findViewById(R.id.cardImage);
		closeButton = (ImageView) cardView.findViewById(R.id.closeCard);
		titleView = (TextView) cardView.findViewById(R.id.cardTitle);
		descriptionView = (TextView) cardView.findViewById(R.id.cardDescription);
		baseUrlView = (TextView) cardView.findViewById(R.id.cardBaseUrl);
		progressBar = (ProgressBar) cardView.findViewById(R.id.progress);

		// The close button is optional in the layout, but showCloseButton assumes it exists.
		if(closeButton != null) {
			closeButton.setOnClickListener(closeClickListener);
		} else {
			Log.v("","");
		}
	}

	private void applyFont(TextView view, String file, int style) {
		view.setTypeface(Typeface.createFromAsset(context.getAssets(),file), style);
	}

	private View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setCardVisible(false);
		}
	};

	private void setCardVisible(boolean visible) {
		if(visible) {
			this.cardView.setVisibility(View.VISIBLE);
		} else {
			this.cardView.setVisibility(View.GONE);
		}
	}

	public void setSuppressed(boolean suppressed) {
		this.suppressed = suppressed;
	}

	public void showCloseButton() {
		this.closeButton.setVisibility(View.VISIBLE);
	}

	public JSONObject toJson() {
		Gson gson = new Gson();
		String json = gson.toJson(meta);

		return CalronoHelper.parseJson(json);
	}

	public void clearClickListener() {
		this.cardView.setOnClickListener(null);
	}

	/**
	 * Sends {"url": lastUrl} as a single multipart form field named bulkData, so lastUrl must be
	 * set before calling.
	 */
	public void fetchPreview() {
		JSONObject bulkData = new JSONObject();
		CalronoHelper.putSafe(bulkData, "url", lastUrl);

		MultipartBody.Builder formBuilder = new MultipartBody.Builder();
		formBuilder.setType(MultipartBody.FORM);
		formBuilder.addFormDataPart("bulkData", bulkData.toString());

		MultipartBody requestBody = formBuilder.build();
		RetrofitFactory.createRetrofit(context)
			.create(ApiService.class)
			.getUrlMetadata(requestBody)
			.enqueue(new Callback<ResponseBody>() {
				@Override
				public void onSuccess(ResponseBody response) {
					JSONObject result;
					try {
						String json = response.string();
						result = CalronoHelper.parseJson(json);
					} catch(Exception ex) {
						result = new JSONObject();
					}

					// A reply without success true clears meta and hides the card. Unlike the
					// failure callbacks, it keeps lastUrl, so the same address is not requested
					// again until the text's first URL changes.
					if (result.optBoolean("success")) {
						Gson gson = new Gson();
						meta = gson.fromJson(result.optJSONObject("result").toString(), PostTextUrlMetaModel.class);
						if (meta != null) {
							setCardVisible(true);
							bindMeta(meta);
						} else {
							setCardVisible(false);
						}
					} else {
						meta = null;
						setCardVisible(false);
					}
				}

				// Failures drop the old preview, hide the card and let the same URL be fetched again.
				@Override
				public void onFailure(Throwable t) {
					lastUrl = "";
					meta = null;
					setCardVisible(false);
				}

				@Override
				public void onNetworkError(IOException e) {
					lastUrl = "";
					meta = null;
					setCardVisible(false);
				}

				@Override
				public void onError(String error) {
					lastUrl = "";
					meta = null;
					setCardVisible(false);
				}
			});

	}

	public void setBaseUrlFont(String file, int style) {
		applyFont(this.baseUrlView, file, style);
	}

	public void bindMeta(PostTextUrlMetaModel meta) {
		// The tag feeds linkClickListener, so a tap on the card opens meta's url.
		cardView.setTag(meta.getUrl());

		if(meta.getRoot_url() != null && !meta.getRoot_url().equals("")) {
			baseUrlView.setVisibility(View.VISIBLE);
			baseUrlView.setText(meta.getRoot_url());
		} else {
			baseUrlView.setVisibility(View.GONE);
		}

		if(meta.getTitle() != null && !meta.getTitle().equals("")) {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(meta.getTitle());

		} else {
			titleView.setVisibility(View.GONE);
		}

		if(meta.getDescription() != null && !meta.getDescription().equals("")) {
			descriptionView.setVisibility(View.VISIBLE);
			descriptionView.setText(meta.getDescription());
		} else {
			descriptionView.setVisibility(View.GONE);
		}

		// Clears any earlier image first so the previous preview does not show while the new one
		// loads.
		cardImage.setImageBitmap(null);

		if(meta.getImage() != null && !meta.getImage().equals("")) {
			progressBar.setVisibility(View.VISIBLE);
			ImageLoader.loadFullWithCallback(meta.getImage(), cardImage, new com.squareup.picasso.Callback() {
				@Override
				public void onSuccess() {
					progressBar.setVisibility(View.GONE);
					cardImage.setVisibility(View.VISIBLE);
				}

				@Override
				public void onError(Exception e) {
					progressBar.setVisibility(View.GONE);
					cardImage.setVisibility(View.GONE);

				}
			});
		} else {
			// With no image address, no spinner is shown and the bundled about_bg drawable appears
			// in the image's place.
			progressBar.setVisibility(View.GONE);
			cardImage.setVisibility(View.VISIBLE);
			cardImage.setImageResource(R.drawable.about_bg);
		}
	}

	public void watchInput(EditText urlView) {
		urlInput = urlView;
		urlView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(final Editable s) {
				// While suppressed, edits neither schedule a lookup nor cancel a pending one.
				if(suppressed)
					return;

				// Debounce: only look for a URL once typing has paused
				handler.removeCallbacksAndMessages(null);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						extractUrls();
						// Only the first match counts. With no URL the card is hidden but lastUrl
						// is kept, so typing that same address again later does not fetch or show
						// it.
						if(urls.size() > 0) {
							if (!lastUrl.equals(urls.get(0))) {
								lastUrl = urls.get(0);
								fetchPreview();
							}
						} else {
							setCardVisible(false);
						}
					}
				}, 800);
			}
		});
	}
}
