/*
 * Gives the app its native functions: only showWebview, mapped to a new ShowWebview in a fresh map
 * on every getFunctions call. dispose does nothing.
 */
package com.braratra;

import java.util.HashMap;
import java.util.Map;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

public class WebviewExtensionContext extends FREContext {
	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("showWebview", new ShowWebview());
		return functions;
	}

	public void dispose() {
	}
}
