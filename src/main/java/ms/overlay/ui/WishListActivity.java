/*
 * Lists the wishlist saved for the current country, lets the user open an item's page, share or
 * delete it from a context menu, and filter the list by merchant. Items are read from the
 * namespace "__wishlistv2:<country id>" through WinchUtils, and each filter change reads them
 * again and hands them to the WishListAdapter, which holds what the list shows. Filter state lives
 * in mFilterIndex and mFilteredMerchant and is reapplied on each resume. Deleting removes the item
 * from storage and the adapter, then slides the remaining rows into their new places from tops
 * recorded before the removal. User actions are tracked as Mixpanel events.
 */
package ms.overlay.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.calvidex.views.MSTextView;

import io.winch.android.Namespace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ms.overlay.R;
import ms.overlay.core.Overlay;
import ms.overlay.model.OverlayItem;
import ms.overlay.util.PrefUtils;
import ms.overlay.util.ToastUtils;
import ms.overlay.util.WinchUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WishListActivity extends Activity {
	private WishListAdapter mAdapter;	
	private ListView mListView;
	private Namespace mCurrentWishlist;
	/**
	 * Used inside anonymous listeners, where this refers to the listener rather than the activity.
	 */
	private Activity mActivity = this;
	private List<OverlayItem> mWishlistItems;
	private LinearLayout mEmptyBlock;
	private RelativeLayout mListHeader;
	
	/**
	 * -1 means no merchant filter; otherwise it is the row the user picked in the filter dialog,
	 * passed back as the dialog's checked row.
	 */
	private int mFilterIndex = -1;
	private String mFilteredMerchant = null;
	private MenuItem mFilterButton = null;
	private MSTextView mListTitle = null;

	/**
	 * Row tops keyed by item uid, filled just before a removal and cleared once the next layout
	 * pass has started the animations.
	 */
	private HashMap<String, Integer> mItemIdTopMap = new HashMap<String, Integer>();
	/**
	 * Milliseconds each row takes to slide into place after a removal.
	 */
	private static final int MOVE_DURATION = 150;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wish_list);
		
		ActionBar actionBar = getActionBar();
        actionBar.setTitle(getString(R.string.activity_wishlist_title).toUpperCase(Locale.getDefault()));
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		mListTitle = (MSTextView) findViewById(R.id.wishlist_title);
		mEmptyBlock = (LinearLayout) findViewById(R.id.wishlist_empty);
		mListHeader = (RelativeLayout) findViewById(R.id.wishlist_header);
		
		String currentCountryID = PrefUtils.getCurrentCountryID(this);
		// For country id fr this is __wishlistv2:fr, so each country keeps its own wishlist.
		String ns = String.format("__wishlistv2:%s", currentCountryID);
		mCurrentWishlist = Overlay.sWinch.getNamespace(ns);
		mWishlistItems = WinchUtils.getWishlistItems(mCurrentWishlist);
		
		mListView = (ListView) findViewById(R.id.wishlist);
		mListView.setAdapter(new WishListAdapter(this, mWishlistItems, this));
		mAdapter = (WishListAdapter) mListView.getAdapter();
		registerForContextMenu(mListView);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		OverlayItem item = mAdapter.getItem(position);
	    		
	    		// Only items with a valid info URL open WebViewActivity, which reads the item back
	    		// from the overlay_item extra; other items only show a toast.
	    		if (URLUtil.isValidUrl(item.getInfoURL())) {
					Intent intent = new Intent(mActivity, WebViewActivity.class);
					intent.putExtra("overlay_item", item);
					mActivity.startActivity(intent);
					overridePendingTransition(R.anim.enter_push_left, R.anim.exit_push_left);

					JSONObject properties = new JSONObject();
					try {
						properties.put("Action Source", "wishlist");
						properties.put("Merchant", item.getMerchant());
						properties.put("Catalog Title", item.getCatalogTitle());
						properties.put("Product Title", item.getTitle());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Overlay.mMixpanel.track("Product Page Viewed", properties);
				} else {
					ToastUtils.show(mActivity, R.string.toast_invalid_url);
				}
	    	}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.wishlist_action, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		// info.position is the adapter position of the long-pressed row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		switch (item.getItemId()) {
		case R.id.share_wishlist_item:
			shareItem(info.position);
			break;
		case R.id.delete_wishlist_item:
			removeItem(info.position);
			break;
		default:
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_wish_list, menu);
		
		mFilterButton = menu.findItem(R.id.merchant_filter_button);
		
		// The filter has nothing to offer on an empty wishlist; onResume and setWishlistEmptyView
		// toggle it later, checking for null since the menu may not exist yet.
		if (WinchUtils.isEmpty(mCurrentWishlist)) mFilterButton.setVisible(false);
		return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, CatalogListActivity.class);
			// CLEAR_TOP with SINGLE_TOP returns to a running catalog list instance and drops
			// activities above it instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.enter_push_right, R.anim.exit_push_right);
			break;
		case R.id.merchant_filter_button:
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(getString(R.string.merchant_filter_dial_title));
		    // The dialog lists merchants of the current items with mFilterIndex checked; on a pick
		    // the list is built again to read the chosen name at that index.
		    builder.setSingleChoiceItems(getMerchantList(), mFilterIndex, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int which) {
		               				mFilterIndex = which;
		               				mFilteredMerchant = getMerchantList()[which].toString();
		               				setFilter(mFilteredMerchant);
				           			dialog.dismiss();
				           			
				           			JSONObject properties = new JSONObject();
				           			try {
				           				properties.put("Merchant", mFilteredMerchant);
				           			} catch (JSONException e) {
				           				e.printStackTrace();
				           			}
				           			Overlay.mMixpanel.track("Wishlist Filtered", properties);
		               }
		    });
		    
		    // The negative button shows every merchant again and is tracked as the merchant all.
		    builder.setNegativeButton(getString(R.string.all_merchant), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
					removeFilter();
					
					JSONObject properties = new JSONObject();
					try {
						properties.put("Merchant", "all");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Overlay.mMixpanel.track("Wishlist Filtered", properties);
					}
        	});
		    
		    builder.show();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume, and the list is filled again with freshly read items, through
		// the stored filter if there is one.
		if (WinchUtils.isEmpty(mCurrentWishlist)) {
			setWishlistEmptyView();
		} else {
			if (mFilterButton != null) mFilterButton.setVisible(true);
			mEmptyBlock.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mListHeader.setVisibility(View.VISIBLE);
			// -1 shows all items; otherwise the stored merchant is reapplied, and setFilter falls
			// back to all items if none of that merchant's items remain.
			if (mFilterIndex == -1) removeFilter();
			else setFilter(mFilteredMerchant);
		}		
	}
	
	@Override public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.enter_push_right, R.anim.exit_push_right);
	}
	
	protected void setWishlistEmptyView() {
		if (mFilterButton != null) mFilterButton.setVisible(false);
		mEmptyBlock.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		mListHeader.setVisibility(View.GONE);
	}
	
	private void setFilter(String filteredMerchant) {
		if (filteredMerchant != null) {
			// filterList returns how many items match; zero, as after the merchant's last item was
			// deleted elsewhere, clears the filter instead of showing an empty list. A null
			// merchant changes nothing.
			if (mAdapter.filterList(WinchUtils.getWishlistItems(mCurrentWishlist), filteredMerchant) > 0) {
				mListTitle.setText(filteredMerchant);
			} else {
				removeFilter();
			}
		}
	}
	
	private void removeFilter() {
		mFilterIndex = -1;
		mFilteredMerchant = null;
		mListTitle.setText(getString(R.string.all_merchant));
		// Reloads every stored item into the adapter, with the title reset to the all-merchants
		// label and the stored choice cleared.
		mAdapter.removeFilter(WinchUtils.getWishlistItems(mCurrentWishlist));
	}
	
	private CharSequence[] getMerchantList() {
		CharSequence[] merchantsList = null;
		
		if (!WinchUtils.isEmpty(mCurrentWishlist)) {
			List<OverlayItem> currentItems = WinchUtils.getWishlistItems(mCurrentWishlist);
			
			List<String> merchants = new ArrayList<String>();
			
			for (OverlayItem item : currentItems) {
				merchants.add(item.getMerchant());
			}
			
			// Duplicates collapse here, so a merchant with three items appears once; order follows
			// HashSet iteration, not the wishlist order. Null is returned when the wishlist is
			// empty.
			Set<String> uniqueMerchants = new HashSet<String>(merchants);
			
			// Conversion from Set<String> to CharSequence[]
			merchantsList = uniqueMerchants.toArray(new CharSequence[uniqueMerchants.size()]);
		}
		
		return merchantsList;
	}
	
	private void shareItem(int position) {
		OverlayItem item = mAdapter.getItem(position);
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
			
		String appUrl = String.format("http://play.google.com/store/apps/details?id=%s", getPackageName());
		String shareContent = String.format(getString(R.string.share_content), item.getTitle(), item.getInfoURL(), appUrl);
		
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
		// Goes through a system chooser, so the chosen service is not known here and is logged as
		// Other.
		startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
		
		JSONObject properties = new JSONObject();
		try {
			properties.put("Action Source", "wishlist");
			properties.put("Merchant", item.getMerchant());
			properties.put("Catalog Title", item.getCatalogTitle());
			properties.put("Product Title", item.getTitle());
			properties.put("Service Name", "Other");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Overlay.mMixpanel.track("Product Shared", properties);
	}
	
	public void removeItem(int position) {
		OverlayItem item = mAdapter.getItem(position);
		// Storage keys are uid then catalog id, so uid 17 in catalog 42 is 17:42.
		String id = new StringBuilder(String.valueOf(item.getUid())).append(":").append(item.getCatalogId()).toString();
		WinchUtils.removeItemFromWishlist(mCurrentWishlist, id);
		
		int visiblePosition = mListView.getFirstVisiblePosition();
        // ListView children cover only visible rows, so the child index is position minus the
        // first visible position: position 7 with row 5 at the top is child 2.
        View currentView = mListView.getChildAt(position - visiblePosition);
        animateRemoval(mListView, currentView);
        
        // Once the list is empty the filter is cleared, which reloads all stored items; the empty
        // view appears only if storage is empty too, so deleting a filtered merchant's last item
        // falls back to the other merchants.
        if (mWishlistItems.size() == 0) {
        	removeFilter();
        	if (WinchUtils.isEmpty(mCurrentWishlist)) setWishlistEmptyView();
        }
        
        JSONObject properties = new JSONObject();
		try {
			properties.put("Action Source", "wishlist");
			properties.put("Merchant", item.getMerchant());
			properties.put("Catalog Title", item.getCatalogTitle());
			properties.put("Product Title", item.getTitle());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Overlay.mMixpanel.track("Product Removed From Wishlist", properties);
	}
	
	private void animateRemoval(final ListView listview, View viewToRemove) {
        int firstVisiblePosition = listview.getFirstVisiblePosition();
        
        // Remember the top of every remaining visible row before the removal
        for (int i = 0; i < listview.getChildCount(); ++i) {
            View child = listview.getChildAt(i);
            int position = firstVisiblePosition + i;
            String itemId = mAdapter.getItem(position).getUid();
            
            if (child != viewToRemove) {
                mItemIdTopMap.put(itemId, child.getTop());
            }
        }

        // The adapter item is removed only after the old tops are recorded; the removal makes the
        // list lay out again before the next draw.
        int position = mListView.getPositionForView(viewToRemove);
        mAdapter.remove(mAdapter.getItem(position));
        
        final ViewTreeObserver observer = listview.getViewTreeObserver();
        // Runs on the next draw after that layout, when each row already sits at its new top.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
        	public boolean onPreDraw() {
        		// Removing itself first keeps this from running on every later frame.
        		observer.removeOnPreDrawListener(this);
        		boolean firstAnimation = true;
                int firstVisiblePosition = listview.getFirstVisiblePosition();
                
                if (mAdapter.getCount() > 0) {
	                for (int i = 0; i < listview.getChildCount(); ++i) {
	                    final View child = listview.getChildAt(i);
	                    int position = firstVisiblePosition + i;
	                    String itemId = mAdapter.getItem(position).getUid();
	                    Integer startTop = mItemIdTopMap.get(itemId);
	                    int top = child.getTop();
	                    
	                    // A row with no recorded top has just scrolled into view; it is treated as
	                    // coming from one row below, or from one row above for the first child.
	                    // With row height 100 and divider 2, child 1 at new top 102 starts at 204.
	                    if (startTop == null) {
	                        int childHeight = child.getHeight() + listview.getDividerHeight();
	                        startTop = top + (i > 0 ? childHeight : -childHeight);
	                    }
	                    
	                    // Each moved row is drawn displaced by delta and slides back to 0, so it
	                    // appears to travel from its old place; rows that kept their top get no
	                    // animation.
	                    int delta = startTop - top;
	                    
	                    if (delta != 0) {
	                    	// Only the first animation started re-enables the list at its end, so
	                    	// the runnable runs once per removal.
	                    	Runnable runOnEnd = firstAnimation ? new Runnable() {
	                            public void run() {
	                            	mListView.setEnabled(true);
                            	}
	                        } : null;
	                        firstAnimation = false;
	                        moveView(child, 0, 0, delta, 0, runOnEnd);
	                    }
	                }
                }
                
                mItemIdTopMap.clear();
                // Returning true lets this frame draw.
                return true;
            }
        });
    }
	
	/**
	 * Animates translation with a separate ObjectAnimator per axis; endAction goes to the X
	 * animator if one runs, else to the Y one, so it fires at most once. animateRemoval passes
	 * equal X values, so only Y animates.
	 */
	private void moveView(View view, float fromX, float toX, float fromY, float toY, Runnable endAction) {
        view.animate().setDuration(MOVE_DURATION);
        
        if (fromX != toX) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationX", fromX, toX);
            anim.setDuration(MOVE_DURATION);
            anim.start();
            setAnimatorEndAction(anim, endAction);
            endAction = null;
        }
        
        if (fromY != toY) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationY", fromY, toY);
            anim.setDuration(MOVE_DURATION);
            anim.start();
            setAnimatorEndAction(anim, endAction);
        }
    }
	
	private void setAnimatorEndAction(Animator animator, final Runnable endAction) {
        // A null action adds no listener.
        if (endAction != null) {
        	animator.addListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    endAction.run();
                }
            });
        }
    }
	
	/**
	 * Empty Animation.AnimationListener, so a subclass overrides only the callbacks it needs.
	 */
	static class AnimationListenerAdapter implements Animation.AnimationListener {
        public void onAnimationStart(Animation animation) { }
        public void onAnimationRepeat(Animation animation) { }
        public void onAnimationEnd(Animation animation) { }
    }
}
