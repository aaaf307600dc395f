/*
 * An IntentService that takes a ResultReceiver from the "receiver" extra, reports STATUS_STARTING
 * to it with an empty bundle, and then stops itself.
 */
package com.taldania.wastelibrary.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

public class FetchGetForgottonContainer extends IntentService {
    private ResultReceiver receiver;

    public static final int STATUS_STARTING = -10;
    public static final int STATUS_RUNNING = -11;
    public static final int STATUS_COMPLETED = -12;
    public static final int STATUS_NO_DATA = -13;
    public static final int STATUS_ERROR = -14;
    public static final int STATUS_COMPLETED_CONTAINER = -15;

    public FetchGetForgottonContainer() {
        super("FetchGetForgottonContainer");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // When the intent has no "receiver" extra, receiver is null and the send below throws.
        receiver = intent.getParcelableExtra("receiver");
        intent.getStringExtra("addressUnique");

        receiver.send(STATUS_STARTING, Bundle.EMPTY);
        stopSelf();
    }

}
