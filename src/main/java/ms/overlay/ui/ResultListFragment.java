/*
 * Shows the products of a scanned catalog page as a sliding list over the camera preview and
 * drives the scanner session around it. ScanActivity forwards each scan result to onResult.
 * onResult reads the page's JSON from the catalog's ':meta' namespace, turns its product array
 * into OverlayItem objects, fills the adapter, sizes the list and slides it in while pausing the
 * session; a null result slides the list out and resumes scanning. Wishlist taps come back through
 * wishlistAction, which writes to the country wishlist namespace, tracks the event and flips the
 * row's buttons directly. onActivityCreated must run before any of these, because it creates the
 * views, animations and adapter they use.
 */
package ms.overlay.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calvidex.android.AutoScannerSession;
import com.calvidex.android.Result;

import io.winch.android.Namespace;
import io.winch.android.WinchError;

import java.util.ArrayList;
import java.util.List;

import ms.overlay.R;
import ms.overlay.core.Overlay;
import ms.overlay.model.OverlayItem;
import ms.overlay.util.PrefUtils;
import ms.overlay.util.ToastUtils;
import ms.overlay.util.UIUtils;
import ms.overlay.util.WinchUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultListFragment extends Fragment {
	
	private RelativeLayout mListContainer;
	private ListView mItemList;
	private ResultListAdapter mResultAdapter;
	
	/**
	 * Holds the last value passed to onResult, including null. getOverlayItemList reads its type,
	 * and ScanActivity checks it before handling back presses.
	 */
	public Result currentResult;
	/**
	 * True while the list is shown. ScanActivity reads it to decide whether a back press or a
	 * screen tap should close the list.
	 */
	public boolean resultIsInDisplay = false;
	/**
	 * Holds the value of the last page shown or warned about. The empty-page toast fires only when
	 * a different value arrives, so repeated scans of the same empty page warn once.
	 */
	private String mCurrentResultValue = "";
	
	private Animation mAnimSlidingIn;
	private Animation mAnimSlidingOut;
	private Animation.AnimationListener mSlidingAnimListener;
	
	private Namespace mCurrentWishlist;
	
	private String mMerchant;
	private String mCatalogName;
	private String mCatalogID;
	
	/**
	 * JSON keys in the page metadata: the page number and the product array.
	 */
	private final String propPage = "pg";
	private final String propProducts = "pd";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_overlay, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		// get current country winch id to initialize Winch wishlist namespace.
		String currentCountryID = PrefUtils.getCurrentCountryID(getActivity());
		// The namespace name is '__wishlistv2:' followed by the country ID. The adapter builds the
		// same name, so both read the same wishlist.
		String ns = String.format("__wishlistv2:%s", currentCountryID);
		mCurrentWishlist = Overlay.sWinch.getNamespace(ns);
		
		/* Get variable data from the Bundle extras and fill them */
		Bundle bundle = getActivity().getIntent().getExtras();
		// Reads the same three intent extras that ScanActivity reads. The catalog ID selects the
		// ':meta' namespace in onResult and is set on every parsed item.
		mMerchant = bundle.getString("merchant_name");
		mCatalogID = bundle.getString("catalog_id");
		mCatalogName = bundle.getString("catalog_title");
		
		mListContainer = (RelativeLayout) getView().findViewById(R.id.list_container);
		/**
		 * To set Animation on the result list to 'in' and 'out' while it appears and
		 * hides.
		 */
		mAnimSlidingIn = AnimationUtils.loadAnimation(getActivity(), R.anim.overlay_enter);
		mAnimSlidingOut = AnimationUtils.loadAnimation(getActivity(), R.anim.overlay_exit);
		mAnimSlidingIn.setInterpolator(new AccelerateDecelerateInterpolator());
		mAnimSlidingOut.setInterpolator(new AccelerateInterpolator());
		/**
		 * To manager the view between the SurfaceView (crosshair and helper text) and
		 * the result list to display the right view when an Animation effect is played
		 * (slide in or out).
		 */
		mSlidingAnimListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// One listener serves both animations, so it tells them apart by identity. When
				// sliding in ends, it hides the crosshair and the prompt in the activity layout;
				// when sliding out ends, it shows them again.
				if (animation.equals(mAnimSlidingIn)) {
					ResultListFragment.this.getActivity().findViewById(
							R.id.crosshair).setVisibility(View.GONE);
					ResultListFragment.this.getActivity().findViewById(
							R.id.point_to_page).setVisibility(View.GONE);
				} else if (animation.equals(mAnimSlidingOut)) {
					ResultListFragment.this.getActivity().findViewById(
							R.id.crosshair).setVisibility(View.VISIBLE);
					ResultListFragment.this.getActivity().findViewById(
							R.id.point_to_page).setVisibility(View.VISIBLE);
				}
			}
		};
		mAnimSlidingIn.setAnimationListener(mSlidingAnimListener);
		mAnimSlidingOut.setAnimationListener(mSlidingAnimListener);
		
		/* List view to display result content. */
		List<OverlayItem> items = new ArrayList<OverlayItem>();
		mItemList = (ListView) getView().findViewById(R.id.item_list);
		mItemList.setAdapter(new ResultListAdapter(getActivity(), items));
		mResultAdapter = (ResultListAdapter) mItemList.getAdapter();
	}
		
	private void displayResult(AutoScannerSession session) {
		
		// The container is made visible before the slide-in starts so the animation can be seen.
		// Pausing the session holds back further results while the list is up.
		resultIsInDisplay = true;
		mListContainer.setVisibility(View.VISIBLE);
		mListContainer.startAnimation(mAnimSlidingIn);
		session.pause();
		ToastUtils.dismiss(getActivity());
	}
	
	private void hideResult(AutoScannerSession session) {
		
		// Marks the list as hidden and resumes the session so a new page can be scanned. The end
		// of the exit animation restores the crosshair and the prompt.
		resultIsInDisplay = false;
		mListContainer.setVisibility(View.GONE);
		mListContainer.startAnimation(mAnimSlidingOut);
		session.resume();
	}
	
	public void onResult(AutoScannerSession session, Result result) {
		
		// Stored first because getOverlayItemList reads currentResult.getType() while parsing.
		currentResult = result;
		
		if (result == null)
			hideResult(session);
		else {
			String pageNumber = "";
			List<OverlayItem> items = new ArrayList<OverlayItem>();
			
			// A Winch or JSON failure is only logged. That leaves pageNumber empty and items
			// either empty or null, which falls through to the empty-page branch below.
			try {
				/* Get the JSON content of the object corresponding to the result value */
				byte[] b = Overlay.sWinch.getNamespace(String.format("%s:meta", mCatalogID)).get(result.getValue());
				/* Create a JSONObject based on the result content */
				JSONObject json = new JSONObject(new String(b));
				/* Get the page number of the scanned page then the current products associated to this page */
				pageNumber = String.valueOf(json.getInt(this.propPage));
				items = getOverlayItemList(json);
			} catch (WinchError e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
					
			// A null list (wrong result type or a bad product array) and an empty list are both
			// handled as a page with no products.
			if (items != null && items.size() > 0) {
				mResultAdapter.updateData(items);
				/* Set the final ListView dimensions according to its content (products) */
				setListView(mResultAdapter.getCount());
				/* Update the content of the list title bar with the page number and the produst number */
				String productPage = String.format(getString(R.string.page_number), pageNumber);
				// Picks the singular or plural string by count; for example, 3 items formats the
				// 'products' string with 3. The title then reads the page text, ' > ', and the
				// count.
				String productCount = String.format((items.size() > 1) ? getString(R.string.products) : getString(R.string.product), items.size());
				TextView productListTitle = (TextView) getView().findViewById(R.id.product_list_title);
				productListTitle.setText(new StringBuilder(productPage).append(" > ").append(productCount));
				/* Update the view to display the first product in the list. */
				mItemList.setSelection(0);
				// Recorded so the empty-page branch compares later values against the last page
				// handled.
				mCurrentResultValue = result.getValue();
				/* Display the result content as an overlay over the scanner view */
				displayResult(session);
				/* MIXPANEL TRACK - PAGE SCANNED EVENT */
				JSONObject properties = new JSONObject();
				try {
					properties.put("Merchant", mMerchant);
					properties.put("Catalog Title", mCatalogName);
					properties.put("Page Number", pageNumber);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Tracked only when a non-empty page is shown, with the merchant, catalog title
				// and page number.
				Overlay.mMixpanel.track("Page Scanned", properties);
			} else {
				/* Warn the user if the page doesn't contain any products.
				 Just this if there is not multiple warning about this specific page */
				if (!result.getValue().equals(mCurrentResultValue)) {
					ToastUtils.show(getActivity(), R.string.toast_scan_empty_page, true);
					mCurrentResultValue = result.getValue();
				}
				// Resumes the session without showing the list, so scanning continues after an
				// empty page.
				session.resume();
			}
		}
	}
	
	/**
	 * To manager the final ListView height based on its content.
	 * @param itemCount Represents the number of items (products) in the current list.
	 */
	private void setListView(int itemCount) {
	
		// More than 3 items caps the list at 60% of the screen height; for example, a 1920 px
		// screen gives (int)(0.6*1920) = 1152 px. With 3 or fewer items the list wraps its
		// content. Both cases pin the list to the parent's bottom.
		int screenHeight = UIUtils.getScreenHeight(getActivity());
		// List height must not exceed 60% of the device height
		if (itemCount > 3) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (0.6 * screenHeight));
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mItemList.setLayoutParams(params);
		} else {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mItemList.setLayoutParams(params);
		}
	}
		
	/**
	 * @param json Object corresponding to a result value.
	 * 
	 * @return List<OverlayItem> A list object containing all OverlayItem products corresponding to an Winch Object, or null
	 */
	
	public List<OverlayItem> getOverlayItemList(JSONObject json) {
		
		List<OverlayItem> list = null;
		
		/* Only Winch results can correspond to a page value */
		if (currentResult.getType() == Integer.MIN_VALUE) {
			try {
				list = new ArrayList<OverlayItem>();
				/* Get the product array corresponding to this page (using the src page property) */
				JSONArray productsArray = json.getJSONArray(propProducts);
				int len = productsArray.length();
								
				for (int i = 0; i < len; i++) {
					/* Allocates objects with the given Json content then add it to the array */
					Gson gson = new Gson();
					OverlayItem p = gson.fromJson(productsArray.getString(i), OverlayItem.class);
					p.setMerchant(mMerchant);
					p.setCatalogId(mCatalogID);
					p.setCatalogTitle(mCatalogName);
					String currencyCode = UIUtils.getCurrentCurrencyCode();
					p.setCurrencyCode(currencyCode);
					list.add(p);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed product array discards any items already parsed and returns null,
				// never a partial list.
				list = null;
			}
		}
		
		return list;
	}
		
	/**
	 * Rebinds the visible rows, which re-runs getView's wishlist check for each one.
	 */
	public void updateList() {		
		mResultAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The position comes from the tag that getView set on the tapped button. The properties are
	 * built before the branch so the add and remove events share them. Afterwards only the tapped
	 * row's buttons are flipped, instead of rebinding the whole list.
	 */
	public void wishlistAction(int position, boolean add) {
		
		OverlayItem i = mResultAdapter.getItem(position);
		/* MIXPANEL TRACK - PRODUCT ADD/REMOVE TO/FROM WISHLIST EVENT */
		JSONObject properties = new JSONObject();
		try {
			properties.put("Action Source", "scanner");
			properties.put("Merchant", mMerchant);
			properties.put("Catalog Title", mCatalogName);
			properties.put("Product Title", i.getTitle());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (add) {
			WinchUtils.addItemToWishlist(Overlay.sWinch, mCurrentWishlist, i);
			Overlay.mMixpanel.track("Product Added To Wishlist", properties);
		} else {
			// Removal uses the same uid:catalogId key that the adapter checks.
			String id = i.getUid().concat(":").concat(i.getCatalogId());
			WinchUtils.removeItemFromWishlist(mCurrentWishlist, id);
			Overlay.mMixpanel.track("Product Removed From Wishlist", properties);
		}
		// After an add, !add is false, so the add button hides and the checked button shows; after
		// a remove, the reverse.
		updateCell(position, !add);
	}
	
	public void updateCell(int position, boolean isAddButtonVisible) {
		
		// ListView children are only the visible rows, so the adapter position is offset by the
		// first visible position; for example, position 7 with first visible position 5 is child
		// 2.
		View v = mItemList.getChildAt(position - mItemList.getFirstVisiblePosition());
		ImageButton addButton = (ImageButton) v.findViewById(R.id.add_to_wishlist);
		ImageButton removeButton = (ImageButton) v.findViewById(R.id.wishlist_checked);
		addButton.setVisibility((isAddButtonVisible) ? View.VISIBLE : View.GONE);
		removeButton.setVisibility((isAddButtonVisible) ? View.GONE : View.VISIBLE);
	}
}
