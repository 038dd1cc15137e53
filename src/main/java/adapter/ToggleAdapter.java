/*
 * Supplies exactly two fixed rows. Position 0 inflates one layout, and position 1 inflates another
 * whose enabled state and opacity follow CityData.pieRoutesEnabled.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.taltaro.cityss.CityData;
import com.taltaro.cityss.R;

public class ToggleAdapter extends ArrayAdapter<String> {
    public ToggleAdapter(Context context, int resource) {
        // The two-slot array holds nulls. It only fixes the count at two, since getView never
        // reads the item values.
        super(context, resource, new String[2]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // For positions 0 and 1, every call inflates a new view and replaces any recycled one.
        if (position == 0) {
            convertView = inflater.inflate(R.layout.row_horario_lineas, parent, false);
        } else if (position == 1) {
            convertView = inflater.inflate(R.layout.row_horario_pie, parent, false);
            convertView.setEnabled(CityData.pieRoutesEnabled);
            // When disabled, the row is drawn at a quarter of full opacity.
            convertView.setAlpha(CityData.pieRoutesEnabled ? 1f : 0.25f);
        }
        return convertView;
    }
}
