/**
 * Waits on the shared lock and, each time it wakes, dispatches the pending
 * value if one is set.
 */
final class Dispatcher implements Runnable {

    public final void run() {
        while (true) {
            // -1 means nothing is pending; it is checked before each wait, so a value set earlier
            // still gets dispatched.
            if (GS.getPending() != -1) {
                GS.dispatch(GS.getPending(), GS.getArg());
                GS.setPending(-1);
            }
            // Exceptions, interruption included, are ignored and the loop keeps waiting.
            try {
                synchronized (GS.getLock()) {
                    GS.getLock().wait();
                }
            } catch (final Exception e) {
            }
        }
    }
}
