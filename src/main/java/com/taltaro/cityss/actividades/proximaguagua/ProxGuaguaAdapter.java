/*
 * ArrayAdapter over the activity's StopEntry list that draws each bus row, reusing inflated rows
 * through a RowHolder kept in the view tag. A row with a title and a real line id shows its bars,
 * line id, detail and time. It is colored with the line's color from CityData when highlighted and
 * with the accent color otherwise. The "*" placeholder at position 0 shows the recommendation
 * text, and every other row is blanked. A single blinking animation marks rows whose time reports
 * a departure error.
 */
package com.taltaro.cityss.actividades.proximaguagua;

import model.StopEntry;

import app.location.ColorUtils;

import config.AppConfig;

import com.taltaro.cityss.CityData;
import com.taltaro.cityss.R;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Datos de guaguas mostrados en una lista
 */
class ProxGuaguaAdapter extends ArrayAdapter {

	private final Context context;
	/**
	 * Resolved once here so the color is not looked up on every row bind.
	 */
	private final int accentColor;
	/**
	 * One fade from 0 to 1 over 500 ms that reverses forever; every error row shares it, and each
	 * bind clears it from the reused row.
	 */
	private final Animation blinkAnimation;

	ProxGuaguaAdapter(Context context, ArrayList guaguas) {

		super(context, R.layout.actividad_proxguagua_row, guaguas);

		this.context = context;
		this.accentColor = ContextCompat.getColor(context, R.color.accent);
		this.blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
		this.blinkAnimation.setDuration(500);
		this.blinkAnimation.setStartOffset(20);
		this.blinkAnimation.setRepeatMode(Animation.REVERSE);
		this.blinkAnimation.setRepeatCount(Animation.INFINITE);
	}

