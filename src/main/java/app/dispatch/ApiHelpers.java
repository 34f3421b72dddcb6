/*
 * Collects one-line static wrappers around framework calls: enabling seamless resize for
 * picture-in-picture, making package-installer sessions skip the user confirmation step, building
 * a ContentInfo with flags, link URI and extras, and reading the top rounded corners from window
 * insets.
 */
package app.dispatch;

import android.app.PictureInPictureParams;
import android.content.ClipData;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.RoundedCorner;
import android.view.WindowInsets;

public abstract class ApiHelpers
{
	public static void enableSeamlessResize(PictureInPictureParams.Builder builder) { builder.setSeamlessResizeEnabled(true); }
	public static void disableUserAction(PackageInstaller.SessionParams params) { params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED); }
	/**
	 * The builder returned here is the one setFlags, setLinkUri and setExtras expect, so they are
	 * applied to it before it is built.
	 */
	public static ContentInfo.Builder newContentInfoBuilder(ClipData clip, int source) { return new ContentInfo.Builder(clip, source); }
	public static void setFlags(ContentInfo.Builder builder, int flags) { builder.setFlags(flags); }
	public static void setLinkUri(ContentInfo.Builder builder, Uri uri) { builder.setLinkUri(uri); }
	public static void setExtras(ContentInfo.Builder builder, Bundle extras) { builder.setExtras(extras); }
	/**
	 * getRoundedCorner can return null when the display has no rounded corner at that position, so
	 * callers of both corner methods must handle null.
	 */
	public static RoundedCorner topLeftCorner(WindowInsets insets) { return insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT); }
	public static RoundedCorner topRightCorner(WindowInsets insets) { return insets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT); }
}
