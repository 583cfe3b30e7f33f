/*
 * Shows wish-list items newest first, binding each one to a row with an image, title, subtitle and
 * price. The adapter keeps its own reference to the list passed in, which is also the list handed
 * to the superclass. It sorts that list in place when constructed and again on every
 * notifyDataSetChanged. filterList and removeFilter replace the list's contents and then notify,
 * so every change ends up re-sorted before the rows are redrawn.
 */
package ms.overlay.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.calvidex.views.MSTextView;

import io.winch.android.util.AsyncImageView;
import io.winch.android.util.ImageLoadCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ms.overlay.R;
import ms.overlay.core.Overlay;
import ms.overlay.model.OverlayItem;
import ms.overlay.util.MixpanelUtils;
import ms.overlay.util.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WishListAdapter extends ArrayAdapter<OverlayItem> implements OverlayListInterface<OverlayItem> {

    /**
     * Caches a row's child views in the row's tag, so a recycled row can be rebound without
     * calling findViewById again.
     */
    static class ViewHolder {
        AsyncImageView itemImage;
        MSTextView itemTitle;
        MSTextView itemSubtitle;
        MSTextView itemPrice;
    }

    /**
     * This is the same list object given to super, so clearing, refilling or sorting it here
     * changes what the superclass sees as well.
     */
    private List<OverlayItem> mItems;
    private LayoutInflater mLayoutInflater;

    public WishListAdapter(Context context, List<OverlayItem> items, Activity activity) {
        super(context, R.layout.item_wish_list, items);

        mLayoutInflater = LayoutInflater.from(context);
        mItems = items;
        sortList();
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorting before the superclass notifies makes the redrawn rows appear in newest-first
        // order.
        sortList();
        super.notifyDataSetChanged();
    }

    @Override
    public OverlayItem getItem(int position) {
        return mItems.get(position);
    }

    /**
     * @return the number of items that is left in the list after the filtering process
     */
    @Override
    public int filterList(List<OverlayItem> list, String query) {

        // Matching is on the whole merchant name, ignoring case, not on a substring: the query
        // "acme" matches "ACME" but not "Acme Store". A null merchant throws NullPointerException.
        List<OverlayItem> filtered = new ArrayList<OverlayItem>();

        for (OverlayItem i : list) {
            if (i.getMerchant().equalsIgnoreCase(query)) filtered.add(i);
        }

        // When no item matches, the shown list stays as it was and 0 is returned, so the caller
        // can tell that the filter found nothing.
        if (filtered.size() != 0) {
            mItems.clear();
            mItems.addAll(filtered);
            notifyDataSetChanged();
        }

        return filtered.size();
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes whenever sorting or filtering moves it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        final OverlayItem item = mItems.get(position);
        ViewHolder viewHolder;

        if (v == null) {
            v = mLayoutInflater.inflate(R.layout.item_wish_list, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.itemImage = ((AsyncImageView)v.findViewById(R.id.wishlist_item_img));
            viewHolder.itemTitle = ((MSTextView)v.findViewById(R.id.wishlist_item_title));
            viewHolder.itemSubtitle = ((MSTextView)v.findViewById(R.id.wishlist_item_subtitle));
            viewHolder.itemPrice = ((MSTextView)v.findViewById(R.id.wishlist_item_price));
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)v.getTag();
        }

        // A null or empty title or subtitle is set to "" explicitly, so a recycled row does not
        // keep the previous item's text.
        if(item.getTitle() != null && !item.getTitle().equals("")) viewHolder.itemTitle.setText(item.getTitle());
        else viewHolder.itemTitle.setText("");
        if(item.getSubtitle() != null && !item.getSubtitle().equals("")) viewHolder.itemSubtitle.setText(item.getSubtitle());
        else viewHolder.itemSubtitle.setText("");
        // A price of exactly 0 counts as "no price" and leaves the price field blank.
        if(item.getPrice() != 0) viewHolder.itemPrice.setText(UIUtils.getCurrencyString(item.getCurrencyCode(), item.getPrice()));
        else viewHolder.itemPrice.setText("");

        // lets put that into a final local variable to access it in the anonymous class below
        final ViewHolder holder = viewHolder;

        // let's try to fetch the appropriate image or load a stub
        holder.itemImage.loadImage(Overlay.sWinch.getNamespace(String.format("%s:medium", item.getCatalogId())), item.getUid(), R.drawable.stub, new ImageLoadCallback() {
            @Override
            public void onImageLoadComplete() {
                // silently ignore the loading completion
            }

            @Override
            public void onImageLoadFailed() {
                // If the medium image fails, the row retries once with the thumb variant for the
                // same uid, this time with no stub and no callback.
                holder.itemImage.loadImage(Overlay.sWinch.getNamespace(String.format("%s:thumb", item.getCatalogId())), item.getUid());
            }

            @Override
            public void onImageLoadStart() {
                // silently ignore the loading start
            }
        });

        JSONObject properties = new JSONObject();

        try {
            properties.put(MixpanelUtils.P_ACTION_SOURCE, "scanner");
            properties.put(MixpanelUtils.P_MERCHANT, item.getMerchant());
            properties.put("Catalog Name", item.getCatalogTitle());
            properties.put(MixpanelUtils.P_PRODUCT_TITLE, item.getTitle());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return v;
    }

    @Override
    public void updateProgress(int progress) {

    }

    @Override
    public void sortList() {
        // The comparison result is negated, which puts larger timestamps first. With timestamps 5
        // and 9, compare(5, 9) gives -1 * -1 = 1, so 9 is placed before 5. A null timestamp on the
        // left-hand item throws NullPointerException.
        Collections.sort(mItems, new Comparator<OverlayItem>() {
            @Override
            public int compare(OverlayItem lhs, OverlayItem rhs) {
                // newest first
                return lhs.getTimestamp().compareTo(rhs.getTimestamp()) * -1;
            }
        });
    }

    @Override
    public void removeFilter(List<OverlayItem> list) {
        // The list passed in must be a separate list holding the full set of items. If it were the
        // adapter's own list, clear() would empty it before addAll could copy anything.
        mItems.clear();
        mItems.addAll(list);
        notifyDataSetChanged();
    }
}
