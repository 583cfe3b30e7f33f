/*
 * Supplies the rows of the country picker, kept in ascending numeric id order. Each row shows a
 * flag from the shared flags namespace, a country name derived from the item's code, and a choose
 * button. The button's tag holds the row position, which the activity's click handler reads to
 * find the item. The filtering and progress methods of the shared interface do nothing here.
 */
package ms.overlay.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.calvidex.views.MSTextView;

import io.winch.android.util.AsyncImageView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import ms.overlay.R;
import ms.overlay.core.Overlay;
import ms.overlay.model.CountryItem;
import ms.overlay.util.UIUtils;

public class CountryListAdapter extends BaseAdapter implements OverlayListInterface<CountryItem> {
    private List<CountryItem> mCountryItems;
    private LayoutInflater mLayoutInflater;

    static class ViewHolder {
        AsyncImageView countryFlag;
        MSTextView countryName;
        Button chooseCountry;
    }

    public CountryListAdapter(Context context, List<CountryItem> countries) {
        mLayoutInflater = LayoutInflater.from(context);
        mCountryItems = countries;
        sortList();
    }

    @Override
    public int getCount() {
        // Unlike the catalog adapter, this assumes the list is not null.
        return mCountryItems.size();
    }

    @Override
    public void notifyDataSetChanged() {
        sortList();
        super.notifyDataSetChanged();
    }

    @Override
    public CountryItem getItem(int position) {
        return mCountryItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void updateCountries(List<CountryItem> countries) {
        mCountryItems = countries;
        notifyDataSetChanged();
    }

    @Override
    public void sortList() {
        // sorting country in ASC order
        Collections.sort(mCountryItems, new Comparator<CountryItem>() {
            @Override
            public int compare(CountryItem item1, CountryItem item2) {
                int id1 = Integer.valueOf(item1.getId());
                int id2 = Integer.valueOf(item2.getId());

                return id1 > id2 ? 1 : -1;
            }
        });
    }

    @Override
    public int filterList(List<CountryItem> list, String searchKey) {
        // No filtering happens: the list stays as is and 0 is always returned.
        return 0;
    }

    @Override
    public void removeFilter(List<CountryItem> list) {
    }

    @Override
    public void updateProgress(int progress) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        CountryItem item = mCountryItems.get(position);
        ViewHolder viewHolder;

        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.item_country_list, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.countryFlag = (AsyncImageView)view.findViewById(R.id.country_flag);
            viewHolder.countryName = (MSTextView)view.findViewById(R.id.country_name);
            viewHolder.chooseCountry = (Button)view.findViewById(R.id.btn_choose_country);
            viewHolder.chooseCountry.setTypeface(UIUtils.dinpro_bold);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }

        // The activity changes the text and clickability of a button while its country syncs, so
        // both are reset on every bind before a recycled view is shown.
        viewHolder.chooseCountry.setText(R.string.country_btn_choose);
        viewHolder.chooseCountry.setClickable(true);
        // The stored position lets the click handler look up the item and locate the visible row.
        viewHolder.chooseCountry.setTag(position);
        viewHolder.countryFlag.loadImage(Overlay.sWinch.getNamespace("0:countries:flags"), item.getId());
        // A locale with an empty language and the item's code as its region yields the country
        // name in the device's default language.
        Locale ctry_locale = new Locale("", item.getCode());
        String ctry_name = ctry_locale.getDisplayCountry();
        viewHolder.countryName.setText(ctry_name);

        return view;
    }
}
