// Stand-in for the AIR runtime's FREContext (com.adobe.fre), which the runtime supplies on a device:
// an extension's context, holding its functions by name, the app's activity, and the way back to the app.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {
	/** Where the host takes the status events that the extension dispatches. */
	public interface StatusEventListener {
		void onStatusEvent(String code, String level);
	}

	private Activity activity;
	private StatusEventListener listener;

	public abstract Map<String, FREFunction> getFunctions();

	/** Called by the host when it hands the context to the app. */
	public void attach(Activity activity, StatusEventListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public Activity getActivity() {
		return activity;
	}

	/** "type.name", such as "layout.main", looked up in the app's resources; 0 when there is none. */
	public int getResourceId(String name) {
		return activity.getResources().getIdentifier(name.replaceFirst("\\.", "/"), null,
				activity.getPackageName());
	}

	public void dispatchStatusEventAsync(String code, String level) {
		// This stub calls the listener at once on the calling thread, whereas the AIR runtime
		// delivers the event to ActionScript asynchronously.
		listener.onStatusEvent(code, level);
	}
}
