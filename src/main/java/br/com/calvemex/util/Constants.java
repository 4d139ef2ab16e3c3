/*
 * Holds the database file name and schema version; raising the version makes
 * JabberoidDbConnector.onUpgrade run.
 */
package br.com.calvemex.util;

import android.provider.BaseColumns;

public final class Constants implements BaseColumns
{
	public static final int DATABASE_VERSION = 5;
	
	public static final String DATABASE = "smsserver_android.db";
	
}
