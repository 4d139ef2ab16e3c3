/*
 * Main screen of the SMS server: it starts SMSService, shows how many rows SMSMessageRegistra
 * holds and which chip is stored, and keeps a log view fed by broadcasts. The row count and chip
 * label are read again on every onResume, so they refresh whenever the screen comes back, for
 * example after Config. The options menu either opens Config or writes the chosen chip to the
 * default shared preferences and redraws the label. The receiver registered in onCreate stays live
 * until onDestroy unregisters it.
 */
package br.com.calvemex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import br.com.calvemex.data.JabberoidDbConnector;

public class SMSServer extends Activity {
	/**
	 * Key of the current chip in the default shared preferences; R.xml.config edits the same key.
	 */
	static final String CHIP_ATUAL = "chipAtual";
	
	private TextView tvlog;
	
	// Shows the messages that Utils.isOnline broadcasts.
	private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The literal is on the left, so an intent with no "action" extra is ignored instead
			// of throwing.
			if ("showMsg".equals(intent.getStringExtra("action"))) {
				tvlog.append(intent.getStringExtra("msg") + "\n");
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		tvlog = findViewById(R.id.tvlog);
		findViewById(R.id.btnLimparLog).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tvlog.setText("");
			}
		});
		
		// Registered only after tvlog is assigned, so onReceive never appends to a null view.
		registerReceiver(msgReceiver, new IntentFilter("cz.jabbim.android.androidim.CALL_ACTION"));
		startService(new Intent(this, SMSService.class));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The database is opened just for the count and closed at once, so no handle outlives the
		// call.
		SQLiteDatabase db = new JabberoidDbConnector(this).getReadableDatabase();
		long recebidos = DatabaseUtils.queryNumEntries(db, "SMSMessageRegistra");
		db.close();
		((TextView) findViewById(R.id.tvRecebidos)).setText("Recebidos: " + recebidos);
		
		mostraChip();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(msgReceiver);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuConfig:
			startActivity(new Intent(this, Config.class));
			return true;
		// All four chip items share one branch, and the value stored is the item's title, e.g.
		// "Chip 2". commit writes synchronously, so mostraChip below already reads the new value.
		case R.id.chip1:
		case R.id.chip2:
		case R.id.chip3:
		case R.id.chip4:
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString(CHIP_ATUAL, item.getTitle().toString()).commit();
			mostraChip();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * With no chip stored, the default "" leaves the label as "Chip atual: ".
	 */
	private void mostraChip() {
		((TextView) findViewById(R.id.tvAtual)).setText("Chip atual: "
				+ PreferenceManager.getDefaultSharedPreferences(this).getString(CHIP_ATUAL, ""));
	}
}
