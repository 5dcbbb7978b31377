package org.brivinia.android.tools.vintagecam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.brivinia.android.tools.vintagecam.service.DevelopingService;
import org.brivinia.android.tools.vintagecam.view.CameraOverlay;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView;

/** What the host does for the app under Robolectric, shared by the start and the tests. */
public class HostPart {

	/** The window system's part: tells the viewfinder's surface callbacks that its surface exists. */
	public static void fireViewfinderSurface(View view) {
		// Walks the whole view tree from the decor view, so every CameraOverlay in it is found.
		if (view instanceof CameraOverlay) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((CameraOverlay) view).getFakeSurfaceHolder();
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			// Iterates over a copy, so a callback that adds or removes callbacks does not disturb
			// the loop.
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.OPAQUE, lp.width, lp.height);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				fireViewfinderSurface(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Binds the real developing service through its own onBind, as the system would on bindService. */
	public static void bindDevelopingService(Application app) {
		// buildService().create() runs the service's onCreate before onBind, as the system would.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DevelopingService.class),
				Robolectric.buildService(DevelopingService.class).create().get().onBind(null));
	}

	/** Binds the test in the developing service's place; the returned list gathers what is sent to it. */
	public static List<Message> recordServiceMessages(Application app) {
		List<Message> received = new ArrayList<Message>();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DevelopingService.class),
				recorder(received));
		return received;
	}

	/** A service binder that gathers what is sent to it in received. */
	public static IBinder recorder(final List<Message> received) {
		// The handler runs on the main looper, so messages are recorded only when a test idles
		// that looper.
		return new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Stores a copy, because the looper recycles msg once handleMessage returns.
				received.add(Message.obtain(msg));
			}
		}).getBinder();
	}
}
