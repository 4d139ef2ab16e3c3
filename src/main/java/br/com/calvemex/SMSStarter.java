/*
 * Opens the SMSServer activity on every broadcast it receives and logs under its tag.
 */
package br.com.calvemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SMSStarter extends BroadcastReceiver {
	static final String TAG = "SMSStarter";
	
    @Override

    public void onReceive(Context context, Intent intent) {

    	Log.d(TAG, "onReceiveIntent");

    	Log.d(TAG, "SMSServer to auto start.");       

    	Intent i = new Intent(context, SMSServer.class);

    	// A receiver's context has no task of its own, so the activity needs
    	// FLAG_ACTIVITY_NEW_TASK to start from here.
    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    	context.startActivity(i);

    }

}
