/*
 * Draws square ARGB bitmaps holding a ringed disc with centred text, sized from the screen
 * density, or passes a stored city image through instead. Both createIcon overloads go through
 * drawDisc, which turns the colour string into an int with parseColor and picks the text colour
 * with textColorOn. Each drawn icon is a new bitmap; only the city-image path returns an existing
 * object.
 */
package app.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.taltaro.cityss.CityData;

import app.location.ColorUtils;

/**
 * Draws the stop marker bitmaps: a disc in the line colour with the line name on it.
 */
public class IconFactory {

    private static final int DEFAULT_COLOR = 0xFF607D8B;
    private static final float ICON_DP = 32f;

    private static IconFactory instance;

    public static synchronized IconFactory getInstance() {
        if (instance == null) {
            instance = new IconFactory();
        }
        return instance;
    }

    public Bitmap scale(Bitmap bitmap, int width, int height) {
        // Null or non-positive sizes return the given bitmap itself, unscaled.
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The icon of a stop. imgKey names the stop's image; a city image with that key is used as
     * is when no line is given. Otherwise a disc in lineColor (grey when null) carries lineName.
     */
    public Bitmap createIcon(Context context, String imgKey, String lineName, String lineColor) {
        // The stored image is used only when no line data at all is given and the entry is a
        // Bitmap; otherwise, e.g. for a missing key, the result is a grey disc without text.
        if (lineName == null && lineColor == null && imgKey != null) {
            Object image = CityData.images.get(imgKey);
            if (image instanceof Bitmap) {
                // Returns the object held in CityData.images, not a copy.
                return (Bitmap) image;
            }
        }
        return drawDisc(context, lineName, lineColor, false);
    }

    /**
     * A disc in color with text on it; hollow draws a ring in that colour on white instead.
     */
    public Bitmap createIcon(Context context, String text, String color, boolean hollow) {
        return drawDisc(context, text, color, hollow);
    }

    private Bitmap drawDisc(Context context, String text, String color, boolean hollow) {
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2.0 this is round(32 × 2) = 64 px; max keeps it at least 1 px.
        int size = Math.max(1, Math.round(ICON_DP * density));
        int fill = parseColor(color);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float radius = size / 2f;
        // Rim width, e.g. 4 px at density 2.0, never under 1 px.
        float border = Math.max(1f, 2f * density);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(hollow ? fill : Color.WHITE);
        // Outer circle first, then a smaller one over it: a filled icon gets a white rim around
        // the colour, a hollow one a coloured rim around white.
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setColor(hollow ? Color.WHITE : fill);
        canvas.drawCircle(radius, radius, radius - border, paint);

        if (text != null && !text.isEmpty()) {
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(hollow ? fill : textColorOn(fill));
            textPaint.setFakeBoldText(true);
            textPaint.setTextAlign(Paint.Align.CENTER);
            float textSize = size * 0.5f;
            textPaint.setTextSize(textSize);
            float maxWidth = 2f * (radius - 2f * border);
            float width = textPaint.measureText(text);
            // Shrinks the text to fit inside the rim with one more rim width of space: at 64 px,
            // 32 px text measuring 60 px against a 48 px limit drops to 32 × 48 / 60 = 25.6 px.
            if (width > maxWidth) {
                textPaint.setTextSize(textSize * maxWidth / width);
            }
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            // Text bounds are relative to the baseline, so exactCenterY is negative; subtracting
            // it lowers the baseline until the glyphs' centre sits on the disc centre.
            canvas.drawText(text, radius, radius - bounds.exactCenterY(), textPaint);
        }
        return bitmap;
    }

    /** "#RRGGBB", "#AARRGGBB" or the same without "#"; grey when null or unreadable. */
    private static int parseColor(String color) {
        if (color == null || color.trim().isEmpty()) {
            return DEFAULT_COLOR;
        }
        String hex = color.trim();
        try {
            return ColorUtils.parseColor(hex.startsWith("#") ? hex : "#" + hex);
        } catch (NumberFormatException e) {
            return DEFAULT_COLOR;
        }
    }

    private static int textColorOn(int background) {
        double luminance = 0.299 * Color.red(background) + 0.587 * Color.green(background)
                + 0.114 * Color.blue(background);
        // Yellow gives 0.299 × 255 + 0.587 × 255 ≈ 225.9, above 160, so black text; pure blue
        // gives about 29.1, so white.
        return luminance > 160 ? Color.BLACK : Color.WHITE;
    }
}
