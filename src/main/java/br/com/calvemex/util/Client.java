/*
 * new Handler() binds to the calling thread's looper, so sendRequest must be called from a thread
 * that has one.
 */
package br.com.calvemex.util;

import android.os.Handler;

import org.apache.http.client.methods.HttpUriRequest;

public class Client {
    public static void sendRequest(HttpUriRequest request, ResponseListener callback) {
        new AsynchronousSender(request, new Handler(),
                new CallbackWrapper(callback)).start();
    }
}
