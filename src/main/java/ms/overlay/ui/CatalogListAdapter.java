/*
 * Shows catalogs as list rows, sorted by numeric id with the highest first, and reflects one
 * ongoing catalog sync. While mSyncingCatalogId is set, only that catalog's row is enabled and
 * shows the progress from updateProgress, and every other row is greyed out. Each row's cover
 * comes from a per-country namespace, and a synced badge comes from WinchUtils. Every
 * notifyDataSetChanged re-sorts the list first. filterList and removeFilter rewrite the same list
 * object in place. An onboarding showcase can be drawn once over the first row's cover.
 */
package ms.overlay.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calvidex.showcaseview.OnShowcaseEventListener;
import com.calvidex.showcaseview.ShowcaseView;
import com.calvidex.showcaseview.targets.ViewTarget;

import io.winch.android.Namespace;
import io.winch.android.util.AsyncImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ms.overlay.R;
import ms.overlay.core.Overlay;
import ms.overlay.model.CatalogItem;
import ms.overlay.util.PrefUtils;
import ms.overlay.util.Utils;
import ms.overlay.util.WinchUtils;

public class CatalogListAdapter extends BaseAdapter implements OverlayListInterface<CatalogItem> {
    /**
     * Shared with the caller, not copied: sortList, filterList and removeFilter reorder, clear and
     * refill this same list object.
     */
    private List<CatalogItem> mCatalogItems;
    private LayoutInflater mLayoutInflater;
    /**
     * Last percentage given to updateProgress; only the row whose id equals mSyncingCatalogId
     * shows it.
     */
    private int mSyncProgress;
    /**
     * Id of the catalog being synced, or null when none; it drives enabling, row state and the
     * view-type choice.
     */
    private String mSyncingCatalogId = null;
    private Activity mActivity;
    /**
     * Limits the onboarding showcase to one insertion for this adapter's lifetime, although
     * getView binds row 0 many times.
     */
    private boolean mHasDrawnOnboardingView = false;
    private boolean mShouldDrawShowcaseView;
    private OnShowcaseEventListener mShocaseviewListener;

