package ch.soil2.followappforandroid;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

public class LocationServicePlay extends Service implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {
    long groupId;
    String groupName;
    LatLng lastLatLng;
    Intent broadcastIntent;
    private com.google.android.gms.common.api.GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private Location lastLocation;
    int steps=0;
    /**
     * Never read in this class.
     */
    float minimumDistance = 0; // not implemented here


    /**
     * Checks both location permissions but does nothing with the result, so location calls after
     * it still run without permission.
     */
    private void checkLocationPermission() {

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
        }
    }



    /**
     * In fast mode the fastest interval is both the interval and the fastest interval.
     * The displacement and high accuracy priority apply in both modes.
     */
    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        if (GlobalClass.isFastest()) {
            locationRequest.setInterval(GlobalClass.getLocationFastestInterval());
            locationRequest.setFastestInterval(GlobalClass.getLocationFastestInterval());
        } else {
            locationRequest.setInterval(GlobalClass.getLocationInterval());
        }

        locationRequest.setSmallestDisplacement(GlobalClass.getLocationDisplacement());
        locationRequest.setPriority(  LocationRequest.PRIORITY_HIGH_ACCURACY);

    }





    @Override
    public void onConnectionSuspended(int i) {
        // Called when the client connection is suspended; it reconnects right away.
        apiClient.connect();
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastIntent = new Intent("ch.soil2.followappforandroid.RECEIVE_LOCATION_PLAY");
        // The (0,0) seed marks that no fix has arrived yet, so the first update is always sent as
        // "offline".
        lastLatLng =new LatLng(0d,0d);

            if (apiClient == null) {
                buildApiClient();
            }
        // Connecting is asynchronous. The request is created right after, before the connect
        // callback normally fires, and startLocationUpdates in that callback needs it to be
        // non-null.
        apiClient.connect();
        createLocationRequest();
  }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Updates are removed before disconnecting, because removal needs a connected client;
        // stopLocationUpdates checks isConnected() first.
        stopLocationUpdates();
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        // Asks the system to recreate the service after it kills it; the intent passed to
        // onStartCommand is unused.
        return START_STICKY;
    }


    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        steps = steps + 1;
        Log.i("***********", "Location changed");
        double dLatitude = lastLocation.getLatitude();
        double dLongitude = lastLocation.getLongitude();
        Log.i("***********", "longitude: " + lastLatLng.longitude);
        Log.i("***********", "getLongitude: " + lastLocation.getLongitude());
        Log.i("***********", "getAccuracy: " + lastLocation.getAccuracy());
        // A fix counts as "offline" when there was no previous fix, when a coordinate or the
        // accuracy is exactly 0, or when accuracy is at or above the minimum threshold, for
        // example 50 m against a limit of 50. Both branches put the same extras, so only "Type"
        // differs.
        if (lastLatLng.latitude == 0d || lastLatLng.longitude == 0d ||
                lastLocation.getLatitude() == 0d || lastLocation.getLongitude() == 0d
                || lastLocation.getAccuracy() == 0d
                || lastLocation.getAccuracy()>= GlobalClass.getMinAccuracy()
                ) {
            broadcastIntent.putExtra("Type", "offline");

            broadcastIntent.putExtra("Latitude", lastLocation.getLatitude());
            broadcastIntent.putExtra("Longitude", lastLocation.getLongitude());
            broadcastIntent.putExtra("Altitude", lastLocation.getAltitude());
            broadcastIntent.putExtra("Speed", lastLocation.getSpeed());
            broadcastIntent.putExtra("Accuracy", lastLocation.getAccuracy());
            broadcastIntent.putExtra("Provider", lastLocation.getProvider());
            broadcastIntent.putExtra("Bearing", lastLocation.getBearing());
            broadcastIntent.putExtra("Time", lastLocation.getTime());

            broadcastIntent.putExtra("Steps", steps);
            broadcastIntent.putExtra("GroupId", groupId);
            broadcastIntent.putExtra("GroupName", groupName);

            lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());


        } else {

            broadcastIntent.putExtra("Type", "online");




            broadcastIntent.putExtra("Latitude", lastLocation.getLatitude());
            broadcastIntent.putExtra("Longitude", lastLocation.getLongitude());
            broadcastIntent.putExtra("Altitude", lastLocation.getAltitude());
            broadcastIntent.putExtra("Speed", lastLocation.getSpeed());
            broadcastIntent.putExtra("Accuracy", lastLocation.getAccuracy());
            broadcastIntent.putExtra("Provider", lastLocation.getProvider());
            broadcastIntent.putExtra("Bearing", lastLocation.getBearing());
            broadcastIntent.putExtra("Time", lastLocation.getTime());
            broadcastIntent.putExtra("Steps", steps);

            broadcastIntent.putExtra("GroupId", groupId);
            broadcastIntent.putExtra("GroupName", groupName);
            lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

        }

        // The same Intent object is reused for every broadcast, so extras from earlier fixes stay
        // until overwritten. Every extra is rewritten each time.
        android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
        GlobalClass.setLastLocation(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        GlobalClass.setPlayAccuracy( "" + lastLocation.getAccuracy());

        GlobalClass.setPlayAltitude( ""+lastLocation.getAltitude());
        GlobalClass.setPlaySpeed(  ""+lastLocation.getSpeed());
        GlobalClass.setPlayTime( ""+lastLocation.getTime());



    }



    @Override
    public void onConnected(Bundle connectionHint) {

        checkLocationPermission();
        // The last known fix is fetched here, but the local built from it is never used.
        lastLocation = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (lastLocation != null) {
            LatLng lastKnownLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

        }

        startLocationUpdates();

    }


    protected synchronized void buildApiClient() {
        apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(com.google.android.gms.location.LocationServices.API)
                .build();
    }


    protected void startLocationUpdates() {

        if ((apiClient != null) && (locationRequest != null)) {
            checkLocationPermission();
            // Only registers when the client and the request both exist; otherwise this connect
            // produces no updates.
            com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }

    }

    protected void stopLocationUpdates() {
        if ((apiClient != null)) {
            if (apiClient.isConnected()){
                com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
        }
    }


}
