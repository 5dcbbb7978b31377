/*
 * Runs full screen and hosts the camera shelf fragment, registering itself as that fragment's
 * listener. When a camera is picked, it saves the id, hands it back to the caller with RESULT_OK
 * and closes. Building the menu and handling item clicks both go to the shared MainMenu instance.
 */
package org.brivinia.android.tools.vintagecam;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import org.brivinia.android.tools.vintagecam.fragments.CameraShelfFragment;
import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.payed.R;

public class CameraShelfActivity extends FragmentActivity implements CameraShelfFragment.CameraChangedListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.camera_shelf_act);

		CameraShelfFragment fragment = (CameraShelfFragment) getSupportFragmentManager().findFragmentById(
				R.id.fragment_camera_shelf_fragment);

		fragment.setCameraChangedListener(this);

		fragment.setupAds();
		
	}

	@Override
	public void cameraChanged(int camId) {
		// The launching intent is reused as the result, so the caller reads the choice from the
		// "camera_id" extra.
		getIntent().putExtra("camera_id", camId);
		Constants.setLastSelectedCam(getApplicationContext(), camId);
		setResult(RESULT_OK, getIntent());
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.removeItem(R.id.menu_report);
		MainMenu.getInstance().onCreate(menu, this);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return MainMenu.getInstance().onOptionItemSelected(this, item);
	}

}
