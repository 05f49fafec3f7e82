package app.events;

import java.util.Observable;

/**
 * An app-wide event: observers added to its singleton are told each time it is posted, with the
 * posted value as the argument.
 */
abstract class AppEvent extends Observable {

    public void post(Object value) {
        // Without setChanged, notifyObservers would tell no one.
        setChanged();
        notifyObservers(value);
    }

    public void post() {
        post(null);
    }

    public void notifyChanged() {
        post(null);
    }
}
