/*
 * Shows language choices as rows with a flag image and a label, built from CityItem entries. Each
 * row is inflated once, and its two views are cached in a holder kept on the view's tag. An item
 * whose flag has a non-zero resource id shows that image and its name. Any other item clears the
 * image and shows its name, with "$" shown blank.
 */
package language;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import adapter.CityItem;

import com.taltaro.cityss.R;

class FlagAdapter extends ArrayAdapter<CityItem> {

    private final Context context;

    FlagAdapter(Context context, CityItem[] items) {
        super(context, R.layout.row_language, items);
        this.context = context;
    }

    private class FlagViewHolder {
        ImageView flagView;
        TextView labelView;

        FlagViewHolder(ImageView flagImageView, TextView labelTextView) {
            this.flagView = flagImageView;
            this.labelView = labelTextView;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FlagViewHolder viewHolder;

        // A fresh row is inflated and its views are looked up once; a recycled row takes its
        // holder from the tag.
        if (convertView == null) {

            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_language, parent, false);
            viewHolder = new FlagViewHolder(
                    convertView.findViewById(R.id.language_flag),
                    convertView.findViewById(R.id.language_label)
            );

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (FlagViewHolder) convertView.getTag();
        }

        CityItem item = getItem(position);

        // Null items, such as entries with unknown codes, leave the row as it was.
        if (item != null) {

            // A resId of 0 is treated as having no image.
            if (item.getFlag() != null && item.getFlag().resId != 0) {
                viewHolder.flagView.setImageResource(item.getFlag().resId);
                viewHolder.labelView.setText(item.getName());
            } else {
                // Clearing the bitmap stops a recycled row from still showing the previous item's
                // flag.
                viewHolder.flagView.setImageBitmap(null);
                viewHolder.labelView.setText(item.getName().equals("$") ? "" : item.getName());
            }

        }

        return convertView;
    }

}
