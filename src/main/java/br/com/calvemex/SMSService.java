/*
 * Keeps the app running in the foreground with a fixed notification that opens SMSServer when
 * tapped. onCreate builds the notification and posts it, then passes it to startForeground under
 * the same id, so the two show as one entry. onDestroy removes it with stopForeground(true).
 * Binding is not offered, since onBind returns null.
 */
package br.com.calvemex;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

@SuppressLint("NewApi")
public class SMSService extends Service {
	/**
	 * Both notify and startForeground use this id, which makes them refer to the same
	 * notification.
	 */
	private static final int NOTIFY_ME_ID=1338;
	 
	@Override
	public void onCreate() {		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
		        .setContentTitle("SMS Server")
		        .setContentText("Taxi Digital")
		        .setSmallIcon(R.drawable.icon);

		
		Intent resultIntent = new Intent(this, SMSServer.class);
		PendingIntent resultPendingIntent =PendingIntent.getActivity(this, 0, resultIntent, 0);		
		notificationBuilder.setContentIntent( resultPendingIntent );        
		        
        NotificationManager nm =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);                				
		nm.notify(NOTIFY_ME_ID,notificationBuilder.build());	
					
		startForeground(NOTIFY_ME_ID,notificationBuilder.build());
		     								    
		super.onCreate();		
	}
	
	@Override
	public void onDestroy() {
		stop();	
	}	
	
	@Override
	public IBinder onBind(Intent it) {
		return null;
	}
		
	private void stop() {		  
	     stopForeground(true);			     
	}
}
