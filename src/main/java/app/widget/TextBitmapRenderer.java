/*
 * Draws white text into a bitmap sized to fit it, using a typeface built from the bundled variable
 * font asset. Each weight's typeface is built once and kept in a static cache shared by all calls.
 * If building fails, a default bold or normal face is cached in its place. The text is laid out
 * right-to-left, wrapped and ellipsized to the requested number of lines, then drawn with a little
 * padding above and below.
 */
package app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.HashMap;

public final class TextBitmapRenderer {

    // Typefaces already created, keyed by font weight.
    public static final HashMap<Integer, Typeface> typefaceCache = new HashMap<>();

    public static Bitmap renderTextBitmap(Context context, String text, float textSizeSp, int weight, float maxWidthDp, int maxLines, boolean centered) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        Typeface typeface = typefaceCache.get(weight);
        // On a miss the face is created and cached even when creation failed, so a fallback face
        // stays in place for that weight from then on.
        if (typeface == null) {
            try {
                // API 26 and later set the variable 'wght' axis directly, e.g. weight 500 gives
                // "'wght' 500". Older versions only choose BOLD at weight 600 or more, otherwise
                // NORMAL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    typeface = new Typeface.Builder(context.getAssets(), "flutter_assets/assets/fonts/IRANSansXVF.ttf").setFontVariationSettings("'wght' " + weight).build();
                } else {
                    typeface = Typeface.create(Typeface.createFromAsset(context.getAssets(), "flutter_assets/assets/fonts/IRANSansXVF.ttf"), weight >= 600 ? Typeface.BOLD : Typeface.NORMAL);
                }
            } catch (Exception e) {
                typeface = Typeface.create(Typeface.DEFAULT, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL);
            }
            typefaceCache.put(weight, typeface);
        }
        textPaint.setTypeface(typeface);
        // Text size uses scaledDensity, so it follows the user's font-size setting, while the
        // widths below use plain density.
        textPaint.setTextSize(displayMetrics.scaledDensity * textSizeSp);
        textPaint.setColor(Color.WHITE);
        // Clamped to at least 1 pixel, because Bitmap.createBitmap rejects a width of zero.
        int maxWidthPx = Math.max(1, (int) (displayMetrics.density * maxWidthDp));
        // Bitmap is only as wide as the text needs, capped at the maximum width.
        int bitmapWidth = Math.max(1, Math.min((int) Math.ceil(Layout.getDesiredWidth(text, textPaint)) + 2, maxWidthPx));
        // The layout wraps at the computed bitmap width, so text wider than maxWidthPx breaks onto
        // more lines and is ellipsized past maxLines. The 1.1 line spacing and the absence of font
        // padding keep the height tight.
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, bitmapWidth).setTextDirection(TextDirectionHeuristics.RTL).setAlignment(centered ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL).setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END).setIncludePad(false).setLineSpacing(0.0f, 1.1f).build();
        // Vertical padding above and below the text.
        int verticalPadding = (int) (textPaint.getTextSize() * 0.12f);
        // Height is the layout height plus padding on both sides. For example, 16 sp at
        // scaledDensity 2 is 32 px, which gives 3 px of padding each side, adding 6 px in total.
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, (verticalPadding * 2) + layout.getHeight(), Bitmap.Config.ARGB_8888);
        // Tagging the bitmap with the screen density marks it as already at that density, so it is
        // not rescaled when shown.
        bitmap.setDensity(displayMetrics.densityDpi);
        Canvas canvas = new Canvas(bitmap);
        // Shifts drawing down by the top padding; the bottom padding is left blank.
        canvas.translate(0.0f, verticalPadding);
        layout.draw(canvas);
        return bitmap;
    }
}
