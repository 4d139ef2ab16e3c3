/*
 * Robolectric tests that drive the app from the outside: SMS and boot broadcasts, the foreground
 * service, the main screen and its menu, Config, and the database upgrade. Helpers build raw SMS
 * PDUs, deliver broadcasts, query the app database through JabberoidDbConnector, and launch the
 * manifest's main activity. Each check reads results back through the database, toasts, shadows or
 * views rather than through internal state.
 */
package br.com.calvemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import br.com.calvemex.data.JabberoidDbConnector;
import br.com.calvemex.util.Constants;
import br.com.calvemex.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** An SMS-DELIVER PDU (3GPP) with an 8-bit body. */
	private static byte[] pdu(String numero, String msg) {
		// Layout: SMSC length 0, first octet 0x04 for SMS-DELIVER, then the sender's digit count
		// and type-of-address 0x81, then the digits as swapped nibbles.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(0x04);
		out.write(numero.length());
		out.write(0x81);
		// An odd digit count is padded with F. For example "5511999" becomes "5511999F", and the
		// loop writes the bytes 0x55, 0x11, 0x99 and 0xF9.
		String digits = numero.length() % 2 == 0 ? numero : numero + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		// Protocol identifier 0, data coding 0x04 for 8-bit data, then seven timestamp octets.
		out.writeBytes(new byte[] {0, 0x04, 0x62, 0x21, 0x51, 0x01, 0x02, 0x03, 0});
		// For 8-bit data the length is a byte count, which matches msg.length() only for
		// single-byte characters such as the ASCII used here.
		out.write(msg.length());
		out.writeBytes(msg.getBytes());
		return out.toByteArray();
	}

	/**
	 * Idling the main looper makes the queued receivers run before the caller's assertions.
	 */
	private void receive(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Cursor query(String sql) {
		return new JabberoidDbConnector(app).getReadableDatabase().rawQuery(sql, null);
	}

	private long count(String table) {
		return DatabaseUtils.queryNumEntries(new JabberoidDbConnector(app).getReadableDatabase(), table);
	}

	/**
	 * Fails early if the manifest's launcher is no longer SMSServer. setup runs through onResume,
	 * so the counters are filled.
	 */
	private Activity launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SMSServer.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(SMSServer.class, launch).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void smsReceivedStoresEachPduAndToastsThemAll() {
		receive(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] {pdu("5511999", "Taxi na rua 1"), pdu("551188", "Cancela")})
				.putExtra("format", "3gpp"));

		Cursor c = query("SELECT numero||'|'||msg||'|'||cdSMSStatus||'|'||dsTipo||'|'||nrLatitude||'|'||nrLongitude"
				+ " FROM SMSMessageRegistra ORDER BY id");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("5511999|Taxi na rua 1|3|SMS|0|0", c.getString(0));
		c.moveToNext();
		assertEquals("551188|Cancela|3|SMS|0|0", c.getString(0));
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("SMS from 5511999 :Taxi na rua 1\nSMS from 551188 :Cancela\n", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void smsReceivedWithoutExtrasStoresNothing() {
		// With no "pdus" extra, nothing is stored and no toast is shown.
		receive(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		assertEquals(0, count("SMSMessageRegistra"));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void bootOpensMainScreenInNewTask() {
		// The receiver starts the activity from a non-activity context, which Android allows only
		// with FLAG_ACTIVITY_NEW_TASK.
		receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(SMSServer.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void serviceShowsForegroundNotificationUntilDestroyed() {
		// create() alone must post notification 1338 and go foreground. destroy() must leave the
		// manager with no notifications.
		ServiceController<SMSService> service = Robolectric.buildService(SMSService.class).create();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(1338);
		assertEquals("SMS Server", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Taxi Digital", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(1338, shadowOf(service.get()).getLastForegroundNotificationId());
		assertEquals(SMSServer.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		service.destroy();
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void mainScreenStartsServiceCountsSmsKeepsChipAndShowsLog() {
		// One row is stored before launch, so onResume shows "Recebidos: 1".
		new SMSReceiver().registraDBSMS(app, "5511999", "Taxi", "3", "SMS");
		Activity main = launch();
		assertEquals(SMSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("Recebidos: 1", text(main, R.id.tvRecebidos));

		// PopupMenu supplies a real Menu for the activity to inflate into; no anchor is needed for
		// that.
		Menu menu = new PopupMenu(main, null).getMenu();
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.chip2));
		assertEquals("Chip atual: Chip 2", text(main, R.id.tvAtual));
		// A fresh activity instance shows the same chip, so the choice lives in preferences and
		// not in the first instance.
		assertEquals("Chip atual: Chip 2", text(launch(), R.id.tvAtual));

		main.onOptionsItemSelected(menu.findItem(R.id.menuConfig));
		assertEquals(Config.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Utils.isOnline warns the screen when there is no network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(new Utils().isOnline(app));
		// The warning reaches msgReceiver through the main looper, so it appears in tvlog only
		// after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(text(main, R.id.tvlog).contains("Sinal de Internet foi Perdido"));
		main.findViewById(R.id.btnLimparLog).performClick();
		assertEquals("", text(main, R.id.tvlog));
	}

	@Test
	public void configShowsStoredChip() {
		// Written under the literal key that SMSServer.CHIP_ATUAL holds, which is the key Config's
		// preference reads.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("chipAtual", "Chip 3").commit();
		Config config = Robolectric.setupActivity(Config.class);
		EditTextPreference chip = (EditTextPreference) config.findPreference("chipAtual");
		assertEquals("Chip atual", chip.getTitle());
		assertEquals("Chip 3", chip.getText());
	}

	@Test
	public void olderDatabaseIsUpgradedAndDropAllTablesEmptiesBoth() {
		// Builds a version-1 table by hand at the app's database path, so the connector's next
		// open must upgrade it.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(Constants.DATABASE), null);
		old.execSQL("CREATE TABLE SMSMessageRegistra (id INTEGER PRIMARY KEY AUTOINCREMENT, numero TEXT,msg TEXT,"
				+ "dtRecebimento TEXT,cdSMSStatus TEXT);");
		old.execSQL("INSERT INTO SMSMessageRegistra (numero, msg) VALUES ('5511888', 'Antiga');");
		old.setVersion(1);
		old.close();

		new SMSReceiver().registraDBSMS(app, "5511999", "Taxi", "3", "SMS");
		Cursor c = query("SELECT dsTipo, nrLatitude, cdSMS, dtOperacao FROM SMSMessageRegistra ORDER BY id");
		// Two rows: the old row survives the upgrade and the new one is added after it.
		assertEquals(2, c.getCount());
		c.moveToLast();
		// The new row has dsTipo "SMS" and nrLatitude 0, which join to "SMS0".
		assertEquals("SMS0", c.getString(0) + c.getString(1));
		assertTrue(c.getString(3) != null);
		// This query would throw if the table were missing, so it proves the upgrade created
		// WhatsAppMsgConfirma empty.
		assertEquals(0, query("SELECT status FROM WhatsAppMsgConfirma").getCount());
		assertEquals(5, new JabberoidDbConnector(app).getReadableDatabase().getVersion());

		new JabberoidDbConnector(app).dropAllTables();
		// queryNumEntries throws on a missing table, so zero here means both tables exist again,
		// empty, and new rows can still be stored.
		assertEquals(0, count("SMSMessageRegistra"));
		assertEquals(0, count("WhatsAppMsgConfirma"));
		new SMSReceiver().registraDBSMS(app, "5511999", "Taxi", "3", "SMS");
		assertEquals(1, count("SMSMessageRegistra"));
	}
}
