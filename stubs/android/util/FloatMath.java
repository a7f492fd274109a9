/*
 * Stand-in for android.util.FloatMath, which was removed from the Android SDK (API 23); it keeps
 * the member the views call, with the same float result.
 */
package android.util;

public class FloatMath {

	private FloatMath() {
	}

	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}
}
