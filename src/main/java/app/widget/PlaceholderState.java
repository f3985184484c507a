/*
 * Provides two shared instances, LOADING and EMPTY, that carry no data.
 */
package app.widget;

public final class PlaceholderState extends HomeWidgetRenderer {
    public static final PlaceholderState LOADING = new PlaceholderState();
    public static final PlaceholderState EMPTY = new PlaceholderState();
}
