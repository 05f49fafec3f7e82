package app.events;

/** The contact lists should reload. */
public final class EventBus extends AppEvent {
    /**
     * Observers added here hear only posts made through this same instance.
     */
    private static final EventBus INSTANCE = new EventBus();

    public static EventBus getInstance() {
        return INSTANCE;
    }
}
