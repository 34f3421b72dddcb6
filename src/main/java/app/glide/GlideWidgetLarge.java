/*
 * Widget provider whose update passes only the context on to GlideWidget.Companion.renderAll.
 */
package app.glide;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class GlideWidgetLarge extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(appWidgetManager, "mgr");
        Intrinsics.checkNotNullParameter(appWidgetIds, "ids");
        // The ids are checked for null but not forwarded; renderAll gets only the context,
        // whichever widgets this broadcast names.
        GlideWidget.Companion.renderAll(context);
    }
}
