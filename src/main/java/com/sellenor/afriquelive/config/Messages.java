package com.sellenor.afriquelive.config;

import android.os.Bundle;

/**
 * EventBus event: a message id and an optional payload.
 */
public class Messages {
    private final int mId;
    private final Bundle mPayload;

    public Messages(int id, Bundle payload) {
        mId = id;
        mPayload = payload;
    }

    public int getId() {
        return mId;
    }

    public Bundle getPayload() {
        return mPayload;
    }
}
