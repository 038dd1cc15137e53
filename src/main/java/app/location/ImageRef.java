/*
 * Wraps a drawable resource id, using R.drawable.iglobal when given null.
 */
package app.location;

import com.taltaro.cityss.R;

public class ImageRef {

   public final Integer resId;

   public ImageRef(Integer resId) {
      this.resId = resId == null ? R.drawable.iglobal : resId;
   }
}
