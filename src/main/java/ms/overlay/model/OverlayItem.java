/*
 * A product record that can be serialized two ways: Java serialization through Serializable, and
 * JSON through Gson in getBytes. The identity, title, price and link fields have getters only.
 * Merchant, catalog id and title, currency and timestamp have setters, so those can be filled in
 * after the object is built.
 */
package ms.overlay.model;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Date;

/**
 * A product of a scanned page, also the record stored in a wishlist; the field names are the JSON keys.
 */
public class OverlayItem implements Serializable {
    /**
     * Fixed at 1, so serialized instances stay readable as long as the field set stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String uid;
    private String title;
    private String subtitle;
    private double price;
    private String infoURL;
    private String merchant;
    private String catalogId;
    private String catalogTitle;
    private String currencyCode;
    /**
     * Gson writes this with its default Date format.
     */
    private Date timestamp;

    public String getUid() {
        return uid;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public double getPrice() {
        return price;
    }

    public String getInfoURL() {
        return infoURL;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public String getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(String catalogId) {
        this.catalogId = catalogId;
    }

    public String getCatalogTitle() {
        return catalogTitle;
    }

    public void setCatalogTitle(String catalogTitle) {
        this.catalogTitle = catalogTitle;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The JSON form stored in the datastore.
     */
    public byte[] getBytes() {
        // A new Gson per call, with default settings, so null fields are left out of the JSON.
        // getBytes with no charset uses the platform default, which is UTF-8 on Android.
        return new Gson().toJson(this).getBytes();
    }
}