    /**
     * Keeps the looked-up child views on the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        CatalogListCell cell;
        AsyncImageView catalogImage;
    }

    public CatalogListAdapter(Activity activity,
                              List<CatalogItem> items,
                              OnShowcaseEventListener showcaseviewListener) {
        mLayoutInflater = LayoutInflater.from(activity);
        mCatalogItems = items;
        mActivity = activity;
        mShocaseviewListener = showcaseviewListener;
        // The list is sorted before the first layout as well as on each refresh.
        sortList();
    }

    public void setShowcaseDrawFlag(boolean flag) {
        mShouldDrawShowcaseView = flag;
    }

    @Override
    public void notifyDataSetChanged() {
        // Re-sorting before each refresh keeps descending id order after updateItems, filtering
        // and sync-id changes.
        sortList();
        super.notifyDataSetChanged();
    }

    @Override
    public CatalogItem getItem(int position) {
        return mCatalogItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * While a catalog is syncing, only the cell of that catalog stays enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        boolean res;
        if (mSyncingCatalogId == null) {
            res = true;
        } else {
            String itemId = mCatalogItems.get(position).getId();
            res = mSyncingCatalogId.equals(itemId);
        }
        return res;
    }

    @Override
    public int getCount() {
        return mCatalogItems == null ? 0 : mCatalogItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // force the items to be entirely recreated so that the cell
        // representing the currently synced catalog
        // will be recreated even if recycled (Android < JellyBean only)
        String itemId = mCatalogItems.get(position).getId();
        if (mSyncingCatalogId != null && !Utils.hasJellyBean()
                && itemId.equals(mSyncingCatalogId)) {
            // The list does not recycle this row's view.
            return IGNORE_ITEM_VIEW_TYPE;
        }

        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CatalogItem item = mCatalogItems.get(position);
        View view = convertView;
        ViewHolder viewHolder;

        // A new row is inflated and its cell initialised once; a recycled row reuses the holder
        // stored on its tag.
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.item_catalog_list, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.cell = (CatalogListCell) view.findViewById(R.id.catalog_list_cell);
            viewHolder.cell.init(mActivity);
            viewHolder.catalogImage = (AsyncImageView) view.findViewById(R.id.catalog_cover);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        String countryId = PrefUtils.getCurrentCountryID(mActivity);
        // Covers live in a per-country namespace, e.g. country id 33 gives 0:catalogs:33:covers,
        // so the current country is read on every bind.
        String namespaceName = String.format("0:catalogs:%s:covers", countryId);
        Namespace coverNamespace = Overlay.sWinch.getNamespace(namespaceName);
        viewHolder.cell.loadImage(coverNamespace, String.valueOf(item.getId()));

        if (WinchUtils.isCatalogSynced(Overlay.sWinch,
                                       PrefUtils.getCurrentCountryID(mActivity),
                                       item.getId())) {
            viewHolder.cell.setSyncMark(true);
        } else {
            viewHolder.cell.setSyncMark(false);
        }

        // There are three states. With no sync, any progress label is removed and the tint
        // cleared. The syncing row shows progress. Every other row is cleared and tinted as
        // disabled. Each branch resets what a recycled row may carry from another row's state.
        if (mSyncingCatalogId == null) {
            viewHolder.cell.cleanState();
            viewHolder.cell.setStillState();
        } else if (mSyncingCatalogId.equals(item.getId())) {
            viewHolder.cell.setProgress(mSyncProgress);
        } else {
            viewHolder.cell.cleanState();
            viewHolder.cell.setDisabledState();
        }

        // Runs at most once per adapter, only when the flag is set and row 0 is bound; the
        // showcase points at that row's cover.
        if (mShouldDrawShowcaseView && !mHasDrawnOnboardingView && position == 0) {
            ShowcaseView.ConfigOptions conf = new ShowcaseView.ConfigOptions();
            ViewTarget target = new ViewTarget(viewHolder.catalogImage, mActivity);
            ShowcaseView sv = ShowcaseView.insertShowcaseView(target, mActivity, R.string.onboarding_showcase_text, conf);
            sv.setOnShowcaseEventListener(mShocaseviewListener);
            mHasDrawnOnboardingView = true;
        }

        return view;
    }

    /**
     * Passing null ends the syncing state; the refresh rebinds every row to its new state.
     */
    public void updateCurrentCatelogId(String id) {
        mSyncingCatalogId = id;
        notifyDataSetChanged();
    }

    @Override
    public void updateProgress(int value) {
        // Only stores the value; it reaches the screen on the next getView, for example after
        // notifyDataSetChanged.
        mSyncProgress = value;
    }

    @Override
    public void sortList() {
        // Orders by numeric id, highest first: ids 3, 12, 7 become 12, 7, 3. Integer.valueOf
        // throws NumberFormatException for a non-numeric id.
        Collections.sort(mCatalogItems, new Comparator<CatalogItem>() {
            @Override
            public int compare(CatalogItem item1, CatalogItem item2) {
                int id1 = Integer.valueOf(item1.getId());
                int id2 = Integer.valueOf(item2.getId());

                return id1 > id2 ? -1 : 1;
            }
        });
    }

    public void updateItems(List<CatalogItem> items) {
        mCatalogItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int filterList(List<CatalogItem> unfilteredList, String searchKey) {
        List<CatalogItem> filteredList = new ArrayList<CatalogItem>();
        for (int i = 0; i < unfilteredList.size(); i++) {
            CatalogItem item = unfilteredList.get(i);
            // Case-insensitive substring match on the merchant name; an empty key matches every
            // item.
            if (item.getMerchant().toLowerCase().contains(searchKey.toLowerCase())) {
                filteredList.add(item);
            }
        }
        // With no match the shown list is left as it was and 0 is returned, so the caller can
        // handle an empty result itself.
        if (filteredList.size() != 0) {
            mCatalogItems.clear();
            mCatalogItems.addAll(filteredList);
            notifyDataSetChanged();
        }
        return filteredList.size();
    }

    @Override
    public void removeFilter(List<CatalogItem> unfilteredList) {
        // Restores the full list into the same list object, then re-sorts through
        // notifyDataSetChanged.
        mCatalogItems.clear();
        mCatalogItems.addAll(unfilteredList);
        notifyDataSetChanged();
    }
}
