/* Stand-in for the channel SDK (sign-in and billing service, not served anywhere): only what the app calls. */
package com.huosdk.gamesdk.listener;

import com.huosdk.gamesdk.model.PaymentCallbackInfo;
import com.huosdk.gamesdk.model.PaymentErrorMsg;

public interface OnPaymentListener {
    void paymentSuccess(PaymentCallbackInfo paymentInfo);
    void paymentError(PaymentErrorMsg paymentErrorMsg);
}
