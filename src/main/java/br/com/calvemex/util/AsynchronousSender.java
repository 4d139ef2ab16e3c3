/*
 * Runs an HTTP request off the caller's thread and hands the outcome back through a Handler, so
 * the CallbackWrapper runs on that handler's thread.
 */
package br.com.calvemex.util;

import android.os.Handler;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Executes the request on its own thread, then posts the wrapper to the handler. On an I/O failure
 * the wrapper is posted with no response, so the listener gets null.
 */
public class AsynchronousSender extends Thread {
	private HttpUriRequest request;
	private Handler handler;
	private CallbackWrapper wrapper;
	
	public AsynchronousSender(HttpUriRequest request, Handler handler, CallbackWrapper wrapper) {
		this.request = request;
		this.handler = handler;
		this.wrapper = wrapper;
	}
	
	public void run() {
		try {
			HttpResponse response = new DefaultHttpClient().execute(request);
			// Read here, so the listener never touches the network on the handler's thread.
			if (response.getEntity() != null) {
				// The streamed entity is swapped for an in-memory copy before setResponse, so the
				// body is fully read on this thread.
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
			wrapper.setResponse(response);
		} catch (IOException e) {}
		
		// Outside the try, so the wrapper is posted exactly once after success and after an
		// IOException alike.
		handler.post(wrapper);
	}
}
