package net.pritenia.adaptation.sal;

import android.util.SparseArray;

import java.util.Vector;

/**
 * The background service's binder: its workers by task id.
 */
public class MHServiceBinder {
    private final SparseArray<MHRunServiceWithCallback> iWorkers = new SparseArray<MHRunServiceWithCallback>();

    public synchronized void addWorker(int aTaskId, MHRunServiceWithCallback aWorker) {
        iWorkers.put(aTaskId, aWorker);
    }

    public synchronized MHRunServiceWithCallback worker(int aTaskId) {
        return iWorkers.get(aTaskId);
    }

    /**
     * A worker that runs its requests on its own thread and, when it finishes, posts its finished
     * message to the callback set at that time.
     */
    public static class MHRunServiceWithCallback {
        private final int iFinishedMessage;
        private MHSystem.MHHandler iCallback;
        private boolean ibRunning;
        private final Vector<Object[]> iRequests = new Vector<Object[]>();

        public MHRunServiceWithCallback(int aFinishedMessage) {
            iFinishedMessage = aFinishedMessage;
        }

        public synchronized void setCallback(MHSystem.MHHandler aCallback) {
            iCallback = aCallback;
        }

        public synchronized void clearCallback(MHSystem.MHHandler aCallback) {
            if (iCallback == aCallback)
                iCallback = null;
        }

        public synchronized boolean isRunning() {
            return ibRunning;
        }

        public synchronized void signalFinished() {
            if (iCallback != null)
                iCallback.sendMHMessage(iFinishedMessage, null);
        }

        /** Queues aArg, to be answered to aReplyTo, and starts the worker if it is idle. */
        public void request(Object aArg, MHSystem.MHHandler aReplyTo) {
            iRequests.add(new Object[] { aArg, aReplyTo });
            start();
        }

        public synchronized void start() {
            if (ibRunning)
                return;
            ibRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        work();
                    } finally {
                        synchronized (MHRunServiceWithCallback.this) {
                            ibRunning = false;
                        }
                        signalFinished();
                    }
                    // a request queued while the thread was leaving gets a new run
                    if (!iRequests.isEmpty())
                        start();
                }
            }).start();
        }

        /** The worker's job, run off the UI thread; it takes its queued requests in turn. */
        protected void work() {
            while (!iRequests.isEmpty()) {
                Object[] r = iRequests.remove(0);
                answer(r[0], (MHSystem.MHHandler) r[1]);
            }
        }

        protected void answer(Object aArg, MHSystem.MHHandler aReplyTo) {
        }
    }
}
