/*
 * Shows a non-cancelable AlertDialog that holds a list filled by ToggleAdapter and a cancel
 * button, and reports a choice through click listeners the host assigns to its public fields.
 * Tapping a row stores its position in selectedIndex and then calls positiveListener with a null
 * view, so the host reads the choice through getSelectedIndex. onStart runs after onCreateDialog
 * has built the dialog and attaches the host's listeners to its buttons.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import adapter.ToggleAdapter;

import com.taltaro.cityss.R;

	public class ButtonsListDialogFragment
		extends DialogFragment
	{
		
		/**
		 * Stays -1 until a row is tapped, and it is not kept in any saved state, so a recreated
		 * fragment starts at -1 again.
		 */
		private int selectedIndex = -1;
		/**
		 * The host assigns this before the dialog is shown; row taps also call it, passing a null
		 * View.
		 */
		public View.OnClickListener positiveListener;
		public View.OnClickListener negativeListener;
		
		/**
		 * Setting a listener directly on an AlertDialog button replaces its default handler, so
		 * pressing that button no longer dismisses the dialog by itself. The dialog must be the
		 * AlertDialog built in onCreateDialog.
		 */
		@Override
		public void onStart()
		{
			super.onStart();
			AlertDialog dialog = (AlertDialog) getDialog();
			Button positiveButton = (Button) dialog.getButton(Dialog.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(positiveListener);
			Button negativeButton = (Button) dialog.getButton(Dialog.BUTTON_NEGATIVE);
			// Without a listener (a dialog restored by the system) the button keeps its dismiss.
			if (negativeListener != null)
				negativeButton.setOnClickListener(negativeListener);
		}
		public ButtonsListDialogFragment() {

		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.cityselect_dialog, null);
			ListView list = view.findViewById(R.id.cityselect_list);

			ToggleAdapter adapter = new ToggleAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item);
			list.setAdapter(adapter);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					selectedIndex = position;
					if (positiveListener !=null) {
						positiveListener.onClick(null);
					}
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(view);
			builder.setMessage(R.string.title_puede_indicar);
			// A null listener keeps the default behaviour, where the button dismisses the dialog,
			// unless onStart replaces it.
			builder.setNegativeButton(getString(R.string.select_cancel), null);

			// Back presses and outside touches do not dismiss, so the dialog closes only through
			// its buttons or the host's listeners.
			setCancelable(false);
			Dialog dialog = builder.create();
			Window window = dialog.getWindow();
			if (window != null) {
				window.setBackgroundDrawableResource(android.R.color.white);
			}
			return dialog;
		}
		
		public int getSelectedIndex(){
			return selectedIndex;
		}
		
		
		
		@Override
		public void onDestroyView()
		{
			Dialog dialog = getDialog();
			if (dialog != null) {
				// Clearing the dismiss message means dismissing the dialog while the view is being
				// torn down sends no dismiss callback.
				dialog.setDismissMessage(null);
			}
			super.onDestroyView();
		}
	}
