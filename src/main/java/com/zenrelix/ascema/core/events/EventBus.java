/*
 * Keeps one process-wide Guava event bus in a static field, which stays null until start runs.
 */
package com.zenrelix.ascema.core.events;

import com.google.common.eventbus.AsyncEventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventBus {

    public static com.google.common.eventbus.EventBus eventBus;
    private static ExecutorService eventBusExecutor = null;
    
    public static void start() {
        // Each dispatch runs on a new virtual thread, apart from the thread that posted it.
        eventBusExecutor = Executors.newVirtualThreadPerTaskExecutor();
        eventBus = new AsyncEventBus(eventBusExecutor);            
    }
    
    public static void stop() {
        if(eventBusExecutor != null)
          eventBusExecutor.shutdownNow();
    }
}
