/*
 * Shows CityItem rows in a list. Each row shows the item's name, its key as a code ("$" is shown
 * blank) and a background color taken from CityData.lines for that key. getView inflates a row
 * only once, caches its three child views in a holder stored as the view's tag, and reuses them
 * when the list recycles the row. The adapter keeps its own reference to the list passed in, and
 * both counting and indexing go through that list directly.
 */
package adapter;

import app.location.ColorUtils;

import com.taltaro.cityss.CityData;
import com.taltaro.cityss.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CityListAdapter extends ArrayAdapter<CityItem> {
    private final Context context;
    private final ArrayList items;

    public CityListAdapter(Context context, ArrayList items) {
        super(context, R.layout.row_city_item, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public CityItem getItem(int position) {
        // A position at or past the end gives null instead of throwing, and getView then leaves
        // that row unfilled.
        return position < items.size() ? (CityItem) items.get(position) : null;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ItemViewHolder {
        TextView codeView;
        TextView nameView;
        RelativeLayout rowLayout;
        ItemViewHolder(TextView codeView, TextView nameView, RelativeLayout rowLayout) {
            this.codeView = codeView;
            this.nameView = nameView;
            this.rowLayout = rowLayout;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        View convertViewToUse = convertView;
        // Only a fresh row is inflated and searched for its views; a recycled row reuses the
        // holder already stored in its tag.
        if (convertViewToUse == null) {
            convertViewToUse = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.row_city_item, parent, false);
            holder = new ItemViewHolder(
                    convertViewToUse.findViewById(R.id.city_item_code),
                    convertViewToUse.findViewById(R.id.city_item_name),
                    convertViewToUse.findViewById(R.id.city_item_row));
            convertViewToUse.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertViewToUse.getTag();
        }
        CityItem cityItem = getItem(position);
        if (cityItem != null) {
            holder.nameView.setText(cityItem.getName());
            String itemCode = cityItem.getKey();
            TextView codeView = holder.codeView;
            // The "$" key is shown as an empty code.
            if (itemCode.equals("$")) {
                itemCode = "";
            }
            codeView.setText(itemCode);
            // The background is set only when the item has a color, the line table is not empty
            // and it has an entry for this key. The color used is that entry's color, not the
            // item's own string. When these checks fail, a recycled row keeps whatever background
            // it had before.
            if (!(cityItem.getColor() == null || CityData.lines.size() <= 0 || CityData.lines.get(cityItem.getKey()) == null)) {
                holder.rowLayout.setBackgroundColor(ColorUtils.parseColor(CityData.lines.get(cityItem.getKey()).color));
            }
        }
        return convertViewToUse;
    }
}
