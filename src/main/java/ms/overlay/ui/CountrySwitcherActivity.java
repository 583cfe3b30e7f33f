/*
 * Lets the user pick a country, then syncs that country's catalog data and opens the catalog list.
 * On creation it always starts a sync of the country list and flags, and it shows the list at once
 * if it was synced before. The same SyncListener callbacks serve that sync and a later catalog
 * sync, told apart by isCountryListSync. mIsSyncing blocks further choices, and the back key's
 * move to the catalogs, while a catalog sync runs. The chosen id and code go to preferences only
 * once their data is present.
 */
package ms.overlay.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.calvidex.views.MSTextView;

import io.winch.android.SyncElement;
import io.winch.android.Winch;
import io.winch.android.WinchError;

import java.util.ArrayList;
import java.util.List;

import ms.overlay.R;
import ms.overlay.core.Overlay;
import ms.overlay.model.CountryItem;
import ms.overlay.util.PrefUtils;
import ms.overlay.util.ToastUtils;
import ms.overlay.util.UIUtils;
import ms.overlay.util.WinchUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles two kinds of sync on one listener: the country list itself (mIsFetchingCountryData true,
 * told apart by its namespace) and the catalogs of a chosen country.
 */
public class CountrySwitcherActivity extends Activity implements Winch.SyncListener {
    private CountryListAdapter mAdapter = null;
    private ListView mListView;
    private ProgressBar mSyncProgressBar;
    private List<CountryItem> mCountryItems;
    private Button mChooseButton;
    /**
     * Kept from the click until the sync callbacks, which save them once the sync completes.
     */
    private String mCurrentCountryID;
    private String mCurrentCountryCode;
    /**
     * True from the start of a country list sync until it completes or fails.
     */
    private boolean mIsFetchingCountryData;
    private RelativeLayout mListContainer;
    private boolean mIsSyncing = false;
    /**
     * Row, header and status bar heights in dp; they are multiplied by screen density to size the
     * list in pixels.
     */
    public static final int COUNTRY_LIST_ITEM_H = 90; // in dpi
    public static final int COUNTRY_LIST_HEADER_H = 125; // in dpi
    public static final int STATUS_BAR_H = 25; // in dpi

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_country_list);
        getActionBar().hide();

        this.mListContainer = (RelativeLayout)findViewById(R.id.country_list_container);
        this.mListView = (ListView)findViewById(R.id.country_list);
        this.mSyncProgressBar = (ProgressBar)findViewById(R.id.country_sync_progress);

        // Runs even when the list was synced earlier, so a stored list is refreshed and rebuilt
        // when this sync completes.
        syncCountryList();

        if (PrefUtils.isCountryListSynced(this)) {
            this.mListView.setVisibility(View.VISIBLE);
            this.setUpCountryList();
        }
    }

    @Override
    public void onBackPressed() {
        // The default handling finishes this activity; with a stored country the catalog list is
        // then opened, unless a catalog sync is still running.
        super.onBackPressed();

        if (PrefUtils.getCurrentCountryID(this) != null) {
            if (!mIsSyncing) {
                loadCatalogList();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Winch and the other singletons are shut down
        // if the user has not chosen a country.
        String lastContryId = PrefUtils.getCurrentCountryID(this);
        // The shared sync, analytics and image-loading services are shut down here only when no
        // country is stored in preferences.
        if (lastContryId == null) {
            Overlay.sWinch.cancelAll();
            Overlay.mMixpanel.flush();
            Overlay.sImageLoader.close();
            try {
                Overlay.sWinch.close(); // release all resources
            } catch (WinchError e) {
                e.printStackTrace();
            }
        }
    }

    // sync country list
    public void onRetrySyncCountryList(View v) {
        syncCountryList();
    }

    private void syncCountryList() {
        try {
            Overlay.sWinch.sync(this, "0:countries:meta", "DEFAULT", "0:countries:flags", "DEFAULT");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (WinchError e) {
            e.printStackTrace();
        }

        // Set even when the call threw; isCountryListSync also checks the namespace name, so
        // catalog callbacks are still told apart.
        this.mIsFetchingCountryData = true;
    }

    private void setUpCountryList() {
        this.mCountryItems = WinchUtils.getCountryList(Overlay.sWinch);
        this.mAdapter = new CountryListAdapter(this, this.mCountryItems);
        // resize list according to screen height
        int screenHeight = UIUtils.getScreenHeight(this);
        float density = UIUtils.getScreenDensity(this);
        // Example with density 2 on a 1920 px screen: 10 rows give 1800 px, which is above the
        // limit of 1920 − 50 − 500 = 1370. The container then becomes 1920 − 300 = 1620 px tall,
        // pinned to the bottom, and the list fills it.
        int listActualHeight = (int)(this.mCountryItems.size() * COUNTRY_LIST_ITEM_H * density);
        if (listActualHeight > (screenHeight
            - (STATUS_BAR_H * density)
            - (COUNTRY_LIST_HEADER_H * density * 2))) {
            int listAdjustHeight = (int)(screenHeight - ((STATUS_BAR_H + COUNTRY_LIST_HEADER_H) * density));
            RelativeLayout.LayoutParams adjustLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, listAdjustHeight);
            adjustLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            this.mListContainer.setLayoutParams(adjustLayout);
            RelativeLayout.LayoutParams adjustListLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            this.mListView.setLayoutParams(adjustListLayout);
        }
        this.mListView.setAdapter(this.mAdapter);
        this.mAdapter.notifyDataSetChanged();
    }

    private void loadCatalogList() {
        // Finishing keeps this screen off the back stack once the catalogs are open.
        startActivity(new Intent(this, CatalogListActivity.class));
        finish();
    }

    /**
     * mChooseButton must already be set. The button stays unclickable until the sync completes or
     * fails. Returns false, after showing the error, when the sync could not start.
     */
    private boolean sync(String countryId) {
        try {
            Overlay.sWinch.sync(this, String.format("0:catalogs:%s:meta", countryId), "DEFAULT",
                    String.format("0:catalogs:%s:covers", countryId), "DEFAULT");
            mChooseButton.setClickable(false);
            return true;
        } catch (WinchError e) {
            e.printStackTrace();
            ToastUtils.show(this, e, true, false);
            return false;
        }
    }

    /**
     * Tells the country list sync's callbacks from those of a catalog sync started meanwhile.
     */
    private boolean isCountryListSync(ArrayList<SyncElement> elemList) {
        // Matches the first element's name against the country meta namespace, and only while a
        // country list sync is outstanding.
        return mIsFetchingCountryData && WinchUtils.OV_COUNTRIES_META.equals(elemList.get(0).getName());
    }

    public void onChooseCountryClick(View v) {
        // Clicks are ignored while a catalog sync runs.
        if (!mIsSyncing) {
            int tag = (Integer)v.getTag();
            this.mCurrentCountryID = this.mAdapter.getItem(tag).getId();
            this.mCurrentCountryCode = this.mAdapter.getItem(tag).getCode();

            // ListView children exist only for visible rows, so the adapter position is shifted by
            // the first visible one: position 7 with row 5 first on screen is child 2.
            int firstItem = this.mListView.getFirstVisiblePosition();
            RelativeLayout listItem = (RelativeLayout)this.mListView.getChildAt(tag - firstItem);
            this.mChooseButton = (Button)listItem.findViewById(R.id.btn_choose_country);
            // An already synced country is saved and opened without a sync; otherwise the button
            // shows 0% until progress arrives.
            if (!WinchUtils.isCountrySynced(Overlay.sWinch, mCurrentCountryID)) {
                mIsSyncing = sync(mCurrentCountryID);
                if (mIsSyncing && mChooseButton != null) {
                    mChooseButton.setText("0%");
                }
            } else {
                setCountryChoice();
                loadCatalogList();
            }
            JSONObject properties = new JSONObject();
            try {
                properties.put("Country", this.mCurrentCountryCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The analytics event is sent for every accepted click, whether or not a sync starts.
            Overlay.mMixpanel.track("Country Chosen", properties);
        }
    }

    @Override
    public void onDBSyncStart(ArrayList<SyncElement> elemList) {
        // The spinner and the hidden failure views apply only to a first-time country list sync;
        // refreshing a stored list shows nothing.
        if (isCountryListSync(elemList) && !PrefUtils.isCountryListSynced(this)) {
            this.mSyncProgressBar.setVisibility(View.VISIBLE);
            findViewById(R.id.country_sync_failure).setVisibility(View.GONE);
            findViewById(R.id.country_retry_sync).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDBSyncProgress(ArrayList<SyncElement> elemList, float value) {
        // Progress arrives as a fraction and is truncated: 0.456 shows 45.
        int percentageValue = (int)(value * 100);
        // Country list progress is not shown; catalog progress goes to the chosen row's button.
        if (!isCountryListSync(elemList) && this.mChooseButton != null) {
            String syncingCountryText = getString(R.string.sync_progressing);
            this.mChooseButton.setText(String.format(syncingCountryText, percentageValue));
        }
    }

    @Override
    public void onDBSyncComplete(ArrayList<SyncElement> elemList) {
        // The country list branch rebuilds the adapter on every completion, but reveals the list
        // and records the synced flag only the first time.
        if (isCountryListSync(elemList)) {
            mIsFetchingCountryData = false;
            if (!PrefUtils.isCountryListSynced(this)) {
                this.mSyncProgressBar.setVisibility(View.GONE);
                this.mListView.setVisibility(View.VISIBLE);
                PrefUtils.setCountryListSynced(this);
            }
            setUpCountryList();
            findViewById(android.R.id.content).getRootView().invalidate();
        } else {
            // A finished catalog sync marks the country synced, saves the choice, records the sync
            // time and opens the catalog list.
            markCountrySynced(mCurrentCountryID);
            setCountryChoice();
            CatalogListActivity.LAST_SYNC = System.currentTimeMillis(); // mark this as the newest sync
            if (mChooseButton != null) {
                mChooseButton.setClickable(true);
            }
            loadCatalogList();
            mIsSyncing = false;
        }
        // Runs on both branches, after the result has been handled.
        Overlay.sWinch.unregisterListener(this);
    }

    @Override
    public void onDBSyncFailed(ArrayList<SyncElement> elemList, WinchError error) {
        if (isCountryListSync(elemList)) {
            mIsFetchingCountryData = false;
            if (!PrefUtils.isCountryListSynced(this)) {
                this.mSyncProgressBar.setVisibility(View.GONE);
                findViewById(R.id.country_sync_failure).setVisibility(View.VISIBLE);
                findViewById(R.id.country_retry_sync).setVisibility(View.VISIBLE);
                int errorTextId;
                // Codes 10 and 12 each pick their own message; any other code shows the generic
                // one.
                switch(error.getErrorCode()) {
                case 10:
                    errorTextId = R.string.init_sync_error_network;
                    break;
                case 12:
                    errorTextId = R.string.init_sync_error_slow_network;
                    break;
                default:
                    errorTextId = R.string.init_sync_error;
                    break;
                }
                ((MSTextView)findViewById(R.id.country_sync_failure)).setText(errorTextId);
            }
        } else {
            // A failed catalog sync restores the button so the user can choose again, then shows
            // the error.
            if (mChooseButton != null) {
                mChooseButton.setClickable(true);
                mChooseButton.setText(R.string.country_btn_choose);
            }
            mIsSyncing = false;
            ToastUtils.show(this, error, true, false);
        }
        Overlay.sWinch.unregisterListener(this);
    }

    private void setCountryChoice() {
        // Stored only here, once the country's data is present; onBackPressed and onDestroy read
        // this id.
        PrefUtils.setCurrentCountryID(this, mCurrentCountryID);
        PrefUtils.setCurrentCountryCode(this, mCurrentCountryCode);

        JSONObject properties = new JSONObject();
        try {
            properties.put("Overlay Country", mCurrentCountryCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Registers the country as a super property, so later analytics events carry it.
        Overlay.mMixpanel.registerSuperProperties(properties);
    }

    private void markCountrySynced(String countryID) {
        try {
            String value = "synced";
            // Stores a marker under the country id in a dedicated namespace; a failure is only
            // logged.
            Overlay.sWinch.getNamespace("__country:sync").put(countryID, value.getBytes());
        } catch (WinchError e) {
            e.printStackTrace();
        }
    }
}
