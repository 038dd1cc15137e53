package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.taltaro.cityss.CityData;

/**
 * Backed by a two-slot array, so the list always has exactly two rows.
 */
public class ToggleAdapter extends ArrayAdapter<String> {
    public ToggleAdapter(Context context, int resource) {
        super(context, resource, new String[2]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
        if (position == 0) {
            // A new view is inflated on every call; convertView is not reused.
            convertView = inflater.inflate(2131492934, parent, false);
        } else if (position == 1) {
            convertView = inflater.inflate(2131492935, parent, false);
            // The second row is disabled and dimmed to quarter opacity while pie routes are off.
            convertView.setEnabled(CityData.pieRoutesEnabled);
            convertView.setAlpha(CityData.pieRoutesEnabled ? 1f : 0.25f);
        }
        return convertView;
    }
}
