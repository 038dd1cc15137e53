package language;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import adapter.CityItem;

import com.taltaro.cityss.R;

@SuppressLint("InflateParams")
public class LanguageDialogFragment extends androidx.fragment.app.DialogFragment {

    View.OnClickListener confirmListener;

    View.OnClickListener cancelListener;

    /**
     * Holds the whole "code#name" entry; the confirm listener splits the code off.
     */
    private String selectedLanguage = "";

    /**
     * Index order matches the list rows, so a tapped position selects the entry at the same index.
     */
    private final String[] languages = { "es#Español", "en#English" };

    String getSelectedLanguage() {
        return selectedLanguage;
    }

    @Override
    public void onStart() {
        super.onStart();
        final AlertDialog d = (AlertDialog) getDialog();
        // Without a dialog there are no buttons to wire.
        if (d == null) {
            return;
        }
        Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(confirmListener);

        Button negativeButton = d.getButton(Dialog.BUTTON_NEGATIVE);
        // Replacing the button's click listener means the fragment's cancel listener runs instead
        // of the builder's handling. Without one (a dialog restored by the system) the button
        // keeps its dismiss.
        if (cancelListener != null)
            negativeButton.setOnClickListener(cancelListener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_language, null);

        LanguageItemFactory itemFactory = new LanguageItemFactory();
        CityItem[] items = itemFactory.parseItems(languages);

        ListView list = v.findViewById(R.id.language_list);
        FlagAdapter adapter = new FlagAdapter(getActivity(), items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent, View view, int position, long id) {
                        selectedLanguage = languages[position];
                        // A row tap selects and confirms in one step, passing a null view. A
                        // dialog restored by the system has no listener to confirm to.
                        if (confirmListener != null)
                            confirmListener.onClick(null);
                    }
                });

        builder.setView(v);
        builder.setMessage(getString(R.string.language_dialog_message));
        // No handler here; the click listener is attached to the button later.
        builder.setNegativeButton(getString(R.string.language_dialog_cancel), null);
        setCancelable(false);
        return builder.create();

    }

}
