/*
 * A getter-only data holder for a country's id, its code and a visibility flag.
 */
package ms.overlay.model;

/**
 * A country record of the "0:countries:meta" namespace; the field names are the JSON keys.
 */
public class CountryItem {
    private String id;
    private String code;
    private boolean visible;

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public boolean isVisible() {
        return visible;
    }
}
