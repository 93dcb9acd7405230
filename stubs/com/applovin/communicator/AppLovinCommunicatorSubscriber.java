package com.applovin.communicator;

/**
 * Stand-in for the AppLovin SDK's communicator subscriber (the SDK is not served).
 */
public interface AppLovinCommunicatorSubscriber {
    String getCommunicatorId();

    void onMessageReceived(AppLovinCommunicatorMessage message);
}
