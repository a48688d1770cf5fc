package net.pritenia.adaptation.sal;

/**
 * The background service: the workers of its binder, by task id.
 */
public class MHBackgroundService {
    public static MHServiceBinder iBinder;

    /** The worker for the task, or null when the service or that worker is not there. */
    public static MHServiceBinder.MHRunServiceWithCallback workerWithCallback(int aTaskId) {
        return iBinder != null ? iBinder.worker(aTaskId) : null;
    }
}
