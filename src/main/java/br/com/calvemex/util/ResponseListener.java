/*
 * Callback for an HTTP response, invoked through CallbackWrapper.run.
 */
package br.com.calvemex.util;

import org.apache.http.HttpResponse;

public interface ResponseListener {
	public void onResponseReceived(HttpResponse response);	
}
