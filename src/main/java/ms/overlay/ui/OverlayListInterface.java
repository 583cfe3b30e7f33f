/*
 * Common list operations both adapters implement: sorting, sync progress, and filtering against a
 * full list.
 */
package ms.overlay.ui;

import java.util.List;

public interface OverlayListInterface<T> {
    public void updateProgress(int percentage);
    public void sortList();
    public int filterList(List<T> list, String searchKey);
    public void removeFilter(List<T> list);
}
