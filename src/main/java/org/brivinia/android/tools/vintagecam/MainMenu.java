/*
 * Builds and handles the app's options menu through one shared MainMenu object, which is created
 * on the first getInstance call. Activities pass their menu to onCreate for inflation, then hand
 * each selected item to onOptionItemSelected. That method starts the settings screen or an email
 * send intent.
 */
package org.brivinia.android.tools.vintagecam;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.payed.R;

public class MainMenu {

	private static MainMenu _instance;
	
	private int selectedMenu;
	
	public static MainMenu getInstance() {
		if (_instance == null) { 
			_instance = new MainMenu();
		}
		return _instance;
	}
	
	private MainMenu() {
		
	}
	
	public void onCreate(Menu menu, Activity activity) {
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		
		// The report item is removed right after inflation, so users see only the remaining
		// entries of main_menu.
		menu.removeItem(R.id.menu_report);
	}
	
	public boolean onOptionItemSelected(Activity currentActivity, MenuItem item) {
		// Starts true, so an id that matches no case is still reported as handled. Only an
		// exception while building or starting an intent turns it false, for example when no app
		// accepts ACTION_SEND.
		boolean retval = true;
		try {
			switch (item.getItemId()) {
			case R.id.menu_settings:
				Intent settingsIntent = new Intent();
				settingsIntent.setClass(currentActivity, SettingsActivity.class);
				currentActivity.startActivity(settingsIntent);
				break;
			case R.id.menu_report:
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"log-report@retrocam.example"});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Retro camera log");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Constants.getLog());
				emailIntent.setType("text/plain");
				currentActivity.startActivity(emailIntent);
				break;
			case R.id.menu_suggest_feature:
				Intent suggestFeatureIntent = new Intent(android.content.Intent.ACTION_SEND);
				suggestFeatureIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"office@retrocam.example"});
				suggestFeatureIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, currentActivity.getString(R.string.suggest_feature_subject));
				suggestFeatureIntent.setType("text/plain");
				currentActivity.startActivity(suggestFeatureIntent);
				break;
			}
		} catch (Exception e) {
			retval = false;
		}
		return retval;
	}
	
}
