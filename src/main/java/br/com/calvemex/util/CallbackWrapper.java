package br.com.calvemex.util;

import org.apache.http.HttpResponse;

/**
 * Runnable that hands a stored response to a listener. The response stays null until setResponse
 * is called.
 */
public class CallbackWrapper implements Runnable {
    private ResponseListener callbackActivity;
    private HttpResponse response;
    
    public CallbackWrapper(ResponseListener callbackActivity) {
        this.callbackActivity = callbackActivity;
    }

    public void run() {
        callbackActivity.onResponseReceived(response);
    }
    
    public void setResponse(HttpResponse newResponse) {
        response = newResponse;
    }
}
