/*
 * Stores each incoming SMS in the SQLite table SMSMessageRegistra and shows one short toast
 * listing them. onReceive turns the broadcast's PDUs into messages and calls registraDBSMS once
 * per message. Each call opens a new writable database through JabberoidDbConnector, inserts one
 * row and closes the database again.
 */
package br.com.calvemex;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.widget.Toast;

import br.com.calvemex.data.JabberoidDbConnector;

public class SMSReceiver extends BroadcastReceiver{
	
	/**
	 * Exceptions are caught and ignored. The finally block still closes the database if it was
	 * opened, so no connection stays open after a failed insert.
	 */
	public void registraDBSMS(Context c,String numero,String msg,String cdSmsStatus ,String dsTipo){		
		SQLiteDatabase db = null;
		
		try {			
			JabberoidDbConnector dbHelper = new JabberoidDbConnector(c);	
			db=dbHelper.getWritableDatabase();
			
			ContentValues val = new ContentValues();
			val.put("numero", numero);
			val.put("msg", msg);
			val.put("cdSMSStatus", cdSmsStatus);
			val.put("dsTipo", dsTipo);
			
			// Rows written here always get the text "0" for both latitude and longitude.
			val.put("nrLatitude", "0");
			val.put("nrLongitude", "0");
			
			db.insert("SMSMessageRegistra", null, val);
			val.clear();
		} catch (Exception e){
			
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();        
	    SmsMessage[] msgs = null;
	    String str = "";            
	    if (bundle != null)
	    {
	        // The "pdus" extra holds one raw byte array per message part. Each part becomes its
	        // own SmsMessage, its own toast line and its own row.
	        Object[] pdus = (Object[]) bundle.get("pdus");
	        msgs = new SmsMessage[pdus.length];            
	        for (int i=0; i < msgs.length; i++){
	            msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);   
	            
	            String numero = msgs[i].getOriginatingAddress();
	            String msg = msgs[i].getMessageBody().toString();
	            
	            str += "SMS from " + msgs[i].getOriginatingAddress(); 		        
		        str += " :";
		        str +=  msgs[i].getMessageBody().toString();
		        str += "\n";
		        
		        // Every received message is stored with status code "3" and type "SMS".
		        registraDBSMS(context, numero ,msg ,"3","SMS");
	        }
	    		        
	        // One toast covers the whole batch; for example, two parts give two lines of the form
	        // "SMS from <number> :<body>".
	        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	        
	    }
		
	}
}
