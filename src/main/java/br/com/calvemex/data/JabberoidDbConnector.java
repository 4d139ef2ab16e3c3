/*
 * Creates and migrates the SQLite database named in Constants, which holds SMSMessageRegistra and
 * WhatsAppMsgConfirma. For a fresh install, onCreate builds both tables at the current schema. For
 * an older file, onUpgrade moves it forward one version step at a time until its tables have the
 * same columns. Each step swallows its own errors, so a step that fails partway does not stop the
 * later steps.
 */
package br.com.calvemex.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import br.com.calvemex.util.Constants;

public class JabberoidDbConnector extends SQLiteOpenHelper {
	private static final String TAG = "DbConnector";

	public JabberoidDbConnector(Context context) {
		super(context, Constants.DATABASE, null, Constants.DATABASE_VERSION);
	}

	/**
	 * dtOperacao fills itself with the insert time. registraDBSMS sets no dtRecebimento, so that
	 * column stays null for rows it writes.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		/** Create message tables **/
		db.execSQL("CREATE TABLE SMSMessageRegistra (id"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, numero TEXT,msg TEXT,"
				+ "dtRecebimento TEXT,cdSMSStatus TEXT,cdSMS TEXT,dsTipo TEXT,"
				+ "nrLatitude TEXT,nrLongitude TEXT,"
				+ "dtOperacao DATETIME DEFAULT CURRENT_TIMESTAMP);");
		
	    db.execSQL("CREATE TABLE WhatsAppMsgConfirma (id"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, numero TEXT,msg TEXT,"
				+ "cdReferencia INTEGER,timestamp INTEGER,dtOperacao DATETIME DEFAULT CURRENT_TIMESTAMP,status INTEGER);");
		
		
		Log.i(TAG, "Tables created");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each block runs when the file is older than that block's target. A version 1 file passes
		// through all four blocks in order; oldVersion 3 runs only the < 4 and < 5 blocks.
		if (oldVersion < 2) {
			Log.i(TAG, "Upgrade sqlite from version 1 to version 2");

			try {
				db.execSQL("ALTER TABLE SMSMessageRegistra ADD COLUMN cdSMS TEXT;");
			} catch (Exception e) {
			}
		}
		
		if (oldVersion < 3) {
			Log.i(TAG, "Upgrade sqlite from version 2 to version 3");

			try {
				db.execSQL("ALTER TABLE SMSMessageRegistra ADD COLUMN dsTipo TEXT;");
				db.execSQL("ALTER TABLE SMSMessageRegistra ADD COLUMN nrLatitude TEXT;");
				db.execSQL("ALTER TABLE SMSMessageRegistra ADD COLUMN nrLongitude TEXT;");
			} catch (Exception e) {
			}
		}
		
		if (oldVersion < 4) {
			Log.i(TAG, "Upgrade sqlite from version 3 to version 4");
		    try {
		    	// The table is made without status because the < 5 block adds that column, which
		    	// leaves it with the same columns as onCreate's table.
		    	db.execSQL("CREATE TABLE WhatsAppMsgConfirma (id"
						+ " INTEGER PRIMARY KEY AUTOINCREMENT, numero TEXT,msg TEXT,"
						+ "cdReferencia INTEGER,timestamp INTEGER,dtOperacao DATETIME DEFAULT CURRENT_TIMESTAMP);");		    	
		    	
		    	// SQLite adds no column with a non-constant default, so the table is rebuilt as
		    	// onCreate makes it and its rows are copied over.
		    	db.execSQL("ALTER TABLE SMSMessageRegistra RENAME TO SMSMessageRegistraV3;");
		    	db.execSQL("CREATE TABLE SMSMessageRegistra (id"
						+ " INTEGER PRIMARY KEY AUTOINCREMENT, numero TEXT,msg TEXT,"
						+ "dtRecebimento TEXT,cdSMSStatus TEXT,cdSMS TEXT,dsTipo TEXT,"
						+ "nrLatitude TEXT,nrLongitude TEXT,"
						+ "dtOperacao DATETIME DEFAULT CURRENT_TIMESTAMP);");
		    	// dtOperacao is left out of the copy, so every copied row gets the migration time
		    	// as its default value.
		    	db.execSQL("INSERT INTO SMSMessageRegistra (id,numero,msg,dtRecebimento,cdSMSStatus,cdSMS,dsTipo,"
						+ "nrLatitude,nrLongitude) SELECT id,numero,msg,dtRecebimento,cdSMSStatus,cdSMS,dsTipo,"
						+ "nrLatitude,nrLongitude FROM SMSMessageRegistraV3;");
		    	db.execSQL("DROP TABLE SMSMessageRegistraV3;");
		    } catch (Exception e) {
		    }
		}
		
		if (oldVersion < 5) {
			Log.i(TAG, "Upgrade sqlite from version 4 to version 5");
		    try {
		    	db.execSQL("ALTER TABLE WhatsAppMsgConfirma ADD COLUMN status INTEGER;");
		    } catch (Exception e) {
		    }
		}

	}

	/**
	 * Empties the database by dropping both tables and rebuilding them through onCreate. The first
	 * DROP has no IF EXISTS, so it throws if SMSMessageRegistra is absent.
	 */
	public void dropAllTables() {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DROP TABLE SMSMessageRegistra;");
		db.execSQL("DROP TABLE IF EXISTS WhatsAppMsgConfirma;");
		onCreate(db);
		db.close();
	}

}
