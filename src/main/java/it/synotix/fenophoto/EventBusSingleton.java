package it.synotix.fenophoto;

import com.pgssoft.gimbus.EventBus;

/**
 * The one event bus of the app: progress and end-of-processing events go through it.
 */
public class EventBusSingleton {

    private static final EventBus instance = new EventBus();

    private EventBusSingleton() {
    }

    public static EventBus getInstance() {
        return instance;
    }
}
