/*
 * Widget provider whose update passes only the context on to GlideWidget.Companion.renderAll.
 */
package app.glide;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class GlideWidgetAlbum extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(appWidgetManager, "mgr");
        Intrinsics.checkNotNullParameter(appWidgetIds, "ids");
        // appWidgetIds is checked for null but not passed on, so the ids in this broadcast do not
        // narrow what renderAll receives.
        GlideWidget.Companion.renderAll(context);
    }
}
