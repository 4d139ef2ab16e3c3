/*
 * Shows the app's preference screen, built from the config XML resource.
 */
package br.com.calvemex;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Config extends PreferenceActivity {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.config);
	}
}
