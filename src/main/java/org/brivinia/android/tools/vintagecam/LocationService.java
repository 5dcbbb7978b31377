package org.brivinia.android.tools.vintagecam;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

// Location service is a singleton because only one instance should exist across entire
// application context.
public class LocationService implements LocationListener {
   // private member instance for the singleton pattern
   private static LocationService _instance;
   private LocationManager lm;
   private Context ctx;
   private Location myLocation = null;
   private boolean locationListenerActive = false;
   
   private LocationService(Context ctx) {
      this.ctx = ctx;
   }
   
   /**
    * @param ctx. Needs a context for the constructor. Not needed for subsequent calls.
    * @return The location service singleton.
    */
   public static LocationService getInstance(Context ctx) {
      // Only the first call's context is kept; later contexts are ignored. Creation immediately
      // starts location updates.
      if (_instance == null) {
         _instance = new LocationService(ctx);
         _instance.refresh();
      }
      return _instance;
   }
   
   private void refresh() {
      if (lm == null) {
         lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
      }
      // Each refresh reads the last GPS fix, replacing any fix received from the network provider.
      myLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      if (!locationListenerActive) {
         // Updates from both GPS and network arrive at most every second or after 20 m of
         // movement; the flag keeps listeners from being added twice.
         lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 20, this);
         lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 20, this);
         locationListenerActive = true;
      }
   }
   
   /**
    * @return Returns the last known GPS location, or null if none is known (GPS off, no satellites received etc.).
    */
   public Location getCurLocation() {
      refresh();
      return myLocation;
   }
   
   /**
    * Clean up
    */
   public void shutdown() {
      if (lm != null) {
         lm.removeUpdates(this);
         locationListenerActive = false;
      }
   }
   
   
   @Override
   public void onLocationChanged(Location location) {
      myLocation = location;
      // Once a fix is better than 50 m, updates stop; the next getCurLocation call starts them
      // again.
      if (myLocation.hasAccuracy() && myLocation.getAccuracy() < 50) {
         lm.removeUpdates(this);
         locationListenerActive = false;
      }
   }
   
   @Override
   public void onProviderDisabled(String provider) {
   
   }
   
   @Override
   public void onProviderEnabled(String provider) {
   
   }
   
   @Override
   public void onStatusChanged(String provider, int status, Bundle extras) {
   
   }
}
