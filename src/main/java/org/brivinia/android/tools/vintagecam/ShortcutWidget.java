/*
 * Fills every placed instance of this home-screen widget with six buttons, each of which opens
 * CameraActivity with a different camera_id extra taken from Effect. Each button gets an explicit
 * intent with its own action string. That intent is wrapped in a PendingIntent and bound to one
 * view of the shortcut_widget layout. The finished RemoteViews go out in a single updateAppWidget
 * call.
 */
package org.brivinia.android.tools.vintagecam;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import org.brivinia.android.tools.vintagecam.model.effect.Effect;
import org.brivinia.android.tools.vintagecam.payed.R;

public class ShortcutWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The update targets the provider's component rather than the ids in appWidgetIds, so
        // every instance of this widget receives the same views.
        ComponentName thisWidget = new ComponentName(context, 
        		ShortcutWidget.class); 

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.shortcut_widget); 
          
        // create intent
        Intent baerblIntent = new Intent(context, CameraActivity.class);
        // PendingIntent matching compares the action and component but not extras, and all six
        // buttons use request code 0. The distinct action string keeps each button's PendingIntent
        // separate; without it, every button would resolve to one PendingIntent and open the same
        // camera.
        baerblIntent.setAction("org.brivinia.android.tools.vintagecam.baerbl");
        baerblIntent.putExtra("camera_id", Effect.BAERBL_CAMERA);
        
        // With flags 0, if a matching PendingIntent already exists it is returned unchanged,
        // keeping the extras it was first created with.
        PendingIntent baerblPending = PendingIntent.getActivity(context, 0, baerblIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.shortcut_widget_bearbl, baerblPending);
        
        // create intent
        Intent wostokIntent = new Intent(context, CameraActivity.class);
        wostokIntent.setAction("org.brivinia.android.tools.vintagecam.wostok");
        wostokIntent.putExtra("camera_id", Effect.WOSTOK_CAMERA);
        
        PendingIntent wostokPending = PendingIntent.getActivity(context, 0, wostokIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.shortcut_widget_wostok, wostokPending);
        

        // create intent
        Intent zolaroidIntent = new Intent(context, CameraActivity.class);
        zolaroidIntent.setAction("org.brivinia.android.tools.vintagecam.zolaroid");
        zolaroidIntent.putExtra("camera_id", Effect.ZOLAROID_CAMERA);

        PendingIntent zolaroidPending = PendingIntent.getActivity(context, 0, zolaroidIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.shortcut_widget_zolaroid, zolaroidPending);
        
        // create intent
        Intent pinholeIntent = new Intent(context, CameraActivity.class);
        pinholeIntent.setAction("org.brivinia.android.tools.vintagecam.pinhole");
        pinholeIntent.putExtra("camera_id", Effect.PINHOLE_CAMERA);
        
        PendingIntent pinholePending = PendingIntent.getActivity(context, 0, pinholeIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.shortcut_widget_pinhole, pinholePending);
        
        // create intent
        Intent fudgeIntent = new Intent(context, CameraActivity.class);
        fudgeIntent.setAction("org.brivinia.android.tools.vintagecam.fudge");
        fudgeIntent.putExtra("camera_id", Effect.FUDGE_CAMERA);
        
        PendingIntent fudgePending = PendingIntent.getActivity(context, 0, fudgeIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.shortcut_widget_fudge, fudgePending);
        
        // create intent
        Intent hipsterokuIntent = new Intent(context, CameraActivity.class);
        hipsterokuIntent.setAction("org.brivinia.android.tools.vintagecam.hipsteroku");
        hipsterokuIntent.putExtra("camera_id", Effect.HIPSTEROKU_CAMERA);
        
        PendingIntent hipsterokuPending = PendingIntent.getActivity(context, 0, hipsterokuIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.shortcut_widget_hipsteroku, hipsterokuPending);
    
        // Instruct the widget manager to update the widget 
        appWidgetManager.updateAppWidget(thisWidget, remoteViews); 
	}
	
}
