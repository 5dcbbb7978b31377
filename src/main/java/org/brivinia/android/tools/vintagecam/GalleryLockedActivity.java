package org.brivinia.android.tools.vintagecam;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qriously.client.android.html.QriouslyView;

import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.payed.R;
import org.brivinia.android.tools.vintagecam.service.DevelopingService;

public class GalleryLockedActivity extends Activity {
   private LinearLayout adLayout;
   private TextView count;
   private QriouslyView qriouslyViewHtml;
   private boolean mIsBound;
   private Messenger mService = null;
   private final Messenger mMessenger = new Messenger(new IncomingHandler());
   private Handler handler;
   
   class IncomingHandler extends Handler {  // Handler of incoming messages from service.
      @Override
      public void handleMessage(Message msg) {
         switch (msg.what) {
         // Message 4 carries the number of images still developing in arg1; at zero the real
         // gallery opens and this screen finishes, otherwise the counter updates.
         case 4: // remaining developing count update
            if (msg.arg1==0) {
               Intent i = new Intent();
               i.setClass(getApplicationContext(), GalleryActivity.class);
               startActivity(i);
               finish();
            } else {
               count.setText(""+msg.arg1);
            }
            break;
         default:
            super.handleMessage(msg);
         }
      }
   }
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      handler=new Handler();
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                           WindowManager.LayoutParams.FLAG_FULLSCREEN);
      setContentView(R.layout.gallery_locked);
      count = (TextView)findViewById(R.id.gallery_locked_amount);
      // Without a "remaining" extra the counter shows 1 until the service sends an update.
      count.setText(""+getIntent().getIntExtra("remaining", 1));
      doBindService();
      setupAds();
   }
   
   @Override
   protected void onDestroy() {
      // Unbinding here sends the unregister message while the messenger is still valid.
      doUnbindService();
      Constants.onDestroyAdViews();
      super.onDestroy();
   }
   
   @Override
   protected void onPause() {
      super.onPause();
   }
   
   @Override
   protected void onResume() {
      super.onResume();
   }
   
   public void setupAds() {
      if (adLayout!=null) {
      }
   }
   
   private ServiceConnection mConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder service) {
         // Wrap the binder in a Messenger and register this activity as a client.
         mService = new Messenger(service);
         try {
            Message msg = Message.obtain(null,
                                         1);
            msg.replyTo = mMessenger;
            mService.send(msg);
         } catch (RemoteException e) {
            // The service has crashed before we could do anything with it;
            // nothing to do here.
         }
      }
      
      public void onServiceDisconnected(ComponentName className) {
         // This is called when the connection with the service has been
         // unexpectedly disconnected -- that is, its process crashed.
         mService = null;
      }
   };
   
   void doBindService() {
      // Start the developing service and bind to it.
      Intent i = new Intent(getApplicationContext(),
                            DevelopingService.class);
      // The service is started as well as bound, so it keeps running after this activity unbinds.
      startService(i);
      bindService(i, mConnection, Context.BIND_AUTO_CREATE);
      mIsBound = true;
   }
   
   void doUnbindService() {
      if (mIsBound) {
         // If we have received the service, and hence registered with
         // it, then now is the time to unregister.
         if (mService != null) {
            try {
               Message msg = Message.obtain(null,
                                            2);
               msg.replyTo = mMessenger;
               mService.send(msg);
            } catch (RemoteException e) {
               // There is nothing special we need to do if the service
               // has crashed.
            }
         }
         // Detach our existing connection.
         unbindService(mConnection);
         mIsBound = false;
      }
   }
   
}
