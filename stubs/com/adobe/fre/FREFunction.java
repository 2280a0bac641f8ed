// Stand-in for the AIR runtime's FREFunction (com.adobe.fre), which the runtime supplies on a device:
// a native function that the app calls by name through its FREContext.
package com.adobe.fre;

public interface FREFunction {
	FREObject call(FREContext context, FREObject[] args);
}
