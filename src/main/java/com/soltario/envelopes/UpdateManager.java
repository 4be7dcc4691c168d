package com.soltario.envelopes;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks for the latest application version on the server.
 *
 */
public class UpdateManager {
	protected static final String LOG_TAG = "UpdateManager";
		protected static Thread t;
		protected static volatile boolean didCheckForUpdate = false;
		
		/**
		 * Start a thread to load the current version from the server.
		 * This is intended to be called a single time.  There is a flag to
		 * prevent it from being called multiple times.
		 * @param context  The context to use when starting the thread
		 */
		public static void checkForUpdate(final Context context, final Handler mHandler){
			// If there is an open internet connection, start a thread to check the version
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			boolean have_open_connection = (ni != null) && (ni.isConnected());
			
			// Don't ask the server again once a check has succeeded or while one is running
			if (have_open_connection && !didCheckForUpdate && (t == null || !t.isAlive())) {
				// Start a worker thread to load the latest version
				t = new Thread(){
					  public void run() {
						  String url = context.getString(R.string.URL_BASE) 
									+ context.getString(R.string.version_URL);
						  HttpResponse response;
						  
						    try {
								response = RESTClient.doGet(url);
								JSONObject json = RESTClient.decodeJSONResponse(response);
								if(json != null){
									// Success
									int newVer = json.getInt("version");
									PackageManager manager = context.getPackageManager(); 
									PackageInfo info = manager.getPackageInfo("com.soltario.envelopes", 1);
									// Only show the notification if the user's version is out-of-date
									if(info.versionCode < newVer){
										Message message = Message.obtain();
										message.what = 8;
										mHandler.sendMessage(message);
									}
									// The flag is set only after a response is parsed, so a failed
									// request allows another attempt on the next call.
									didCheckForUpdate = true;
								}
							} catch (IOException e) {
								// This is fine - we probably just don't have an open internet
								// connection, or the server is down
							} catch (JSONException e) {
								// This is fine - the server returned no usable version
							} catch (PackageManager.NameNotFoundException e) {
								// This is fine - we couldn't find our own version number
								// This should never happen
							}
					  }
					};
				t.start();
			}
		}
		
		/**
		 * This blocks the calling thread until the most recently started check thread finishes.
		 */
		public static void onStop(){
	    	if(t != null){
	    		// Wait for the current loading thread to finish
	    		if(t.isAlive()){
	    			try {
						t.join();
					} catch (InterruptedException e) {
						// Doesn't matter
					}
	    		}
	    	}
		}
}
