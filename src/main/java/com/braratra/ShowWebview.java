/*
 * Bridges an AIR native-extension call to the Webview activity. It reads eight positional
 * arguments, copies all but the eighth into intent extras, attaches a ResultReceiver and starts
 * the activity. The receiver turns the activity's result codes back into status events on the
 * FREContext kept in freContext.
 */
package com.braratra;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class ShowWebview implements FREFunction {
	private static String UNLOADED = "unloaded";
	private static String LOCATION_CHANGED = "locationChanged";
	private FREContext freContext = null;
	public FREObject call(FREContext context, FREObject[] args) {
		freContext = context;
		// Webview resolves every layout, view and drawable id through this static context in
		// onCreate, so it has to be set before startActivity runs.
		Webview.CONTEXT = context;
		try{
			String url = args[0].getAsString();
			Boolean showNavigationBar = args[1].getAsBool();
			String appDirectoryPath = args[2].getAsString();
			String toolbarImg = args[3].getAsString();
			String backImg = args[4].getAsString();
			String activityTitle = args[5].getAsString();
			String zipOptions = args[6].getAsString();
			String nameTemp = args[7].getAsString();
			Log.d("JSLogs", ">>>>>>>>>>>>>>>>>>>>>>>>>>>> NAame Temp " + nameTemp);
			Intent intent = new Intent(context.getActivity().getApplicationContext(), Webview.class);
			intent.putExtra("url", url);
			intent.putExtra("appDirectoryPath", appDirectoryPath);
			intent.putExtra("showNavigationBar", showNavigationBar);
			intent.putExtra("toolbarImg", toolbarImg);
			intent.putExtra("backImg", backImg);
			intent.putExtra("activityTitle", activityTitle);
			intent.putExtra("zipOptions", zipOptions);
			// With a null Handler, onReceiveResult runs on whichever thread Webview calls send
			// from.
			ResultReceiver receiver = new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle data) {
					if(resultCode == Webview.UNLOADED) {
						freContext.dispatchStatusEventAsync(ShowWebview.UNLOADED, "");
					}
					// Code 2 carries the intercepted page address under the bundle key "url", and
					// it is forwarded as the event level.
					if(resultCode == Webview.INTERCEPTURL) { 
						freContext.dispatchStatusEventAsync(ShowWebview.LOCATION_CHANGED, data.getString("url"));
					}
				}
			};
			intent.putExtra("receiver", receiver);
			context.getActivity().startActivity(intent);
		} catch(Exception e) {
		// Any failure, such as fewer than eight arguments or a non-string value, ends here and
		// only logs, so no activity starts.
		Log.d("error", "Some error occured", e);
		}
		return null;
   }

}
