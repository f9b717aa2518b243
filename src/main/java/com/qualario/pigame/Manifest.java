/*
 * Defines the same network permission group constant, here under the pigame package.
 */
package com.qualario.pigame;

public final class Manifest {
	public static final class permission_group {
		public static final String NETWORK="android.permission-group.NETWORK";
	}
}
