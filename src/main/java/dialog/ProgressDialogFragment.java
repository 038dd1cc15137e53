/*
 * Shows a non-cancelable dialog with a transparent window background, a message and three progress
 * bars, one bar per phase of a longer task. onCreateDialog inflates the layout and sets the first
 * bar pulsing. Callers then call setProgress as each phase finishes; it fills the bars up to that
 * phase and sets the next one pulsing.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.taltaro.cityss.R;

	public class ProgressDialogFragment
		extends DialogFragment
	{
		private TextView messageView;
		/**
		 * Exactly three bars, indexed 0 to 2, one per phase.
		 */
		private ProgressBar[] progressBars;

		/**
		 * Puts each bar in determinate mode at progress 1. It returns at once if onCreateDialog
		 * has not yet created the bars.
		 */
		private void resetBars() {
			if (progressBars == null) {
				return;
			}
			for (ProgressBar bar : progressBars) {
				if (bar != null) {
					bar.setIndeterminate(false);
					bar.setProgress(1);
				}
			}
		}

		/**
		 * messageView and progressBars are set only here, so setProgress must not be called
		 * before this has run.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			
			View contentView = LayoutInflater.from(getActivity())
				.inflate(R.layout.r_progress_bars, null);
			
			messageView =
				(TextView) contentView.findViewById(R.id.progressDialogMessageView);
			progressBars = new ProgressBar[3];
			progressBars[0] = (ProgressBar) contentView.findViewById(R.id.progressBar1);
			progressBars[1] = (ProgressBar) contentView.findViewById(R.id.progressBar2);
			progressBars[2] = (ProgressBar) contentView.findViewById(R.id.progressBar3);
			resetBars();
			progressBars[0].setIndeterminate(true); // Inicial pulso
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			builder.setView(contentView);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
					}
				});
				
			setCancelable(false);
			
			Dialog dialog = builder.create();
			
			Window window = dialog.getWindow();
			if (window != null) {
				// The transparent background leaves only the inflated layout visible.
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			
			return dialog;
		}
		
		/**
		 * phaseIndex is the last finished phase, counted from 0. For 1, bars 0 and 1 are set to
		 * 10000 and bar 2 pulses. For 2, all three bars are full and none pulses. For 3 or more,
		 * all bars stay reset and only the text changes. For -1, no bar is filled and bar 0
		 * pulses.
		 */
		public void setProgress(int phaseIndex, String text) {
			messageView.setText(text);
			resetBars();
			if (phaseIndex < progressBars.length) {
				for (int i = 0; i <= phaseIndex; i++) {
					if (progressBars[i] != null) {
						progressBars[i].setIndeterminate(false);
						progressBars[i].setProgress(10000);
					}
				}
				if (phaseIndex + 1 < progressBars.length) {
					progressBars[phaseIndex + 1].setIndeterminate(true);
				}
			}
		}
		
		@Override
		public void onDestroyView()
		{
			Dialog dialog = getDialog();
			if (dialog != null) {
				// Clearing the dismiss message means dismissing the dialog during view teardown
				// sends no dismiss callback.
				dialog.setDismissMessage(null);
			}
			super.onDestroyView();
		}
	}
