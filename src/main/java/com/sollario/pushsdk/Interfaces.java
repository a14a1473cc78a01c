/*
 * Callback contracts for the push SDK's asynchronous work, such as token registration.
 */
package com.sollario.pushsdk;

public class Interfaces {

    public interface SuccessListener {
        void success();
    }

    public interface FinishedListener {
        void finished(String data);

        void cancelled();
    }
}
