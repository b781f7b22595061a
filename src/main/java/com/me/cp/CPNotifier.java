package com.me.cp;

import com.me.cp.pojo.CPNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Hands credential notifications to the listeners of the application's modules
 */
public class CPNotifier {

    private static CPNotifier instance = null;

    private final Map<String, List<Consumer<CPNotification>>> listeners = new HashMap<>();

    public static synchronized CPNotifier getInstance() {
        if (instance == null) {
            instance = new CPNotifier();
        }
        return instance;
    }

    /**
     * Registers a listener for the notifications of the module
     */
    public synchronized void addListener(String module, Consumer<CPNotification> listener) {
        listeners.computeIfAbsent(module, key -> new ArrayList<>()).add(listener);
    }

    /**
     * Hands the notification to the listeners of its module
     */
    public synchronized void pushNotification(CPNotification notification) {
        for (Consumer<CPNotification> listener : listeners.getOrDefault(notification.getModule(), List.of())) {
            listener.accept(notification);
        }
    }
}
