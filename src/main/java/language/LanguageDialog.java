/*
 * Shows one shared language-picker dialog fragment and passes the chosen language code to a
 * listener supplied by the caller. show stores the listener, then builds the fragment only on
 * first use. The fragment's confirm listener reads the selection, dismisses the dialog and passes
 * the part before "#" together with the Application. The fragment and listener are static, so
 * later show calls reuse the first fragment and the Application it captured, while the listener is
 * replaced each time. getCurrentFlag maps the current language code to a flag drawable.
 */
package language;

import android.app.Application;
import android.view.View;

import com.taltaro.cityss.R;

public abstract class LanguageDialog {

    /**
     * This listener reads the static dialogFragment field only when clicked, so it can be created
     * before that field is set.
     */
    private static final View.OnClickListener cancelListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogFragment.dismiss();
                }
            };

    private static LanguageDialogFragment dialogFragment;

    private static LanguageSelectedListener listener;

    public static int getCurrentFlag() {
        switch (LanguageUtils.getLanguage()) {
            case "fr":
                return R.drawable.flag_france;
            case "it":
                return R.drawable.flag_italy;
            case "de":
                return R.drawable.flag_germany;
            case "en":
                return R.drawable.flag_uk;

            case "es":
            default:
                // The Spanish flag also covers an empty or unrecognised language code.
                return R.drawable.flag_spain;
        }
    }

    abstract static class ApplicationClickListener implements View.OnClickListener {
        final Application application;

        ApplicationClickListener(Application application) {
            this.application = application;
        }

    }

    public interface LanguageSelectedListener {
        void onLanguageSelected(String status, Application application);
    }

    public static void show(
            androidx.appcompat.app.AppCompatActivity context, Application application, LanguageSelectedListener l) {
        // This is stored on every call, so confirming always notifies the most recent caller's
        // listener.
        listener = l;
        initDialogFragment(application);
        dialogFragment.show(context.getSupportFragmentManager(), "IdiomaDialogFragment");
    }

    private static void initDialogFragment(Application application) {

        if (dialogFragment != null) {
            return;
        }

        dialogFragment = new LanguageDialogFragment();

        dialogFragment.confirmListener =
                new ApplicationClickListener(application) {
                    @Override
                    public void onClick(View v) {
                        String selected = dialogFragment.getSelectedLanguage();
                        dialogFragment.dismiss();
                        // An empty selection closes the dialog without notifying anyone. Otherwise
                        // "es#Español" is passed on as "es".
                        if (selected.length() > 0) {
                            listener.onLanguageSelected(selected.split("#")[0], application);
                        }
                    }
                };

        dialogFragment.cancelListener = cancelListener;
    }

}
