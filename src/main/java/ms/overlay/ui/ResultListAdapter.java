/*
 * Backs the scanner's product ListView. It holds the OverlayItem products for one scanned page and
 * binds each one to a recycled row showing title, subtitle, price, thumbnail and a wishlist
 * toggle. The constructor resolves the current country's wishlist namespace once. getView then
 * checks each item's uid:catalogId key against that namespace to choose which of the two wishlist
 * buttons is shown. The list passed to the constructor is later cleared and refilled in place by
 * updateData, so the adapter and its caller share that one List object.
 */
package ms.overlay.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.calvidex.views.MSTextView;

import io.winch.android.Namespace;
import io.winch.android.util.AsyncImageView;

import java.util.List;
import java.util.Locale;

import ms.overlay.R;
import ms.overlay.core.Overlay;
import ms.overlay.model.OverlayItem;
import ms.overlay.util.PrefUtils;
import ms.overlay.util.UIUtils;
import ms.overlay.util.WinchUtils;

public class ResultListAdapter extends BaseAdapter {
	
	/**
	 * Shared with the caller that passed it in; updateData changes its contents in place and never
	 * swaps the reference.
	 */
	private List<OverlayItem> mOverlayItems;
	private LayoutInflater mLayoutInflater;
	/**
	 * Resolved once at construction, so every row is checked against the wishlist of the country
	 * saved in preferences at that moment.
	 */
	private Namespace mCurrentWishlist;
	
	public ResultListAdapter(Context context, List<OverlayItem> overlayItems) {
		
		this.mLayoutInflater = LayoutInflater.from(context);
		this.mOverlayItems = overlayItems;
		String currentCountryID = PrefUtils.getCurrentCountryID(context);
		String ns = String.format("__wishlistv2:%s", currentCountryID);
		mCurrentWishlist = Overlay.sWinch.getNamespace(ns);
	}
	
	public void updateData(List<OverlayItem> resultItems) {
		
		// Copies resultItems into the shared list in place; the notifyDataSetChanged call that
		// follows makes the ListView rebind its visible rows.
		mOverlayItems.clear();
		mOverlayItems.addAll(resultItems);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		return (mOverlayItems == null) ? 0 : mOverlayItems.size();
	}

	@Override
	public OverlayItem getItem(int position) {
		
		return mOverlayItems.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Positions double as IDs, so an ID names a slot, not a product, and changes meaning after
		// each updateData.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		OverlayItem item = mOverlayItems.get(position);
		ViewHolder viewHolder;
		
		// Only a freshly inflated row does the findViewById lookups; a recycled row reuses the
		// ViewHolder stored in its tag.
		if (v == null) {
			v = mLayoutInflater.inflate(R.layout.item_result_list, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.itemTitle = (MSTextView) v.findViewById(R.id.item_title);
			viewHolder.itemSubtitle = (MSTextView) v.findViewById(R.id.item_subtitle);
			viewHolder.itemImage = (AsyncImageView) v.findViewById(R.id.item_image);
			viewHolder.itemPrice = (MSTextView) v.findViewById(R.id.item_price);
			viewHolder.addToWishlist = (ImageButton) v.findViewById(R.id.add_to_wishlist);
			viewHolder.checkedButton = (ImageButton) v.findViewById(R.id.wishlist_checked);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		
		/* used to give positions of the product when he add or remove it to/from the wishlist */
		viewHolder.addToWishlist.setTag(Integer.valueOf(position));
		viewHolder.checkedButton.setTag(Integer.valueOf(position));
		
		// A missing title or subtitle falls back to a placeholder string; a present one is
		// upper-cased with the device locale.
		if (item.getTitle() != null) {
			viewHolder.itemTitle.setText(item.getTitle().toUpperCase(Locale.getDefault()));
		} else
			viewHolder.itemTitle.setText(R.string.item_no_title);
		if (item.getSubtitle() != null) {
			viewHolder.itemSubtitle.setText(item.getSubtitle().toUpperCase(Locale.getDefault()));
		} else
			viewHolder.itemSubtitle.setText(R.string.item_no_subtitle);
		// A price of exactly 0 is treated as absent and shows the no-price string instead of a
		// currency value.
		if (item.getPrice() != 0) {
			viewHolder.itemPrice.setText(UIUtils.getCurrencyString(item.getPrice()));
		} else
			viewHolder.itemPrice.setText(R.string.item_no_price);
		// The thumbnail comes from the catalog's ':thumb' namespace, keyed by item uid, with
		// R.drawable.stub shown until it loads; for example, catalog 'c1' reads namespace
		// 'c1:thumb'.
		viewHolder.itemImage.loadImage(Overlay.sWinch.getNamespace(String.format("%s:thumb", item.getCatalogId())), item.getUid(), R.drawable.stub);
		
		// The wishlist key is uid, ':' and catalogId, for example 'p9:c1'. Both branches set both
		// buttons, so exactly one stays visible even on a recycled row.
		if (WinchUtils.itemInWishlist(mCurrentWishlist, item.getUid().concat(":").concat(item.getCatalogId()))) {
			viewHolder.addToWishlist.setVisibility(View.GONE);
			viewHolder.checkedButton.setVisibility(View.VISIBLE);
		} else {
			viewHolder.addToWishlist.setVisibility(View.VISIBLE);
			viewHolder.checkedButton.setVisibility(View.GONE);
		}
			
		return v;
	}
	
	/**
	 * The ViewHolder pattern avoids intensive resource consumption. With this pattern, the adapter reduces calls to findViewById().
	 * 
	 */
	static class ViewHolder {

		MSTextView itemTitle;
		MSTextView itemSubtitle;
		AsyncImageView itemImage;
		MSTextView itemPrice;
		ImageButton addToWishlist;
		ImageButton checkedButton;
	}
}
