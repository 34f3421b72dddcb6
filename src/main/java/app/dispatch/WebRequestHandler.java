/*
 * Captures a MainActivity, a URL and an external flag so web requests can be served through the
 * WebHandler interface; handle forwards those three, then every callback argument in order, to
 * MainActivity.configureWeb2.
 */
package app.dispatch;

import android.net.Uri;
import android.webkit.WebView;

import app.glide.MainActivity;

import org.json.JSONException;

import web.WebHandler;
import web.WebRequest;
import webdata.WebResult;

public final class WebRequestHandler implements WebHandler
{
	public final boolean external;
	public final MainActivity activity;
	public final String url;

	public WebRequestHandler(MainActivity activity, String url, boolean external)
	{
		this.external = external; this.activity = activity; this.url = url;
	}

	@Override
	public void handle(WebView view, WebRequest request, Uri stub, boolean message, WebResult response) throws JSONException
	{
		// A JSONException from the handler propagates unchanged to whoever called handle.
		MainActivity.configureWeb2(external, activity, url, view, request, stub, message, response);
	}
}
