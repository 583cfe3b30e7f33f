/*
 * Shows an overlay item's info page in a WebView, with a loading overlay carrying the item image
 * and merchant message until a page finishes. The item arrives as the serializable "overlay_item"
 * extra; onCreate loads its URL, and the options menu later builds a share intent from the same
 * item and logs the chosen share target to Mixpanel. A WebChromeClient drives the progress bar and
 * swaps the web view for a fullscreen custom view, keeping that view and its callback in fields
 * that onBackPressed reads to close it first. The reload menu item stays hidden until a page
 * finishes or fails.
 */
package ms.overlay.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;

import com.calvidex.views.MSTextView;

import io.winch.android.util.AsyncImageView;
import io.winch.android.util.ImageLoadCallback;

import java.lang.reflect.InvocationTargetException;

import ms.overlay.R;
import ms.overlay.core.Overlay;
import ms.overlay.model.OverlayItem;
import ms.overlay.util.MixpanelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity implements ShareActionProvider.OnShareTargetSelectedListener {
	private WebView mWebview;
	private OverlayItem mCurrentItem;
	private RelativeLayout mWebViewTopMenu;
	private WebChromeClient mWebChromeClient;
	private ProgressBar reloadIndicator = null;
	/**
	 * Non-null only while a fullscreen custom view is shown; onHideCustomView and onBackPressed
	 * test it to tell whether one is open.
	 */
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	/**
	 * Set in onCreateOptionsMenu; page callbacks may run before the menu exists, hence the null
	 * checks wherever it is used.
	 */
	private MenuItem reloadButton = null;
	
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		
		mWebview = (WebView) findViewById(R.id.webview);
		reloadIndicator = (ProgressBar) findViewById(R.id.reload_indicator);
		mWebViewTopMenu = (RelativeLayout) findViewById(R.id.webview_container);
		
		final FrameLayout customViewContainer = (FrameLayout) findViewById(R.id.fullscreen_webview);
		final AsyncImageView loadingImage = (AsyncImageView) findViewById(R.id.loading_image);
		MSTextView loadingMessage = (MSTextView) findViewById(R.id.loading_message);
		final RelativeLayout loadingOverlay = (RelativeLayout) findViewById(R.id.loading_overlay);
		
		Bundle bundle = getIntent().getExtras();
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setTitle(getString(R.string.activity_webview_title));
		
		if (bundle != null) {
			mCurrentItem = (OverlayItem) bundle.getSerializable("overlay_item");
			// Without extras mCurrentItem stays null and no page is loaded; the share code that
			// reads the item is wired only under the same condition.
			mWebview.loadUrl(mCurrentItem.getInfoURL());

			// Loads the item image from the namespace "<catalogId>:medium" keyed by the item uid. For
			// catalog id "42" that is "42:medium", with "42:thumb" as the fallback. This needs
			// mCurrentItem, so it runs only when the intent carries extras.
			loadingImage.loadImage(
					Overlay.sWinch.getNamespace(
							String.format(
									"%s:medium",
									mCurrentItem.getCatalogId())),
					mCurrentItem.getUid(),
					R.drawable.stub,
					new ImageLoadCallback() {
						
						@Override
						public void onImageLoadStart() {
																				
						}
						
						@Override
						public void onImageLoadFailed() {
							// Fall back to the thumbnail when the medium image cannot be loaded
							loadingImage.loadImage(
									Overlay.sWinch.getNamespace(
											String.format(
													"%s:thumb",
													mCurrentItem.getCatalogId())),
									mCurrentItem.getUid()
									);
						}
						
						@Override
						public void onImageLoadComplete() {
							
						}
					});
			// The loading_message format is filled with the merchant name.
			loadingMessage.setText(String.format(getString(R.string.loading_message), mCurrentItem.getMerchant()));
		}

		WebSettings webSettings = mWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Pages are always fetched from the network rather than the HTTP cache, while DOM storage,
		// database and app cache stay on for page scripts.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setBuiltInZoomControls(true);
		// Pinch zoom works but the on-screen zoom buttons are not drawn.
		webSettings.setDisplayZoomControls(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);
		
		mWebChromeClient = new WebChromeClient() {
			  
			// Progress runs from 0 to 100; at 100 the bar is hidden but still receives the value,
			// and onOptionsItemSelected shows it again on reload.
			public void onProgressChanged(WebView view, int progress) {
					if (reloadIndicator != null) {
						if (progress == 100) reloadIndicator.setVisibility(View.GONE);
						reloadIndicator.setProgress(progress);
					}
			}
			
		    // Called when the page asks for fullscreen content such as video; the page and top
		    // menu are hidden first, and a request made while a custom view is already showing is
		    // refused at once through its callback.
		    public void onShowCustomView(View view, CustomViewCallback callback) {
		    	mWebview.setVisibility(View.INVISIBLE);
		    	mWebViewTopMenu.setVisibility(View.INVISIBLE);
		    	
		        if (mCustomView != null) {
		            callback.onCustomViewHidden();
		            return;
		        }
		        
		        customViewContainer.addView(view);
		        mCustomView = view;
		        mCustomViewCallback = callback;
		        customViewContainer.setVisibility(View.VISIBLE);
		    }
		    
		    // Reverses onShowCustomView: detaches the view, clears mCustomView so back navigation
		    // returns to page history, tells WebView the view is gone, then shows the page and top
		    // menu again.
		    public void onHideCustomView() {
		    	if (mCustomView == null) return;
		    	
		    	mCustomView.setVisibility(View.INVISIBLE);
		    	customViewContainer.removeView(mCustomView);
		    	mCustomView = null;
		    	customViewContainer.setVisibility(View.INVISIBLE);
		    	mCustomViewCallback.onCustomViewHidden();
		    	
		    	mWebview.setVisibility(View.VISIBLE);
		    	mWebViewTopMenu.setVisibility(View.VISIBLE);
		    }
		 };

		mWebview.setWebChromeClient(mWebChromeClient);
		mWebview.setWebViewClient(new WebViewClient() {
			// Runs for each finished page, including reloads and back navigation, so the loading
			// overlay is gone after the first one.
			public void onPageFinished(WebView view, String url) {
				mWebview.setVisibility(View.VISIBLE);
				loadingOverlay.setVisibility(View.GONE);

				if (reloadIndicator != null) reloadIndicator.setVisibility(View.GONE);
				if (reloadButton != null) reloadButton.setVisible(true);
			}
			
			// On a load error only the reload button is revealed so the user can retry; the
			// loading overlay keeps its current visibility.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (reloadButton != null) reloadButton.setVisible(true);
			}
       });
	}
	
	@Override
	public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
		// The provider starts the chosen app itself. The service name comes from the package of
		// the chosen app. A JSONException is only logged, and the event is still sent with
		// whatever properties were put before it.
		String serviceName = MixpanelUtils.getServiceName(intent.getComponent().getPackageName());
		
		JSONObject properties = new JSONObject();
		try {
			properties.put("Action Source", "webview");
			properties.put("Merchant", mCurrentItem.getMerchant());
			properties.put("Catalog Title", mCurrentItem.getCatalogTitle());
			properties.put("Product Title", mCurrentItem.getTitle());
			properties.put("Service Name", serviceName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Overlay.mMixpanel.track("Product Shared", properties);
		
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_webview, menu);
		// Reload stays hidden until onPageFinished or onReceivedError shows it.
		reloadButton = menu.findItem(R.id.reload);
		reloadButton.setVisible(false);
		
		Bundle bundle = getIntent().getExtras();
		// Sharing reads mCurrentItem, so the share item is shown and wired only when the intent
		// carries extras, the same condition under which onCreate set the item.
		if (bundle != null) {
			MenuItem actionItem = menu.findItem(R.id.share);
			actionItem.setVisible(true);
			ShareActionProvider actionProvider = (ShareActionProvider) actionItem.getActionProvider();
			actionProvider.setShareIntent(createShareIntent());
			actionProvider.setOnShareTargetSelectedListener(this);
		}
		
		return true;
	}
	
	/**
	 * Creates a sharing {@link Intent} for the current item.
	 * 
	 * @return The sharing intent.
	 */
	private Intent createShareIntent() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
			
		// The store link is built from the package name, so package a.b gives a link ending in
		// details?id=a.b; it fills share_content after the item title and info URL.
		String appUrl = String.format("http://play.google.com/store/apps/details?id=%s", getPackageName());
		String shareContent = String.format(getString(R.string.share_content), mCurrentItem.getTitle(), mCurrentItem.getInfoURL(), appUrl);
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
		
		return shareIntent;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
		    finish();
		    // Leaving uses the push-right transition, the same one onBackPressed uses when it
		    // leaves.
		    overridePendingTransition(R.anim.enter_push_right, R.anim.exit_push_right);
			break;
		case R.id.reload: {
			mWebview.reload();
			
			// The indicator is hidden again when progress reaches 100 or the page finishes.
			if (reloadIndicator != null) reloadIndicator.setVisibility(View.VISIBLE);
			break;
		}
		default:
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@SuppressWarnings("rawtypes")
	public void onPause() {
		super.onPause();
		try{
		    // WebView.onPause is looked up and called by reflection; any lookup or call failure is
		    // only printed, so the activity still pauses.
		    Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(mWebview, (Object[]) null);
		} catch (IllegalArgumentException e) {
	        e.printStackTrace();
	    } catch (IllegalAccessException e) {
	        e.printStackTrace();
	    } catch (InvocationTargetException e) {
	        e.printStackTrace();
	    } catch (NoSuchMethodException e) {
	        e.printStackTrace();
	    } catch (ClassNotFoundException e) {
	        e.printStackTrace();
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resumes the WebView paused in onPause.
		mWebview.onResume();
	}
	
	@Override public void onBackPressed() {
	    // Back first closes a fullscreen custom view, then walks page history, and leaves the
	    // activity only when neither applies.
	    if (mCustomView != null) {
	        mWebChromeClient.onHideCustomView();
	    } else if ((mCustomView == null) && mWebview.canGoBack()) {
	        mWebview.goBack();
	    } else {
	    	super.onBackPressed();
	    	overridePendingTransition(R.anim.enter_push_right, R.anim.exit_push_right);
	    }
	}
	
	public void closeWebView() {
    	// Calls the framework back handling directly, so custom views and page history are ignored
    	// and no transition override runs.
    	super.onBackPressed();
	}
}
