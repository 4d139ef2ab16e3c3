/*
 * Holds a listener and a response so the callback can be run as a Runnable. setResponse must be
 * called before run; otherwise the listener receives null.
 */
package br.com.calvemex.util;

import org.apache.http.HttpResponse;

public class CallbackWrapper implements Runnable {
    private ResponseListener callback;
    private HttpResponse response;
    
    public CallbackWrapper(ResponseListener callback) {
        this.callback = callback;
    }

    public void run() {
        callback.onResponseReceived(response);
    }
    
    public void setResponse(HttpResponse newResponse) {
        response = newResponse;
    }
}
