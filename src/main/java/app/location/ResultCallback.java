/*
 * Callback that receives a result object together with an int code.
 */
package app.location;

public interface ResultCallback {
   void onResult(Object obj, int code);
}
