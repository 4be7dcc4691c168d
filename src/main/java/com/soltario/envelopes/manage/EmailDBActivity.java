/*
 * Shows a short note and a button that uploads the app's database file named data to a support URL
 * with an HTTP PUT, keyed by the household UUID stored in EnvelopesPreferences. On a 2xx reply it
 * shows a toast and finishes. Every failure is only printed as a stack trace, and the screen stays
 * open.
 */
package com.soltario.envelopes.manage;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltario.envelopes.EEBAActivity;
import com.soltario.envelopes.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class EmailDBActivity extends EEBAActivity {
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		TextView tv = new TextView(this);
		tv.setText("Press the button below to send your local database to EEBA Support.  Please only do this if asked to do so.");
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.addView(tv);
		
		Button sendButton = new Button(this);
		sendButton.setText("Send database to support");
		sendButton.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v)
			{
				submitDatabase();
			}
		});
		sendButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.addView(sendButton);
		
		setContentView(ll);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	protected void submitDatabase ()
	{
        // The shared adapter's helper is closed before the file is read, and a fresh helper is
        // opened on that adapter once the upload is over, whatever its outcome.
        dbAdapter.DBHelper.close();
        // An empty household UUID is turned into a ClientProtocolException before any file or
        // network work, so it ends in the same catch as protocol errors.
        try {
			String household_id = getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE).getString("household_uuid", "");
        	if ("".equals(household_id)) throw new ClientProtocolException("Household ID missing");
        	FileInputStream fis = new FileInputStream(getDatabasePath("data"));
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	int size = 0;
        	byte[] buffer = new byte[4096];
        	// The file is copied in 4096-byte chunks. read returns -1 at end of file, which ends
        	// the loop.
        	size = fis.read(buffer);
        	while (size > 0) {
        		baos.write(buffer, 0, size);
        		size = fis.read(buffer);
        	}
        	fis.close();
        	
    		HttpParams httpParameters = new BasicHttpParams();
    		// Connection setup is capped at 10000 ms as well as the wait for data.
    		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
    		HttpConnectionParams.setSoTimeout(httpParameters, 10000); // waits to receive data up to 10 seconds
    		HttpClient httpclient = new DefaultHttpClient(httpParameters);
        	// The URL is the string resource followed directly by the household UUID, with no
        	// separator added.
        	HttpPut httpput = new HttpPut(getString(R.string.upload_database_url) + household_id);
        	httpput.setEntity(new ByteArrayEntity(baos.toByteArray()));
        	// Android refuses network work on the main thread, so the upload runs on its own
        	// thread. This one waits for it, since the shared database stays closed until then.
        	FutureTask<HttpResponse> upload = new FutureTask<HttpResponse>(new Callable<HttpResponse>() {
        		public HttpResponse call() throws IOException {
        			return httpclient.execute(httpput);
        		}
        	});
        	new Thread(upload).start();
        	// get blocks until the PUT finishes. An IOException thrown inside call reaches here
        	// wrapped in an ExecutionException.
        	HttpResponse response = upload.get();
        	// A refused upload lands in the catch below, as the other failures do.
        	if (response.getStatusLine().getStatusCode() / 100 != 2)
        		throw new HttpResponseException(response.getStatusLine().getStatusCode(), "Upload refused");
        	// Only reached for a status from 200 to 299: 204 / 100 is 2 and gets here, while 404 /
        	// 100 is 4 and is thrown.
        	app.showToast(R.string.database_sent);
        	finish();
        } catch (FileNotFoundException fnfe) {
        	fnfe.printStackTrace();
        } catch (ClientProtocolException cpe) {
        	// HttpResponseException is a ClientProtocolException, so a refused upload and a
        	// missing household ID both land in this catch.
        	cpe.printStackTrace();
        } catch (IOException ioe) {
        	ioe.printStackTrace();
        } catch (InterruptedException | ExecutionException e) {
        	e.printStackTrace();
        } finally {
        	// Runs after finish() too, so the database is reopened on every path.
        	dbAdapter.openDatabase();
        }
	}
}
