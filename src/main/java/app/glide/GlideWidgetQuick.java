/*
 * Widget provider whose update passes only the context on to GlideWidget.Companion.renderAll.
 */
package app.glide;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class GlideWidgetQuick extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(appWidgetManager, "mgr");
        Intrinsics.checkNotNullParameter(appWidgetIds, "ids");
        // appWidgetIds is checked for null and then ignored, so every update runs the same
        // renderAll call with the context alone.
        GlideWidget.Companion.renderAll(context);
    }
}
