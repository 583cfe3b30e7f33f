/*
 * Checks both launch paths. With no country stored, the catalog screen finishes at once and the
 * next activity is the country switcher. After chooseCountry("FR"), the stored country ID reads
 * "1", and a freshly started catalog screen lists exactly three catalogs in catalog_list.
 */
package ms.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import ms.overlay.ui.CatalogListActivity;
import ms.overlay.ui.CountrySwitcherActivity;
import ms.overlay.util.PrefUtils;

import org.junit.Test;

/** Job 1: the launcher leads to the country list, or to the chosen country's catalogs. */
public class StartTest extends AppTestCase {

    @Test
    public void launcherOpensCountryListWithoutCountryAndCatalogsWithOne() {
        CatalogListActivity first = start(CatalogListActivity.class, null);
        assertTrue(first.isFinishing());
        Activity switcher = next(first);
        assertTrue(switcher instanceof CountrySwitcherActivity);

        chooseCountry("FR");
        assertEquals("1", PrefUtils.getCurrentCountryID(app));
        CatalogListActivity catalogs = start(CatalogListActivity.class, null);
        ListView list = catalogs.findViewById(R.id.catalog_list);
        assertEquals(3, list.getAdapter().getCount());
    }
}
