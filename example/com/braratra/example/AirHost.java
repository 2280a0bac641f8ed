/*
 * Plays the AIR runtime and Android around the extension under Robolectric. The constructor loads
 * the extension, takes its context and attaches it to a plain activity, with a listener that
 * records every status event. showWebview then calls the context's showWebview function and builds
 * the screen from the Intent that call started, keeping its controller in screen. find, webView
 * and loadedUrl read that screen, so showWebview must run first; each later call replaces screen.
 */
package com.braratra.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.braratra.Webview;
import com.braratra.WebviewExtension;

/**
 * The AIR app's part, under Robolectric: loads the extension as the AIR runtime would, calls its function
 * showWebview, and starts the activity from the Intent that comes out, as Android would.
 */
public class AirHost {
	/** Every status event the extension dispatched, in order, as "code level". */
	public final List<String> events = new ArrayList<String>();
	public final FREContext context;
	public ActivityController<Webview> screen;

	public AirHost() {
		FREExtension extension = new WebviewExtension();
		extension.initialize();
		context = extension.createContext("");
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		// Code and level are joined by a space and trimmed, so an empty level leaves no trailing
		// space: "unloaded" and "" are stored as "unloaded".
		context.attach(app, (code, level) -> events.add((code + " " + level).trim()));
	}

	public Webview showWebview(String url, boolean showNavigationBar, String appDirectoryPath, String toolbarImg,
			String backImg, String activityTitle, String zipOptions, String nameTemp) {
		FREObject[] args = { FREObject.newObject(url), FREObject.newObject(showNavigationBar),
				FREObject.newObject(appDirectoryPath), FREObject.newObject(toolbarImg), FREObject.newObject(backImg),
				FREObject.newObject(activityTitle), FREObject.newObject(zipOptions), FREObject.newObject(nameTemp) };
		context.getFunctions().get("showWebview").call(context, args);
		// The function starts the screen from the host activity, so the Intent is taken from that
		// activity's shadow instead of being launched.
		Intent started = shadowOf(context.getActivity()).getNextStartedActivity();
		screen = Robolectric.buildActivity(Webview.class, started).setup();
		return screen.get();
	}

	/** A view of the screen, by its name in the layout. */
	public <T extends View> T find(String id) {
		// The stub's getResourceId turns "id.webview" into "id/webview" and looks it up in the
		// app's package.
		return screen.get().findViewById(context.getResourceId("id." + id));
	}

	public WebView webView() {
		return find("webview");
	}

	/** The URL the WebView was last asked to load. */
	public String loadedUrl() {
		return shadowOf(webView()).getLastLoadedUrl();
	}
}
