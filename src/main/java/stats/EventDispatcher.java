/* Runs the crash handler's follow-up work (the forced report) on the crashing thread, before the process ends. */
package stats;

public final class EventDispatcher {
    private EventDispatcher() {}

    public static void dispatch(Runnable task) {
        task.run();
    }
}
