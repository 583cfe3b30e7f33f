/*
 * Lists the catalogs of the stored country. With no stored country it sends the user to the
 * country switcher, and on an unsupported device it stops early. A tap on a synced catalog opens
 * ScanActivity. A tap on an unsynced one, when no sync is running, starts a GlobalSync of that
 * catalog's meta, thumbnail and medium namespaces, with this activity as listener. mSyncingCatalog
 * is the shared state: it blocks new syncs, search expansion and country switching. endSync clears
 * it on both success and failure. On success the catalog is marked synced and opened with the
 * first-launch flag.
 */
package ms.overlay.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.calvidex.android.CalvidexError;
import com.calvidex.android.Scanner;
import com.calvidex.showcaseview.OnShowcaseEventListener;
import com.calvidex.showcaseview.ShowcaseView;
import com.calvidex.util.GlobalSync;

import io.winch.android.WinchError;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import ms.overlay.R;
import ms.overlay.core.Overlay;
import ms.overlay.model.CatalogItem;
import ms.overlay.util.AlertDialogUtils;
import ms.overlay.util.IntentUtils;
import ms.overlay.util.MixpanelUtils;
import ms.overlay.util.PrefUtils;
import ms.overlay.util.ToastUtils;
import ms.overlay.util.UIUtils;
import ms.overlay.util.WinchUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: the catalogs of the chosen country. A tap opens a downloaded catalog in the
 * scanner, or downloads it first; one download runs at a time.
 */
public class CatalogListActivity extends Activity implements OnShowcaseEventListener, GlobalSync.Listener {
    public static long LAST_SYNC;

    private CatalogListAdapter mAdapter;
    /**
     * Every visible catalog of the country; the adapter shows its own copy, which filtering
     * narrows.
     */
    private List<CatalogItem> mCatalogItems;
    private ListView mListView;
    private View mSearchEmptyView;
    /**
     * The id stored in preferences. onCreate leaves this activity when it is null.
     */
    private String mCountryId;
    /**
     * The catalog being downloaded, null when no download runs.
     */
    private CatalogItem mSyncingCatalog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After the dialog, onCreate returns with no content view and every field still null.
        if (!Scanner.isDeviceCompatible(this)) {
            AlertDialogUtils.displayDeviceIncomptiblePromp(this);
            return;
        }

        mCountryId = PrefUtils.getCurrentCountryID(this);
        if (mCountryId == null) {
            // finish follows startActivity, so pressing back in the switcher does not come back
            // here.
            startActivity(new Intent(this, CountrySwitcherActivity.class));
            finish();
            return;
        }

        // Prices are shown in the currency of the chosen country.
        Locale countryLocale = new Locale("", PrefUtils.getCurrentCountryCode(this));
        UIUtils.setCurrentCurrencyCode(Currency.getInstance(countryLocale).getCurrencyCode());

        setContentView(R.layout.activity_catalog_list);
        mListView = (ListView) findViewById(R.id.catalog_list);
        mSearchEmptyView = findViewById(R.id.search_result_empty);

