/*
 * Gathers UI helpers shared by activities: a Play services check, a reusable indeterminate
 * progress dialog, non-cancelable alerts and messages, an error toast, Up navigation, a span that
 * resizes decimals and a launcher for an external chat app. getInstance keeps a single AlertHelper
 * in a static field, and ProgressHelper is an inner class bound to that instance. The dialog
 * methods check that the activity exists and is not finishing, then wrap show in a try block so a
 * window that is gone only produces a debug log. Button presses come back to callers through
 * AlertCallback, together with the caller's request id.
 */
package app.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.taltaro.cityss.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Field;

import config.AppConfig;

//Clases auxiliares para mostrar alertas, mostrar progress dialog, etc.
public class AlertHelper {

    private static AlertHelper instance;

    /**
     * Asks the package manager for the package's info; a NameNotFoundException means it is absent,
     * so the result is true only when the info comes back.
     */
    private static boolean isPackageInstalled(String packagename, Activity activity) {

        PackageManager pm = activity.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Creates the shared instance on the first call; later calls return that same object.
     */
    public static AlertHelper getInstance() {
        if (instance == null) {
            instance = new AlertHelper();
        }
        return instance;
    }

    /**
     * Reads a static int field by name through reflection; any failure, such as an unknown name,
     * is logged and yields -1.
     */
    public static int getIntFieldValue(String fieldName, Class c) {
        int theValue = -1;
        try {
            Field field = c.getDeclaredField(fieldName);
            theValue = field.getInt(field);
        } catch (Exception e) {
            Log.e("Exception", e.getMessage() != null ? e.getMessage() : "");
        }
        return theValue;
    }


    /**
     * Returns true only when Play services report SUCCESS. A problem the user can resolve shows
     * the library's error dialog with request code 0 and leaves the activity open; any other
     * problem shows a toast and finishes the activity.
     */
    public boolean checkPlayServices(Activity activity) {

        int status;
        GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
        status = gaa.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            if (gaa.isUserResolvableError(status)) {
                Dialog dlg = gaa.getErrorDialog(activity, status, 0);
                dlg.show();
            } else {
                Toast.makeText(activity, R.string.message_noplayservices, Toast.LENGTH_LONG).show();
                activity.finish();
            }
            return false;
        }
        return true;
    }

    public ProgressHelper createProgressHelper(Activity activity) {
        // Uses the static instance as the outer object, so getInstance must have run first, or
        // instance is still null.
        return instance.new ProgressHelper(activity);
    }

    //Clase para crear un ProgressDialog y mostrar/ocultar facilmente
    public class ProgressHelper {
        /**
         * Built once in the constructor with an indeterminate bar. show and dismiss always act on
         * this same dialog.
         */
        public final AlertDialog dialog;

        /**
         * Builds the dialog once, with a title and no message, so show and dismiss reuse it.
         */
        ProgressHelper(Activity activity) {
            this.dialog = createDialog(activity, activity.getString(R.string.progress_dialog_title), null);
        }

        /**
         * Resolves the theme's dialogPreferredPadding into pixels; -1 comes back when the
         * attribute has no value. The TypedArray is recycled before returning.
         */
        private int getPadding(Context context) {
            int[] attrs = new int[1];
            attrs[0] = R.attr.dialogPreferredPadding;
            TypedValue outValue = new TypedValue();
            TypedArray arr = context.obtainStyledAttributes(outValue.data, attrs);
            int paddingDimen = arr.getDimensionPixelSize(0, -1);
            arr.recycle();
            return paddingDimen;
        }

        private AlertDialog createDialog(Context context, String title, String message) {
            ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            progressBar.setIndeterminate(true);
            LinearLayout layout = new LinearLayout(context);
            layout.addView(progressBar);
            int padding = getPadding(context);
            // Top padding is added only when there is no message, since a message already sits
            // above the bar. With padding 24 and a null message the layout gets 24, 24, 24, 0.
            layout.setPadding(padding, message == null ? padding : 0, padding, 0);
            return new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setView(layout)
                    .create();
        }

        /**
         * Exceptions from showing, for example when the activity owning the window is gone, are
         * swallowed and only logged in debug builds.
         */
        public void show() {
            //Importante comprobar para que donde no se muestre el dialogo si el Activity que se esta mostrando ya no es visible
            try {
                if (dialog != null) {
                    dialog.show();
                }
            } catch (Exception e) {
                if (AppConfig.debug)
                    Log.d("cityss", "PROGRESS - Error mostrando dialogo. Activity posiblemente ya destruido");
            }
        }

        public void dismiss() {
            //Importante comprobar para que donde no se muestre el dialogo si el Activity que se esta mostrando ya no es visible
            try {
                // Dismisses only while the dialog is showing, so calling this twice, or before
                // show, does nothing.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                if (AppConfig.debug)
                    Log.d("cityss", "PROGRESS - Error mostrando dialogo. Activity posiblemente ya destruido");
            }
        }
    }


