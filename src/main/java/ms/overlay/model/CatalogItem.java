/*
 * A data holder with getters only. CatalogListActivity passes its id to WinchUtils to name the
 * catalog's namespaces and to mark the catalog as synced.
 */
package ms.overlay.model;

/**
 * A catalog record of a "0:catalogs:<country>:meta" namespace; the field names are the JSON keys.
 */
public class CatalogItem {
    private String id;
    private String merchant;
    private String title;
    private boolean visible;

    public String getId() {
        return id;
    }

    public String getMerchant() {
        return merchant;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible;
    }
}