        // Read once here and not refreshed while the activity lives.
        mCatalogItems = WinchUtils.getCatalogList(Overlay.sWinch, mCountryId);
        mAdapter = new CatalogListAdapter(this, new ArrayList<CatalogItem>(mCatalogItems), this);
        // The tutorial overlay is flagged on only until at least one catalog of this country has
        // been synced.
        mAdapter.setShowcaseDrawFlag(!WinchUtils.hasSyncedAtLeastOneCatalog(Overlay.sWinch, mCountryId));
        mListView.setAdapter(mAdapter);

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.app_title);
        // Example: one catalog picks the singular string, while 0 or 5 pick the plural. The count
        // fills the format argument.
        int subtitleId = mCatalogItems.size() == 1 ? R.string.app_subtitle_single : R.string.app_subtitle_plural;
        actionBar.setSubtitle(getString(subtitleId, mCatalogItems.size()));

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's filtered list, not mCatalogItems, so this is
                // the row that was tapped.
                CatalogItem item = mAdapter.getItem(position);
                if (WinchUtils.isCatalogSynced(Overlay.sWinch, mCountryId, item.getId())) {
                    openCatalog(item, false);
                } else if (mSyncingCatalog == null) {
                    syncCatalog(item);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_catalog_list, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the query as handled, so the SearchView does not launch a
                // search intent.
                filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke, not only on submit.
                filter(newText);
                return true;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // No search while a catalog downloads; onOptionsItemSelected shows the toast.
                return mSyncingCatalog == null;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search view restores the whole list.
                removeFilter();
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True by default; only the default branch asks the superclass.
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.search:
            // Selection still arrives when expansion is refused, so the toast tells the user why.
            if (mSyncingCatalog != null) {
                ToastUtils.show(this, R.string.toast_wait_for_sync_search_button);
            }
            break;
        case R.id.wish_list:
            startActivity(new Intent(this, WishListActivity.class));
            // The same push-left transition is used when a catalog is opened.
            overridePendingTransition(R.anim.enter_push_left, R.anim.exit_push_left);
            break;
        case R.id.country_switcher:
            if (mSyncingCatalog != null) {
                ToastUtils.show(this, R.string.toast_wait_for_sync_country_button);
            } else {
                // The switcher opens a fresh catalog list when it is done.
                startActivity(new Intent(this, CountrySwitcherActivity.class));
                finish();
            }
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void filter(String query) {
        // An empty query, as after clearing the box, shows the full list again.
        if (TextUtils.isEmpty(query)) {
            removeFilter();
        } else {
            // filterList returns the number of matches. With 0 matches the list is swapped for the
            // empty-result view.
            showList(mAdapter.filterList(mCatalogItems, query) > 0);
        }
    }

    private void removeFilter() {
        // The adapter is handed the full list to copy back.
        mAdapter.removeFilter(mCatalogItems);
        showList(true);
    }

    private void showList(boolean show) {
        mListView.setVisibility(show ? View.VISIBLE : View.GONE);
        mSearchEmptyView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void openCatalog(CatalogItem item, boolean firstLaunch) {
        Intent intent = new Intent(this, ScanActivity.class);
        intent.putExtra(IntentUtils.MERCHANT_NAME, item.getMerchant());
        intent.putExtra(IntentUtils.CATALOG_ID, item.getId());
        intent.putExtra(IntentUtils.CATALOG_TITLE, item.getTitle());
        // firstLaunch is true only when the catalog opens straight after its download.
        intent.putExtra(IntentUtils.FIRST_LAUNCH, firstLaunch);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_push_left, R.anim.exit_push_left);

        JSONObject properties = new JSONObject();
        // If the properties cannot be built, the error is only printed, and the event is still
        // tracked with whatever was put.
        try {
            properties.put(MixpanelUtils.P_MERCHANT, item.getMerchant());
            properties.put(MixpanelUtils.P_CATALOG_TITLE, item.getTitle());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Overlay.mMixpanel.track(MixpanelUtils.E_CATALOG_OPENED, properties);
    }

    private void syncCatalog(CatalogItem item) {
        String id = item.getId();
        // Set before the launch. This blocks taps, search and switching during the download, and
        // it tells onGlobalSyncComplete which catalog finished.
        mSyncingCatalog = item;
        // The adapter uses this id to mark the row being downloaded.
        mAdapter.updateCurrentCatelogId(id);
        try {
            // The arguments are namespace and policy pairs. A fresh GlobalSync is made each time
            // because its flags never reset.
            new GlobalSync().launchSync(this, Overlay.sScanner, Overlay.sWinch,
                    WinchUtils.getMetaName(id), "DEFAULT",
                    WinchUtils.getThumbName(id), "DEFAULT",
                    WinchUtils.getMediumName(id), "WEAK");
        } catch (WinchError e) {
            // A launch error takes the same path as a callback failure: a toast, then endSync. If
            // Winch throws here, the scanner sync never started.
            onGlobalSyncFailed(e);
        }
    }

    private void endSync() {
        mSyncingCatalog = null;
        // null tells the adapter that no row is downloading.
        mAdapter.updateCurrentCatelogId(null);
    }

    @Override
    public void onGlobalSyncProgress(float progress) {
        // Example: 0.45 becomes 45. The cast truncates, so 0.999 shows 99.
        mAdapter.updateProgress((int) (progress * 100));
        // Redraws the rows so the downloading row shows the new value.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onGlobalSyncComplete() {
        // Read before endSync clears it.
        CatalogItem item = mSyncingCatalog;
        // The marker that isCatalogSynced looks for.
        try {
            String ns = String.format(WinchUtils.OV_CATALOG_SYNC_STATE, mCountryId);
            // If the marker cannot be written, the catalog still opens now, but isCatalogSynced
            // will not find it, so a later tap downloads it again.
            Overlay.sWinch.getNamespace(ns).put(item.getId(), WinchUtils.SYNCED.getBytes());
        } catch (WinchError e) {
            e.printStackTrace();
        }
        // endSync runs before openCatalog, so the sync state is already clear when ScanActivity
        // starts.
        endSync();
        openCatalog(item, true);
    }

    @Override
    public void onGlobalSyncFailed(Exception error) {
        // Exceptions of any other type show nothing, but they still end the sync.
        if (error instanceof WinchError) {
            ToastUtils.show(this, (WinchError) error, true, true);
        } else if (error instanceof CalvidexError) {
            ToastUtils.show(this, (CalvidexError) error, true, true);
        }
        endSync();
    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {
        // Tracked with no properties.
        Overlay.mMixpanel.track(MixpanelUtils.E_TUTORIAL_DISMISSED, null);
    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {
    }
}
