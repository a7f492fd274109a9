/*
 * A class with only a private constructor, so nothing outside can create instances.
 */
package com.valbedor.heartmark.business.uiflow;

public class StubClassRef {
	private StubClassRef() {
	}

}
