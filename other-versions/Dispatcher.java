/**
 * Waits on the shared lock and, each time it wakes, dispatches the pending
 * value if one is set.
 */
final class Dispatcher implements Runnable {

    public final void run() {
        while (true) {
            // -1 means nothing is pending. The value is taken and cleared under the lock before
            // it is dispatched, so a value set during dispatch stays pending.
            int pending;
            synchronized (GS.getLock()) {
                pending = GS.getPending();
                GS.setPending(-1);
            }
            if (pending != -1) {
                GS.dispatch(pending, GS.getArg());
            }
            // Exceptions, interruption included, are ignored and the loop keeps waiting. It waits
            // only while nothing is pending, checked under the lock, so no notify is missed.
            try {
                synchronized (GS.getLock()) {
                    if (GS.getPending() == -1) {
                        GS.getLock().wait();
                    }
                }
            } catch (final Exception e) {
            }
        }
    }
}
