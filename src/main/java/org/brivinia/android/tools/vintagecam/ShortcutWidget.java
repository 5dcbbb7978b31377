package org.brivinia.android.tools.vintagecam;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import org.brivinia.android.tools.vintagecam.payed.R;

/**
 * Home screen widget whose buttons each open CameraActivity with a fixed camera_id from 1 to 6.
 */
public class ShortcutWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ComponentName thisWidget = new ComponentName(context, 
        		ShortcutWidget.class); 

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.shortcut_widget); 
          
        // create intent
        Intent ib = new Intent(context, CameraActivity.class);
        // Each intent gets its own action string because PendingIntent.getActivity with request
        // code 0 would otherwise treat intents differing only in extras as equal and reuse the
        // first one, so every button would carry the same camera_id.
        ib.setAction("org.brivinia.android.tools.vintagecam.baerbl");
        ib.putExtra("camera_id", 1);
        
        // Flags 0 keep an existing matching PendingIntent as it is, so its extras are not replaced
        // on later updates.
        PendingIntent pib = PendingIntent.getActivity(context, 0, ib, 0);
        remoteViews.setOnClickPendingIntent(R.id.shortcut_widget_bearbl, pib);
        
        // create intent
        Intent iw = new Intent(context, CameraActivity.class);
        iw.setAction("org.brivinia.android.tools.vintagecam.wostok");
        iw.putExtra("camera_id", 2);
        
        PendingIntent piw = PendingIntent.getActivity(context, 0, iw, 0);
        remoteViews.setOnClickPendingIntent(R.id.shortcut_widget_wostok, piw);
        

        // create intent
        Intent iz = new Intent(context, CameraActivity.class);
        iz.setAction("org.brivinia.android.tools.vintagecam.zolaroid");
        iz.putExtra("camera_id", 3);

        PendingIntent piz = PendingIntent.getActivity(context, 0, iz, 0);
        remoteViews.setOnClickPendingIntent(R.id.shortcut_widget_zolaroid, piz);
        
        // create intent
        Intent ip = new Intent(context, CameraActivity.class);
        ip.setAction("org.brivinia.android.tools.vintagecam.pinhole");
        ip.putExtra("camera_id", 4);
        
        PendingIntent pip = PendingIntent.getActivity(context, 0, ip, 0);
        remoteViews.setOnClickPendingIntent(R.id.shortcut_widget_pinhole, pip);
        
        // create intent
        Intent ifu = new Intent(context, CameraActivity.class);
        ifu.setAction("org.brivinia.android.tools.vintagecam.fudge");
        ifu.putExtra("camera_id", 5);
        
        PendingIntent pif = PendingIntent.getActivity(context, 0, ifu, 0);
        remoteViews.setOnClickPendingIntent(R.id.shortcut_widget_fudge, pif);
        
        // create intent
        Intent ifh = new Intent(context, CameraActivity.class);
        ifh.setAction("org.brivinia.android.tools.vintagecam.hipsteroku");
        ifh.putExtra("camera_id", 6);
        
        PendingIntent pih = PendingIntent.getActivity(context, 0, ifh, 0);
        remoteViews.setOnClickPendingIntent(R.id.shortcut_widget_hipsteroku, pih);
    
        // Instruct the widget manager to update the widget 
        appWidgetManager.updateAppWidget(thisWidget, remoteViews); 
	}
	
}
