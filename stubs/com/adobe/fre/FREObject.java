// Stand-in for the AIR runtime's FREObject (com.adobe.fre), which the runtime supplies on a device:
// an ActionScript value handed to a native function; here it holds the Java value the host made it from.
package com.adobe.fre;

public class FREObject {
	private final Object value;

	private FREObject(Object value) {
		this.value = value;
	}

	public static FREObject newObject(String value) {
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value) {
		return new FREObject(value);
	}

	public String getAsString() {
		// A value of another type throws ClassCastException here, not AIR's
		// FRETypeMismatchException.
		return (String) value;
	}

	public boolean getAsBool() {
		return (Boolean) value;
	}
}
