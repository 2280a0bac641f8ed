// Stand-in for the AIR runtime's FREExtension (com.adobe.fre), which the runtime supplies on a device:
// the extension's start, which the runtime loads, initializes and asks for a context.
package com.adobe.fre;

/**
 * Unlike AIR's FREExtension, this stub declares no dispose().
 */
public interface FREExtension {
	void initialize();

	FREContext createContext(String contextType);
}