    //Callback generico para mostrar alertas. Se usa en 'showAlert' para mostrar los diálogos
    public interface AlertCallback {
        //Acciones posibles
        int ACTION_ONE = 1;
        /**
         * ACTION_ONE is sent by the positive button and ACTION_TWO by the negative button in
         * showAlert.
         */
        int ACTION_TWO = 2;

        public void onButtonClick(int id, int clickAction);
    }

    /**
     * Builds a non-cancelable dialog whose buttons report back through callback with requestId, so
     * one callback can serve several alerts. A null title, message or cancel label leaves that
     * part out, and icon 0 means no icon. Nothing is shown when activity is null or finishing.
     */
    public void showAlert(String title, String message, String ok, String cancel, int icon, final int requestId, Activity activity, final AlertCallback callback) {

        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

            if (title != null) {
                alertDialogBuilder.setTitle(title);
            }

            if (message != null) {
                alertDialogBuilder.setMessage(message);
            }
            alertDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (callback != null) {
                        callback.onButtonClick(requestId, AlertCallback.ACTION_ONE);
                    }
                }
            });

            if (cancel != null) {
                alertDialogBuilder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (callback != null) {
                            callback.onButtonClick(requestId, AlertCallback.ACTION_TWO);
                        }
                    }
                });
            }

            if (icon != 0) {
                alertDialogBuilder.setIcon(icon);
            }

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            // Without this, the back key or a tap outside could close the alert without the
            // callback ever running.
            alertDialog.setCancelable(false);
            //Importante comprobar para que donde no se muestre el dialogo si el Activity que se esta mostrando ya no es visible
            try {
                alertDialog.show();
            } catch (Exception e) {
                if (AppConfig.debug)
                    Log.e("cityss", "ALERT - Error mostrando alert. Activity posiblemente ya destruido");
            }
        }

    }

    /**
     * Shows a plain non-cancelable message whose OK button only closes it; skipped for a null or
     * finishing activity.
     */
    public void showMessage(String message, Activity activity) {

        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", null);
            AlertDialog alert = builder.create();
            //Importante comprobar para que donde no se muestre el dialogo si el Activity que se esta mostrando ya no es visible
            try {
                alert.show();
            } catch (Exception e) {
                if (AppConfig.debug)
                    Log.d("cityss", "ALERT - Error mostrando alert. Activity posiblemente ya destruido");
            }
        }
    }

    /**
     * Reads resources from activity before showMessage's null check, so activity must be non-null
     * here.
     */
    public void showDefaultError(Activity activity) {
        String message = activity.getResources().getString(R.string.general_error);
        showMessage(message, activity);
    }

    /**
     * Shows the general error text as a long toast; returns early on a null activity.
     */
    public void showToast(Activity activity){
        if (activity == null) return;
        Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.general_error), Toast.LENGTH_LONG);

        // Centering, the dark background and white text are applied only below API 30; from API 30
        // on, the toast keeps its default look.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            toast.setGravity(Gravity.CENTER, 0, 0);
            View view = toast.getView();
            view.getBackground().setColorFilter(ContextCompat.getColor(activity, android.R.color.background_dark), PorterDuff.Mode.SRC_IN);
            TextView textView = view.findViewById(android.R.id.message);
            textView.setTextColor(ContextCompat.getColor(activity, android.R.color.white));
        }

        toast.show();
    }

    /**
     * Handles only the home (Up) item, navigating to the parent activity and returning true; any
     * other item returns false so the caller can handle it.
     */
    public boolean onOptionsItemSelected(MenuItem item, Activity activity) {

        switch (item.getItemId()) {
            case android.R.id.home:
                androidx.core.app.NavUtils.navigateUpFromSameTask(activity);
                return true;
        }

        return false;
    }



    /**
     * Scales the first dot and the two characters after it by spanCoef. For "12.50" the dot is at
     * index 2, so the span covers 2 to 5, which is ".50". No dot, or a dot at index 0, leaves the
     * text unscaled.
     */
    public SpannableString createDecimalSpan(String text, float spanCoef) {

        SpannableString span = new SpannableString(text);
        int comma = text.indexOf(".");

        if (comma > 0) {
            span.setSpan(new RelativeSizeSpan(spanCoef), comma, comma + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return span;
    }

    public void openWhatsApp(Activity activity) {

        // When the package is not installed, a short toast shows the fallback text and nothing is
        // launched.
        if(!isPackageInstalled("com.whatsapp",activity)) {
            Toast.makeText(activity, activity.getString(R.string.hablanos_desktop), Toast.LENGTH_SHORT).show();
            return;
        }

        try{
            // The VIEW intent is pinned to that package so the link opens in that app. Any launch
            // failure is logged and answered with the same toast.
            Intent sendIntent =new Intent("android.intent.action.VIEW");
            sendIntent.setPackage("com.whatsapp");
            String url = "https://api.whatsapp.com/send?phone=+15550000000&text=";
            sendIntent.setData(Uri.parse(url));
            activity.startActivity(sendIntent);
        }catch(Exception e){
            Log.e("ERROR WHATSAPP",e.toString());
            Toast.makeText(activity, activity.getString(R.string.hablanos_desktop), Toast.LENGTH_SHORT).show();
        }

    }

}