	/**
	 * A reused row keeps its time text visibility, size and animation from the entry it showed
	 * before, so these three are reset before any branch runs.
	 */
	private View bindRow(int pos, View rowView, ViewGroup parent, Context ctx){

		//Obtenemos el elemento de la fila
		StopEntry stopEntry = (StopEntry) getItem(pos);

		RowHolder holder;


		if(rowView == null) {

			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			rowView = inflater.inflate(R.layout.actividad_proxguagua_row, parent, false);

			holder = new RowHolder();



			holder.leftBar 		= (RelativeLayout) rowView.findViewById(R.id.line_bar_left);
			holder.lineLabel 	= (TextView) rowView.findViewById(R.id.bus_line);
			holder.lineDetail 	= (TextView) rowView.findViewById(R.id.bus_detail);
			holder.divider 		= rowView.findViewById(R.id.bus_divider);



			holder.timeText 	= (TextView) rowView.findViewById(R.id.bus_km);

			holder.middleBar 	= (RelativeLayout) rowView.findViewById(R.id.line_bar);
			holder.minutesText 	= (TextView) rowView.findViewById(R.id.bus_minutes);
			holder.unitText 	= (TextView) rowView.findViewById(R.id.textUnit);
			holder.rightBar 	= (RelativeLayout) rowView.findViewById(R.id.line_bar_right);
			holder.lineIdText	= (TextView) rowView.findViewById(R.id.bus_id_substring);


			rowView.setTag(holder);
		}else{

			holder = (RowHolder) rowView.getTag();

		}

		holder.timeText.setVisibility(View.INVISIBLE);

		holder.timeText.setTextSize(22);

		holder.timeText.clearAnimation();

		// Entries reaching this branch must have non-null lineId, detail and time, since each is
		// read without a null check.
		if(stopEntry != null && stopEntry.title != null && !stopEntry.title.isEmpty() && !stopEntry.lineId.equals("*")) {

			//Color de la línea o color de acento
			holder.leftBar.setVisibility(View.VISIBLE);
			holder.divider.setVisibility(View.VISIBLE);
			holder.middleBar.setVisibility(View.VISIBLE);
			holder.rightBar.setVisibility(View.VISIBLE);


			// Line colors apply only when the line and its color are found in CityData; otherwise
			// this bind sets no text or bar colors.
			if (stopEntry.highlighted) {

				if (CityData.lines.size()>0) {

					CityData.LineInfo lineInfo = CityData.lines.get(stopEntry.lineId);

					if(lineInfo!=null) {

						String bg_color = lineInfo.color;

						if (bg_color != null) {

							int color = ColorUtils.parseColor(bg_color);

							holder.lineLabel.setTextColor(color);
							holder.lineDetail.setTextColor(color);
							holder.divider.setBackgroundColor(color);

							holder.minutesText.setTextColor(color);
							holder.unitText.setTextColor(color);

							holder.rightBar.setBackgroundColor(color);

							holder.timeText.setTextColor(color);
						}
					}
				}

			} else {
				//color de acento
				holder.lineLabel.setTextColor(accentColor);
				holder.lineDetail.setTextColor(accentColor);
				holder.divider.setBackgroundColor(accentColor);

				holder.minutesText.setTextColor(accentColor);
				holder.unitText.setTextColor(accentColor);

				holder.rightBar.setBackgroundColor(accentColor);

				holder.timeText.setTextColor(accentColor);

			}

			holder.lineIdText.setText(stopEntry.lineId);
			// A detail of "0" is shown as empty.
			holder.lineDetail.setText(stopEntry.detail.equals("0")?"":stopEntry.detail);



			String tiempo = stopEntry.time;

			//Chequear si salio el error
			if(tiempo.startsWith("00:") || stopEntry.time.startsWith("0:")){
				holder.timeText.setVisibility(View.VISIBLE);
				holder.middleBar.setVisibility(View.INVISIBLE);
				holder.timeText.startAnimation(blinkAnimation);
				holder.timeText.setText(context.getResources().getString(R.string.error_salida_vehiculo));
			}else{
				// Other times with a colon keep only their first field as an integer, so "05:30"
				// gives "5". If that field cannot be parsed, the full string is kept, and a time
				// without a colon is shown as is.
				if (tiempo.contains(":")) {
					try {

						String[] tiempoA = tiempo.split(":");

						tiempo = String.valueOf(Integer.parseInt(tiempoA[0]));

					} catch (NumberFormatException e) {
						if(AppConfig.debug) Log.d("cityss", "error parser time");
					}
				}
			}

			holder.minutesText.setText(tiempo);


		}else{


			// Only position 0 can show the recommendation, which matches populateStops placing its
			// "*" row at index 0.
			if(pos==0 && stopEntry!=null && stopEntry.lineId.equals("*")) {
				holder.timeText.setText(context.getResources().getString(R.string.Recomendation));
				holder.timeText.setVisibility(View.VISIBLE);
				holder.timeText.setTextSize(18);
			}

			// Blanked rows hide their bars and empty their texts so a reused view shows nothing
			// from its previous entry.
			holder.leftBar.setVisibility(View.INVISIBLE);
			holder.divider.setVisibility(View.INVISIBLE);
			holder.middleBar.setVisibility(View.INVISIBLE);
			holder.rightBar.setVisibility(View.INVISIBLE);

			holder.lineIdText.setText("");
			holder.lineDetail.setText("");
			holder.minutesText.setText("");



		}


		return rowView;
	}




	/**
	 * Obtiene la vista para una fila de la lista
	 */
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {

		return bindRow(position,rowView,parent,this.context);
	}

	/**
	 * Caches the row views found when the layout was inflated, stored in the row's tag.
	 */
	private class RowHolder {

		RelativeLayout leftBar;
		TextView lineLabel;
		TextView lineDetail;
		View divider;

		TextView timeText;
		RelativeLayout middleBar;
		TextView minutesText;
		TextView unitText;
		RelativeLayout rightBar;
		TextView lineIdText;

	}


}
