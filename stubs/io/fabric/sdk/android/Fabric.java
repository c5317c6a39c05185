/*
 * Stand-in for Fabric's SDK entry point, which no registry here serves: crash reporting is an
 * outside service, so starting it with kits does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	public static void with(Context context, Object... kits) {
	}
}
