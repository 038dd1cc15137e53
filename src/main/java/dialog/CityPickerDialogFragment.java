/*
 * Lets the user pick one entry from the favorites list in MyApplication.AppState and reports the
 * outcome to a ChoiceListener passed at construction. onCreateDialog reads the list, converts it
 * through ItemFactory for CityListAdapter and shows it in an AlertDialog. A row tap highlights the
 * row, passes its position and its Concesion to onChoiceSelected, and dismisses the dialog. The
 * cancel button, back press and outside touch report onDismissed instead.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import adapter.CityListAdapter;
import adapter.ItemFactory;

import model.Concesion;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.R;

import java.util.ArrayList;

	public class CityPickerDialogFragment
		extends DialogFragment{
		
		
		/**
		 * Filled in onCreateDialog; a chosen row is cast to Concesion by position, so every
		 * element must be a Concesion and the adapter rows must follow the list's order.
		 */
		private ArrayList choices;
		/**
		 * Set only by the one-argument constructor; a fragment built through the empty constructor
		 * has it null, and every callback is then skipped.
		 */
		private ChoiceListener listener;
		
		private int selectedIndex = -1;
		
		public CityPickerDialogFragment() {
		}
		
		public interface ChoiceListener {
			void onChoiceSelected(int position, Concesion item);
			void onDismissed();
		}
		
		public static CityPickerDialogFragment newInstance(ChoiceListener listener) {

			return new CityPickerDialogFragment(listener);
		}

		public CityPickerDialogFragment(ChoiceListener listener) {
			super();
			this.listener = listener;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			choices = MyApplication.AppState.getFavoriteList();
			if (choices == null) {
				// With no favorites list, an empty dialog is returned so the fragment still has
				// something to show, and no listener is called.
				return new AlertDialog.Builder(getActivity()).create();
			}

			View view = getActivity().getLayoutInflater().inflate(R.layout.cityselect_dialog, null);
			ListView list = view.findViewById(R.id.cityselect_list);

			ItemFactory cityItemFactory = new ItemFactory();
			CityListAdapter adapter = new CityListAdapter(getActivity(), cityItemFactory.convertItems(choices));
			list.setAdapter(adapter);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					selectedIndex = position;
					view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.highslight));
					if (listener != null) {
						// The position indexes choices directly: tapping the third row passes
						// choices.get(2).
						listener.onChoiceSelected(selectedIndex, (Concesion) choices.get(selectedIndex));
					}
					if (getDialog() != null) {
						getDialog().dismiss();
					}
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(view);
			builder.setMessage(getString(R.string.select_message_and_await));
			builder.setNegativeButton(getString(R.string.select_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onDismissed();
					}
					dialog.dismiss();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (listener != null) {
						listener.onDismissed();
					}
					dialog.dismiss();
				}
			});

			// Cancelable, so back presses and outside touches reach onCancel below.
			setCancelable(true);
			return builder.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (listener != null) {
				listener.onDismissed();
			}
			dialog.dismiss();
		}

}
