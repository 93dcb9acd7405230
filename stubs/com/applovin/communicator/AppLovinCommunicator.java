package com.applovin.communicator;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the AppLovin SDK's communicator (the SDK is not served): one shared instance that
 * keeps subscribers per topic (nothing here publishes revenue messages). {@code g} is the static member the CloudX ILRD
 * provider touches to check that the class is present.
 */
public class AppLovinCommunicator {
    public static final String g = "AppLovinCommunicator";

    private static final AppLovinCommunicator INSTANCE = new AppLovinCommunicator();

    private final Map<String, List<AppLovinCommunicatorSubscriber>> subscribers = new ConcurrentHashMap<>();

    public static AppLovinCommunicator getInstance() {
        return INSTANCE;
    }

    public static AppLovinCommunicator getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Only records the subscriber; nothing here calls onMessageReceived, as the SDK does when a
     * message is published.
     */
    public void subscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
        List<AppLovinCommunicatorSubscriber> list =
                subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>());
        if (!list.contains(subscriber)) {
            list.add(subscriber);
        }
    }

    public void unsubscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
        List<AppLovinCommunicatorSubscriber> list = subscribers.get(topic);
        if (list != null) {
            list.remove(subscriber);
        }
    }
}
