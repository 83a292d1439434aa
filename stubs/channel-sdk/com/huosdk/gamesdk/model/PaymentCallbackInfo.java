/* Stand-in for the channel SDK (sign-in and billing service, not served anywhere): only what the app calls. */
package com.huosdk.gamesdk.model;

public class PaymentCallbackInfo {
    public float money;
}
