/*
 * Entry point the AIR runtime loads: initialize and dispose do nothing, and every context type
 * gets a new WebviewExtensionContext.
 */
package com.braratra;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class WebviewExtension implements FREExtension {
	public void initialize() {
	}

	public FREContext createContext(String contextType) {
		return new WebviewExtensionContext();
	}

	public void dispose() {
	}
}
