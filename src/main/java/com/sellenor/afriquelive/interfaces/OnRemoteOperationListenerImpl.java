package com.sellenor.afriquelive.interfaces;

import java.util.Map;

/**
 * Callbacks of the remote operations of FeedManager. Each does nothing until overridden.
 */
public class OnRemoteOperationListenerImpl {

    public void onGetProfile(Map<?, ?> result) {
    }

    public void onGetPublicProfile(Map<?, ?> result) {
    }

    public void onPullTopics(Map<?, ?> result) {
    }

    public void onPullComments(Map<?, ?> result) {
    }
}
