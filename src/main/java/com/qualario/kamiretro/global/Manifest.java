/*
 * Holds one string constant naming Android's network permission group, nested under
 * permission_group.
 */
package com.qualario.kamiretro.global;

public final class Manifest {
	public static final class permission_group {
		public static final String NETWORK="android.permission-group.NETWORK";
	}
}
