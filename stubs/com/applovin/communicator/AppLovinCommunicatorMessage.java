package com.applovin.communicator;

import android.os.Bundle;

/**
 * Stand-in for the AppLovin SDK's communicator message (the SDK is not served): a topic and its
 * data bundle. {@code b} is the static member the CloudX ILRD provider touches to check that the
 * class is present.
 */
public class AppLovinCommunicatorMessage {
    public static final String b = "AppLovinCommunicatorMessage";

    private final Bundle messageData;
    private final String topic;

    public AppLovinCommunicatorMessage(Bundle messageData, String topic) {
        this.messageData = messageData;
        this.topic = topic;
    }

    public Bundle getMessageData() {
        return messageData;
    }
}
