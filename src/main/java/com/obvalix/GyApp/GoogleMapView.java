/*
 * Shows a map, geocodes the meeting address passed in the launching intent, and marks the result.
 * onCreate reads the intent extras, fills two text views and asks the map fragment for its map.
 * onMapReady stores the map in a static field, shows a spinner, and after a 1000 ms delayed
 * message starts a GeocodeTask. That task fetches and parses the geocoding JSON off the UI thread,
 * then dismisses the spinner and adds a marker on the UI thread. If coarse location permission is
 * granted, network location fixes also add a "my location" marker to the same map.
 */
package com.obvalix.GyApp;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMapView extends Activity implements OnMapReadyCallback {

    /**
     * Address from the "M_ADDR" extra, set in onCreate; GeocodeTask URL-encodes it into the
     * request. branchAddr and shopName are only displayed.
     */
    String mapAddr;
    String branchAddr;
    String shopName;

    /**
     * Static, so it is shared by every instance of this activity. It is set only in onMapReady,
     * and GeocodeTask.onPostExecute and locationListener both read it, so they depend on
     * onMapReady having run first.
     */
    static GoogleMap googleMap;
    /**
     * Created and shown in onMapReady and dismissed in onPostExecute; it is null until the map is
     * ready.
     */
    Dialog loadingDialog = null;

    /**
     * Built during construction on the main thread, so handleMessage runs on the main looper,
     * where AsyncTask.execute must be called. The message contents are ignored: any message starts
     * a new GeocodeTask.
     */
    Handler geocodeHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            String location = null;
            GeocodeTask geocodeTask = new GeocodeTask();
            // The null arguments are never read; doInBackground takes the address from mapAddr
            // instead.
            geocodeTask.execute(location,null,null);
        }
    };

    @Override
    public void onMapReady(GoogleMap map) {
        this.googleMap = map;
        // Fixed starting view at zoom 16, shown until a geocode result moves the camera.
        LatLng vLatLng = new LatLng( 37.5018216, 127.0410846 );

        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(vLatLng,16));

        loadingDialog = new Dialog( GoogleMapView.this, R.style.Theme_TransparentTest);
        loadingDialog.setCancelable(true);

        ProgressBar progressbar =new ProgressBar(GoogleMapView.this);
        loadingDialog.addContentView(progressbar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        loadingDialog.show();

        // Geocoding starts 1000 ms later on the main looper, so onCreate has returned and mapAddr
        // is set before the task reads it. The spinner stays up during the delay.
        geocodeHandler.sendEmptyMessageDelayed(0, 1000);

        // 위치 권한이 있으면 네트워크 위치 수신 등록 (내 위치 마커)
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
            // A minimum time of 0 and a minimum distance of 0 deliver every network fix, and each
            // fix adds another marker.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
    }

    /**
     * doInBackground runs on a worker thread and only builds a LatLng. onPostExecute runs on the
     * UI thread, where it is allowed to touch the dialog and the map.
     */
    private class GeocodeTask extends AsyncTask<String, Void, LatLng> {
        @Override
        public LatLng doInBackground(String... arg) {

            StringBuilder output = new StringBuilder();

            try {
                // The request URL is the geocode_uri string resource plus the UTF-8 URL-encoded
                // address plus fixed query parameters. For example, a space in the address becomes
                // "+" and each Korean character becomes three %XX escapes.
                final String HTTP_URL = getString(R.string.geocode_uri)
                        + URLEncoder.encode(mapAddr, "utf-8") + "&ka&sensor=false&key=YOUR_API_KEY";

                HttpGet httpGet = new HttpGet(HTTP_URL);
                HttpClient httpClient = new DefaultHttpClient();

                // 전송하고 응답을 받음
                HttpResponse response = httpClient.execute(httpGet);

                InputStream inputStream = response.getEntity().getContent();


                int read = 0;

                // Reads the body one byte at a time and appends each byte as a char until read()
                // returns -1 at end of stream.
                while( ( read = inputStream.read() ) != -1 )
                {
                    output.append( (char)read );
                }
                inputStream.close();
                // Releases the client's connections; this runs only on the success path.
                httpClient.getConnectionManager().shutdown();

            } catch (ClientProtocolException e) {

            } catch (IOException e) {

            }

            // If the request failed, output is empty. The parse below then throws, jsonObject
            // stays this empty object, the "results" lookup throws, and the task returns LatLng(0,
            // 0).
            JSONObject jsonObject = new JSONObject();

            try
            {
                jsonObject = new JSONObject( output.toString() );
            }
            catch ( JSONException e )
            {
                e.printStackTrace();
            }

            Double lng = new Double(0);
            Double lat = new Double(0);

            try
            {
                // Takes only the first match, at results[0].geometry.location. Both reads use the
                // same path, so either both succeed or lng throws first and both keep 0.
                lng = ( (JSONArray)jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
                lat = ( (JSONArray)jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
            }
            catch ( JSONException e )
            {
                e.printStackTrace();
            }

            // (0, 0) is the "no result" value that onPostExecute tests for.
            return new LatLng( lat, lng );

        }

        @Override
        protected void onPostExecute( LatLng point )
        {

            // Dismissed before the result is checked, so the spinner also goes away when geocoding
            // fails.
            if ( loadingDialog != null )
            {
                loadingDialog.dismiss();

            }

            // Both coordinates must be nonzero. This rejects the (0, 0) failure value, and also
            // any real result with exactly zero latitude or longitude.
            if ( point.latitude != 0 && point.longitude != 0 )
            {
                LatLng vLatLng = new LatLng( point.latitude, point.longitude );

                MarkerOptions markerOptions = new MarkerOptions();

                ////////// 좌표 변경
                markerOptions.position( vLatLng );

                markerOptions.title("미팅장소");

                markerOptions.icon( BitmapDescriptorFactory.fromResource( R.drawable.red_point ) );

                // The info window opens at once, and the camera then moves to the marker at the
                // same zoom 16 used for the initial view.
                googleMap.addMarker( markerOptions ).showInfoWindow();

                googleMap.moveCamera( CameraUpdateFactory.newLatLngZoom( vLatLng,16));

            }

        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Runs after super.onBackPressed so that the finishing activity uses these enter and exit
        // animations.
        overridePendingTransition(R.anim.main_up, R.anim.main_down);

    }//백버튼

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


        }
    };

    // 네트워크 위치가 들어오면 내 위치 마커 표시
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Only fixes from the "network" provider produce a marker. Each one adds a new "내위치"
            // marker with the same icon as the meeting marker, and its info window replaces the
            // one shown before.
            if (location.getProvider().equals("network")) {
                LatLng myLatLng = new LatLng(location.getLatitude(), location.getLongitude());

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(myLatLng);
                markerOptions.title("내위치");
                markerOptions.snippet("Snippet");
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.red_point));

                googleMap.addMarker(markerOptions).showInfoWindow();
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
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature must come before setContentView. getMapAsync later calls onMapReady
        // on this activity. The extras read after it are still set in time, because geocoding
        // waits for a delayed message on this same main thread.
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.google_map);


        // The google_map layout must contain a MapFragment with id map, or the cast or the next
        // call fails.
        MapFragment mapfragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);

        mapfragment.getMapAsync( this );


        Intent intent = getIntent();
        mapAddr = intent.getStringExtra("M_ADDR");
        branchAddr = intent.getStringExtra("B_ADDR");
        shopName = intent.getStringExtra("B_SHOP");

        /********** 기본 바 설정 **********/
        TextView tv_addr = findViewById(R.id.map_addr);
        // The displayed branch address comes from "B_ADDR", not from the "M_ADDR" address that is
        // geocoded.
        tv_addr.setText(branchAddr);

        TextView tv_nm = findViewById(R.id.map_nm);
        tv_nm.setText(shopName);



    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

}
