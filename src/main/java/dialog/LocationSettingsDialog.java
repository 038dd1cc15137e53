/*
 * Builds and shows a plain AlertDialog from the gps_settings_dialog layout. It offers a button
 * that opens the system location settings and a checkbox that records in MyApplication.AppState
 * whether location is already configured. Ticking the box disables and dims the settings button,
 * and clearing it restores both. The settings button and the close button each dismiss the dialog.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.R;

	public class LocationSettingsDialog
	{
		/**
		 * Held in a field so the checkbox listener can reach it; each call to show replaces it.
		 */
		private Button settingsButton;
		
		public void show(final Context context)
		{
			
			View view = LayoutInflater.from(context)
				.inflate(R.layout.gps_settings_dialog, null);
			
			final AlertDialog dialog = new AlertDialog.Builder(context).create();
			
			dialog.setView(view);

			final CheckBox yaLoConfigureCheckBox = (CheckBox) view.findViewById(R.id.yaLoConfigureCheckBox);
			settingsButton = (Button) view.findViewById(R.id.callPermissionsButton);
			settingsButton.setEnabled(true);
			
			// Calling findViewById on the button with its own id returns the button itself, so the
			// listener is set on settingsButton.
			settingsButton.findViewById(R.id.callPermissionsButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// Opens the system location-source settings screen, then closes this
						// dialog.
						context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						dialog.dismiss();
					}
			});
			yaLoConfigureCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		            @Override
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		                // The flag is saved as soon as the box changes, not when the dialog
		                // closes.
		                if (isChecked) {
		                    settingsButton.setEnabled(false);
							settingsButton.setAlpha(0.5f);
							MyApplication.AppState.setLocationConfigured(true);
						} else {
		                    settingsButton.setEnabled(true);
							settingsButton.setAlpha(1);
							MyApplication.AppState.setLocationConfigured(false);
		                }
		            }
		        });
			
			view.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
			
			dialog.show();
		}
	}
