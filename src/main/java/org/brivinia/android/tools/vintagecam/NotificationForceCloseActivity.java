/*
 * Shows a title-less screen whose single button stops DevelopingService and then closes the
 * screen.
 */
package org.brivinia.android.tools.vintagecam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import org.brivinia.android.tools.vintagecam.payed.R;
import org.brivinia.android.tools.vintagecam.service.DevelopingService;

public class NotificationForceCloseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_force_stop);
		
		Button forceCloseButton = (Button) findViewById(R.id.notification_force_close_button);
		forceCloseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The service is stopped by class through an explicit intent on the application
				// context, so no binding is needed; stopService does nothing if the service is not
				// running.
				Intent intent = new Intent(NotificationForceCloseActivity.this.getApplicationContext(), DevelopingService.class);
				NotificationForceCloseActivity.this.stopService(intent);
				NotificationForceCloseActivity.this.finish();
			}
		});
	}
	
}
