package io.flutter.plugin.editing;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * Builds the app's variable font from the assets for TextBitmapRenderer (API 26 and later).
 */
public final class k_2 {
    /**
     * Called before the builder is used; the builder needs no preparation.
     */
    public static void C() {
    }

    public static Typeface.Builder e(AssetManager assets) {
        return new Typeface.Builder(assets, "flutter_assets/assets/fonts/IRANSansXVF.ttf");
    }
}
