/*
 * Hosts the camera scanner screen for one catalog and routes its events to ResultListFragment.
 * onCreate gets the Scanner, sets the action bar from the intent extras, starts a background sync
 * of the catalog's namespaces unless first_launch is set, and finds the fragment. onResume creates
 * and starts a fresh AutoScannerSession each time, and onPause stops it. Scan results, the close
 * button, screen taps and back presses all call the fragment's onResult, where null means close
 * the list. The wishlist button handlers pass the tapped row's tag position to wishlistAction.
 */
package ms.overlay.ui;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;

import com.calvidex.android.AutoScannerSession;
import com.calvidex.android.CalvidexError;
import com.calvidex.android.Result;
import com.calvidex.android.Scanner;
import com.calvidex.util.GlobalSync;

import io.winch.android.WinchError;

import java.util.Locale;

import ms.overlay.R;
import ms.overlay.core.Overlay;
import ms.overlay.util.ToastUtils;

public class ScanActivity extends FragmentActivity implements AutoScannerSession.Listener, View.OnClickListener {
		
	private Scanner mScanner;
	private AutoScannerSession mScannerSession;
	
	/**
	 * Passed unchanged to each new session's setResultTypes. ResultListFragment builds items only
	 * for results whose type equals this same value.
	 */
	private int mScanOptions = Integer.MIN_VALUE;
		
	private SurfaceView mPreview;
	private View mTouchView;
	
	private ResultListFragment mResultListFragment;
	
	private String mMerchant;
	private String mCatalogID;
	private String mCatalogName;
	
	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		/*
		 * Set the background of the window to black as a SurfaceView is displayed
		 * on it
		 */
		View view = getWindow().getDecorView();
		view.setBackgroundColor(getResources().getColor(
				android.R.color.black));
		
		try {
			// If Scanner.get fails, the error is only logged and mScanner stays null.
			mScanner = Scanner.get();
		} catch (CalvidexError e) {
			e.printStackTrace();
		}
		
		mPreview = (SurfaceView) findViewById(R.id.preview);
		mTouchView = findViewById(R.id.touch);
		mTouchView.setOnClickListener(this);
		
		/* Get variable data from the Bundle extras in the intent */
		Bundle bundle = getIntent().getExtras();
		mMerchant = bundle.getString("merchant_name");
		mCatalogName = bundle.getString("catalog_title");
		mCatalogID = bundle.getString("catalog_id");
		
		/* Set title with catalog title and the merchant name */
		ActionBar actionBar = getActionBar();
        actionBar.setTitle(mMerchant.toUpperCase(Locale.getDefault()));
        actionBar.setSubtitle(mCatalogName.toUpperCase(Locale.getDefault()));
		/* Set back button enable */
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		
		// Syncs the catalog's ':meta', ':thumb' and ':medium' namespaces. The last one is passed
		// 'WEAK' where the other two get 'DEFAULT'. A WinchError is only logged.
		try {
			// Launch a background sync unless this is the first launch
			if (!bundle.getBoolean("first_launch")) {
				GlobalSync bs = new GlobalSync();
				bs.launchSync(null, mScanner, Overlay.sWinch,
						String.format("%s:meta", mCatalogID), "DEFAULT",
						String.format("%s:thumb", mCatalogID), "DEFAULT",
						String.format("%s:medium", mCatalogID), "WEAK");
			}
		} catch (WinchError e) {
			e.printStackTrace();
		}
			
		// The fragment comes from the layout. Its onActivityCreated must have run before any
		// result arrives, because the fragment's onResult uses its views and adapter.
		mResultListFragment = (ResultListFragment) getSupportFragmentManager().findFragmentById(R.id.overlay);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.activity_scan, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: // Back arrow click listener
			finish();
			this.overridePendingTransition(R.anim.enter_push_right, R.anim.exit_push_right);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onBackPressed() {
		
		// A back press first closes a shown list by passing a null result. Only when no list is up
		// does it leave the screen with the push-right transition.
		if (mResultListFragment.currentResult != null && mResultListFragment.resultIsInDisplay) {
			mResultListFragment.onResult(mScannerSession, null);
		} else {
			super.onBackPressed();
			this.overridePendingTransition(R.anim.enter_push_right, R.anim.exit_push_right);
		}
	}
			
	@Override
	protected void onResume() {
		
		super.onResume();
		// A new session is built on every resume because onPause stops the previous one. The
		// fragment's onResult always receives the current session.
		mScannerSession = new AutoScannerSession(this, mScanner, this, mPreview);
		mScannerSession.setResultTypes(mScanOptions);
		mScannerSession.start();
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		mScannerSession.stop();
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	
	@Override
	public void onCameraOpenFailed(Exception e) {

	}

	@Override
	public void onWarning(String warning) {

	}

	@Override
	public void onResult(Result result) {
		
		mResultListFragment.onResult(mScannerSession, result);
	}

	/**
	 * Closing is done as a null result, which hides the list and resumes the session.
	 */
	public void onCloseButtonClick(View v) {
		
		mResultListFragment.onResult(mScannerSession, null);
	}
		
	public void onAddToWishListButtonClick(View v) {
		
		// The tag is the Integer position that getView set on this button.
		int position = (Integer) v.getTag();
		mResultListFragment.wishlistAction(position, true);
				
		ToastUtils.show(this, R.string.toast_add_to_wishlit);
	}
	
	public void onRemoveFromWishListButtonClick(View v) {
		
		int position = (Integer) v.getTag();
		mResultListFragment.wishlistAction(position, false);
		
		ToastUtils.show(this, R.string.toast_remove_from_wishlist);
	}

	@Override
	public void onClick(View v) {
		
		// Taps on the touch view only close a shown list; when no list is shown they are ignored.
		if (v == mTouchView) {
			if (mResultListFragment.resultIsInDisplay)
				mResultListFragment.onResult(mScannerSession, null);
		}
	}
}
