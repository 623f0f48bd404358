package unnamed;

/**
 * pendingEvent 1 asks the standby actor (class 2005) to start its effect; it then sets -1.
 */
public final class Events {
    public static int pendingEvent = -1;

    private Events() {
    }
}
