package com.elrolix.igshoutoutapp;

/**
 * Each string here must equal the permission name declared in the app manifest.
 */
public final class Manifest
{
	public static final class permission
	{
		// Permission required to receive cloud messages for this app
		public static final String C2D_MESSAGE = "com.elrolix.igshoutoutapp.permission.C2D_MESSAGE";
	}

}
