/*
 * Wraps Android font, text-shaping and RemoteViews calls in static methods, each a single call.
 */
package app.widget;

import android.graphics.Paint;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;
import android.util.SizeF;
import android.widget.RemoteViews;

import java.util.Map;

public abstract class WidgetHelper {
    public static Font.Builder createFontBuilder(Font font) {
        return new Font.Builder(font);
    }

    public static Font firstFont(PositionedGlyphs shaped) {
        return shaped.getFont(0);
    }

    public static PositionedGlyphs shapeSpace(Paint paint) {
        // Shapes a single space left-to-right at the origin. firstFont then reads the font of
        // glyph 0, which requires the result to hold at least one glyph.
        return TextRunShaper.shapeTextRun(" ", 0, 1, 0, 1, 0f, 0f, false, paint);
    }

    public static RemoteViews createRemoteViews(Map<SizeF, RemoteViews> images) {
        return new RemoteViews(images);
    }

    public static void setTintColor(RemoteViews views, int viewId, int colorRes) {
         // Has RemoteViews call setColorFilter on the view, passing colorRes as a color resource
         // id.
         views.setColor(viewId, "setColorFilter", colorRes);
    }
}
