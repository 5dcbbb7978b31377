/*
 * A bound service that takes picture jobs as Bundles from client Messengers, queues them and
 * develops them one at a time on a background thread. Each job is decoded with its effect, has the
 * effect applied, and is stored with EXIF metadata. IncomingHandler runs on the main thread and
 * owns the client list, while the worker shares only the queue with it and posts developed back to
 * the handler after each job. An ongoing notification shows while work is queued, and the service
 * stops itself once the queue is empty.
 */
package org.brivinia.android.tools.vintagecam.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.brivinia.android.tools.vintagecam.NotificationForceCloseActivity;
import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.Effects;
import org.brivinia.android.tools.vintagecam.model.effect.Effect;
import org.brivinia.android.tools.vintagecam.model.effect.JpgDecoder;
import org.brivinia.android.tools.vintagecam.payed.R;

/**
 * Develops the pictures the camera hands over (message 3), one after the other on a single worker
 * thread since the decoders share fixed temp file names. Clients register with 1 and unregister
 * with 2; they get 4 with the queue size (pending and in work) and 5 with the log lines.
 */
public class DevelopingService extends Service {
	public static final String LOG_TAG = "DEVELOPINGSERVICE";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Changed only on the handler's thread, and loops run over copies because send may remove a
	 * client that has gone away.
	 */
	private final ArrayList<Messenger> clients = new ArrayList<Messenger>();
	/**
	 * The job at the head stays in the queue while it is being developed, so queue.size() counts
	 * that job as well as the pending ones.
	 */
	private final Vector<Bundle> queue = new Vector<Bundle>();
	private final Handler handler = new IncomingHandler();
	private final Messenger messenger = new Messenger(handler);
	/**
	 * Set and cleared only while the queue lock is held, so at most one worker runs at a time.
	 */
	private Thread worker;
	private NotificationManager notificationManager;

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				clients.add(msg.replyTo);
				// A new client learns the current queue size at once.
				send(msg.replyTo, Message.obtain(null, 4, queue.size(), 0));
				break;
			case 2:
				clients.remove(msg.replyTo);
				break;
			case 3:
				synchronized (queue) {
					queue.add(msg.getData());
					// A worker starts only when none is running, because a running worker takes
					// the new job from the queue itself.
					if (worker == null) {
						worker = new Thread(developer);
						worker.start();
					}
				}
				showNotification();
				sendQueueSize();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	private Runnable developer = new Runnable() {
		public void run() {
			while (true) {
				Bundle b;
				synchronized (queue) {
					// Clearing worker under the same lock as the add in message 3 means a job
					// added at this moment is either seen here or starts a new worker.
					if (queue.isEmpty()) {
						worker = null;
						return;
					}
					// The job is read but not removed, so the size sent to clients includes the
					// job in work.
					b = queue.get(0);
				}
				develop(b);
				// The job is removed after develop returns, whether or not it succeeded, because
				// develop catches its own failures.
				queue.remove(b);
				// developed runs on the handler's thread, the only thread that touches clients.
				handler.post(new Runnable() {
					public void run() {
						developed();
					}
				});
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		// the worker stops after the picture in work
		queue.clear();
		// Removes the ongoing notification along with the pending jobs.
		notificationManager.cancel(NOTIFICATION_ID);
		super.onDestroy();
	}

	/**
	 * Reads file_name, cur_camera, cur_color_mode, draw_border and visible_width_percentage from
	 * the job, plus lat and lng when present. Every Exception or Error is logged and not rethrown,
	 * so one bad job cannot stop the worker from taking the next.
	 */
	private void develop(Bundle b) {
		Context ctx = getApplicationContext();
		String fileName = b.getString("file_name");
		try {
			Effect effect = Effect.create(b.getInt("cur_camera"));
			effect.setColorState(b.getInt("cur_color_mode"));
			effect.setDrawBorder(b.getBoolean("draw_border"));
			Bitmap bitmap = JpgDecoder.decodeJpg(fileName, ctx, effect, b.getFloat("visible_width_percentage"));
			// When the file cannot be decoded, the job ends without storing anything.
			if (bitmap == null) {
				Constants.log(LOG_TAG, "could not decode: " + fileName);
				return;
			}
			bitmap = new Effects(ctx, effect).applyEffect(bitmap);

			long now = System.currentTimeMillis();
			HashMap<String, String> metadata = new HashMap<String, String>();
			metadata.put("Model", effect.getName());
			metadata.put("DateTime", Constants.formatDateExif(now));
			// GPS tags are written only when both coordinates are present; the sign goes into the
			// Ref tags and the magnitude into the rationals.
			if (b.containsKey("lat") && b.containsKey("lng")) {
				double lat = b.getDouble("lat");
				double lng = b.getDouble("lng");
				metadata.put("GPSLatitude", toExifDegrees(lat));
				metadata.put("GPSLatitudeRef", lat < 0 ? "S" : "N");
				metadata.put("GPSLongitude", toExifDegrees(lng));
				metadata.put("GPSLongitudeRef", lng < 0 ? "W" : "E");
			}
			// the name sorts by time, as the folder import sorts by name
			Constants.storeFile(bitmap, "retro_" + now, ctx, true, metadata, true);
		} catch (Exception e) {
			Constants.log(LOG_TAG, "error developing " + fileName + ": " + e);
			e.printStackTrace();
		} catch (Error e) {
			Constants.log(LOG_TAG, "error developing " + fileName + ": " + e);
			e.printStackTrace();
		}
	}

	/**
	 * degrees/minutes/seconds as EXIF rationals, e.g. 48.5 gives "48/1,30/1,0/1000"
	 */
	private static String toExifDegrees(double value) {
		// The sign is dropped here because callers set it in the Ref tag. Example: -33.8688
		// becomes 33, then 0.8688*60 = 52.128 gives 52 minutes, then 0.128*60*1000 = 7680, so the
		// result is "33/1,52/1,7680/1000".
		value = Math.abs(value);
		int degrees = (int) value;
		value = (value - degrees) * 60;
		int minutes = (int) value;
		// Seconds are rounded to thousandths and written over a denominator of 1000.
		long seconds = Math.round((value - minutes) * 60 * 1000);
		return degrees + "/1," + minutes + "/1," + seconds + "/1000";
	}

	/**
	 * Runs after each job: it sends the new queue size, sends the gathered log to every client,
	 * resets the log, and stops the service when no job is left.
	 */
	private void developed() {
		sendQueueSize();
		Bundle log = new Bundle();
		log.putString("log", Constants.getLog());
		Constants.resetLog();
		// Loops over a copy because send can remove a client from the list.
		for (Messenger client : new ArrayList<Messenger>(clients)) {
			Message msg = Message.obtain(null, 5);
			msg.setData(log);
			send(client, msg);
		}
		// This check runs on the handler's thread, like message 3, so a job added before this
		// point keeps the service running.
		if (queue.isEmpty()) {
			notificationManager.cancel(NOTIFICATION_ID);
			stopSelf();
		}
	}

	private void sendQueueSize() {
		for (Messenger client : new ArrayList<Messenger>(clients)) {
			send(client, Message.obtain(null, 4, queue.size(), 0));
		}
	}

	/**
	 * A RemoteException drops that client, which is why callers loop over copies of the list.
	 */
	private void send(Messenger client, Message msg) {
		try {
			client.send(msg);
		} catch (RemoteException e) {
			// the client is gone
			clients.remove(client);
		}
	}

	private void showNotification() {
		// Tapping the ongoing notification opens NotificationForceCloseActivity.
		PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, NotificationForceCloseActivity.class), 0);
		Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.developing_service_notification_label))
				.setContentText(getString(R.string.developing_service_notification_developing_pics))
				.setContentIntent(pi)
				.setOngoing(true)
				.getNotification();
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
}
