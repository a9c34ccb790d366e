/*
 * Runs a unit of background work on a shared thread pool and delivers its progress and final
 * result through one static handler, on the thread whose looper that handler is bound to.
 * executeOnExecutor runs onPreExecute on the caller, stores the parameters in mWorker and submits
 * mFuture. mWorker's call runs doInBackground and posts the result; mFuture's done posts a result
 * only when call never started, so a result is never posted twice. The handler then calls finish,
 * which picks onCancelled or onPostExecute. Each instance can be executed once, moving from
 * PENDING to RUNNING to FINISHED.
 */
package com.lantavia.scanner;

import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.bd.android.shared.BDUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * --------------------------------------------------------------------------------------------------------------------------
 * AsyncTask enables proper and easy use of the UI thread. This class allows to perform background operations and publish
 * results on the UI thread without having to manipulate threads and/or handlers.
 * AsyncTask is designed to be a helper class around Thread and Handler and does not constitute a generic threading framework.
 * AsyncTasks should ideally be used for short operations (a few seconds at the most.)
 * If you need to keep threads running for long periods of time, it is highly  recommended you use the various APIs provided
 * by the java.util.concurrent package instead, such as Executor, ThreadPoolExecutor and FutureTask.
 * --------------------------------------------------------------------------------------------------------------------------*/

@SuppressWarnings("unused")
public abstract class CustomizableAsyncTask<Params, Progress, Result> {

    private final static String LOG_TAG = "AsyncTask";

    /**
     * Sizing for THREAD_POOL_EXECUTOR: five core threads and at most 128 threads. Idle threads
     * above the core count end after KEEP_ALIVE seconds.
     */
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 128;
    private static final int KEEP_ALIVE = 1;

    /**
     * Names pool threads "AsyncTask #1", "AsyncTask #2" and so on. The atomic counter keeps names
     * distinct when several threads are created at once.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + threadNumber.getAndIncrement());
        }
    };

    /**
     * Holds at most 10 waiting tasks. ThreadPoolExecutor fills the five core threads first, then
     * queues, and adds threads beyond five only when the queue is full. With every thread busy,
     * the 16th pending submission starts a sixth thread. Once 128 threads run and 10 tasks wait,
     * the executor's default handler rejects the next submission with RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(10);

    public static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    /**
     * Message codes that InternalHandler reads to choose between finishing a task and forwarding
     * its progress.
     */
    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;

    /**
     * Created during class initialization, so it binds to the looper of whichever thread first
     * touches this class; init() forces that onto a chosen thread. A thread without a looper makes
     * this creation fail.
     */
    private static final InternalHandler sHandler = new InternalHandler();

    /**
     * Volatile so that a replacement made with setDefaultExecutor is seen by execute calls on
     * other threads.
     */
    private static volatile Executor sDefaultExecutor = THREAD_POOL_EXECUTOR;

    /**
     * Volatile because executeOnExecutor writes it on the caller's thread, finish writes it on the
     * handler thread, and getStatus may read it from any thread.
     */
    private volatile Status mStatus = Status.PENDING;

    /**
     * Indicates the current status of the task. Each status will be set only once
     * during the lifetime of a task.
     */
    public enum Status {
        /**
         * Task has not been executed. */
        PENDING,
        /**
         * Task is running. */
        RUNNING,
        /**
         * {@link CustomizableAsyncTask#onPostExecute} has finished. */
        FINISHED,
    }

    /**
     * Touches the shared handler so that it gets created on the calling thread.
     */
    public static void init() {
        // Calling any static member triggers class initialization, which creates sHandler on this
        // thread. Call this before any task runs, from the thread that should receive
        // onPostExecute, onProgressUpdate and onCancelled.
        sHandler.getLooper();
    }

    /**
     * Replaces the executor used by {@link #execute(Object...)} and {@link #execute(Runnable)}.
     *
     * @param executor The executor to use by default.
     */
    public static void setDefaultExecutor(Executor executor) {
        // Affects only later execute calls; tasks already submitted stay on the executor they were
        // given.
        sDefaultExecutor = executor;
    }

    /**
     * Convenience version of {@link #execute(Object...)} for use with
     * a simple Runnable object.
     *
     * @param runnable The runnable that will be ran.
     *
     */
    public static void execute(Runnable runnable) {
        // Runs the plain runnable on the default executor with none of the task lifecycle: no
        // status change, no callbacks and no result posting.
        sDefaultExecutor.execute(runnable);
    }

    /**
     * This handler will be used to post message back to the UI thread.
     */
    public static class InternalHandler extends Handler {
        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        @Override
        public void handleMessage(Message msg) {
            // Both message kinds carry an AsyncTaskResult whose task field names the instance to
            // call back, since one handler serves every task.
            AsyncTaskResult result = (AsyncTaskResult) msg.obj;
            switch (msg.what) {
                // postResult wraps the single result as a one-element varargs array, so data[0] is
                // the result. finish then sets the task to FINISHED.
                case MESSAGE_POST_RESULT:
                    // There is only one data
                    result.task.finish(result.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    // data is the same array that was passed to publishProgress.
                    result.task.onProgressUpdate(result.data);
                    break;
            }
        }
    }

    /**
     * Set at the very start of call, before doInBackground, so done can tell whether call has
     * already taken charge of posting the result.
     */
    private final AtomicBoolean mTaskInvoked = new AtomicBoolean();

    /**
     * Runs on a pool thread. It lowers its own priority to background, then hands doInBackground's
     * return value to postResult, which also becomes the future's value for get().
     */
    private final WorkerCallable<Params, Result> mWorker = new WorkerCallable<Params, Result>() {
        public Result call() throws Exception {
            mTaskInvoked.set(true);
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            return postResult(doInBackground(this.params));
        }
    };

    /**
     * done runs once the future completes for any reason: a normal return, an exception or a
     * cancel.
     */
    private final FutureTask<Result> mFuture = new FutureTask<Result>(mWorker) {
        /**
         * {@inheritDoc}
         */
        @Override
        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        public void done() {
            try {
                // get does not block here because the future is already complete. After a normal
                // run mTaskInvoked is true, so nothing more is posted.
                Result result = get();

                postResultIfNotInvoked(result);
            } catch (InterruptedException e) {
                BDUtils.logDebugError(LOG_TAG, Log.getStackTraceString(e));
            } catch (ExecutionException e) {
                // An exception from doInBackground is rethrown on the pool thread. No result is
                // posted, so neither onPostExecute nor onCancelled runs.
                throw new RuntimeException("An error occured while executing doInBackground()",
                        e.getCause());
            } catch (CancellationException e) {
                // If the task is cancelled before call starts, nothing else will post, so a null
                // result is posted and finish routes it to onCancelled(null). If it is cancelled
                // while running, mTaskInvoked is already true, so this posts nothing; call still
                // posts whatever doInBackground returns, and finish sends that to
                // onCancelled(result).
                postResultIfNotInvoked(null);
            } catch (Throwable t) {
                throw new RuntimeException("An error occured while executing "
                        + "doInBackground()", t);
            }
        }
    };

    /**
     * Runs on the handler thread. The cancel flag is checked here rather than when the result was
     * produced. A cancel that lands after doInBackground returned, but before this message is
     * handled, still leads to onCancelled. FINISHED is set only after the callback returns.
     */
    private void finish(Result result) {
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        mStatus = Status.FINISHED;
    }

    @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
    private Result postResult(Result result) {
        // Queues the message on the handler's looper. The result is also returned so that it
        // becomes the future's value.
        Message message = sHandler.obtainMessage(MESSAGE_POST_RESULT,
                new AsyncTaskResult(this, result));
        message.sendToTarget();
        return result;
    }

    /**
     * Posts the result only when the worker never started.
     */
    private void postResultIfNotInvoked(Result result) {
        if (!mTaskInvoked.get()) {
            postResult(result);
        }
    }

    /**
     * Background task start point. To be overriden by children
     * @param params params
     * @return result
     */
    public abstract Result doInBackground(Params... params);

    /**
     * Runs on the UI thread after {@link #doInBackground}.
     * This method won't be invoked if the task was cancelled.
     *
     * @param result The result of the operation computed by {@link #doInBackground}.
     *
     */
    public void onPostExecute(Result result)
    {
    }

    /**
     * Runs on the UI thread before {@link #doInBackground}.
     *
     * @see #onPostExecute
     * @see #doInBackground
     */
    public void onPreExecute()
    {
    }

    /**
     * Runs on the UI thread after {@link #publishProgress} is invoked.
     * The specified values are the values passed to {@link #publishProgress}.
     *
     * @param values The values indicating progress.
     *
     * @see #publishProgress
     * @see #doInBackground
     */
    public void onProgressUpdate(Progress... values)
    {
    }

    /**
     * Runs on the UI thread after {@link #cancel(boolean)} is invoked and
     * {@link #doInBackground(Object[])} has finished.
     *
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    public void onCancelled() {
    }

    /**
     * <p>Applications should preferably override {@link #onCancelled()}.
     * This method is invoked by the default implementation of
     * {@link #onCancelled()}.</p>
     *
     * <p>Runs on the UI thread after {@link #cancel(boolean)} is invoked and
     * {@link #doInBackground(Object[])} has finished.</p>
     *
     * @param result The result, if any, computed in
     *               {@link #doInBackground(Object[])}, can be null
     *
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    public void onCancelled(Result result) {
        // By default this routes to the no-argument form, so a subclass that overrides either one
        // is told of the cancellation.
        onCancelled();
    }

    /**
     * Returns the current status of this task.
     *
     * @return The current status.
     */
    public final Status getStatus() {
        return mStatus;
    }

    /**
     * Attempts to cancel execution of this task.  This attempt will fail if the task has already completed,
     * already been cancelled, or could not be cancelled for some other reason. If successful, and this task
     * has not started when cancel is called, this task should never run. If the task has already started,
     * then the mayInterruptIfRunning parameter determines whether the thread executing this task should be
     * interrupted in an attempt to stop the task.
     * Calling this method will result in {@link #onCancelled()} even though we will not cancel anything except the
     * future result.
     *
     * @param mayInterruptIfRunning <tt>true</tt> if the thread executing this task should be interrupted; otherwise,
     *                              in-progress tasks are allowed to complete.
     *
     * @return <tt>false</tt> if the task could not be cancelled, typically because it has already completed normally;
     *         <tt>true</tt> otherwise.
     *
     * @see #isCancelled()
     * @see #onCancelled()
     */
    public final boolean cancel(boolean mayInterruptIfRunning)
    {
        // This cancels only mFuture. Whether a running doInBackground stops depends on it reacting
        // to interruption when mayInterruptIfRunning is true. A successful cancel makes done run,
        // and isCancelled turns true at once.
        return mFuture.cancel(mayInterruptIfRunning);
    }

    /**
     * Checker for cancelation
     *
     * @return <tt>true</tt> if this task was cancelled before it completed normally
     * @see #cancel(boolean)
     */
    public final boolean isCancelled() {
        // Reads the future's state, so it is true as soon as cancel succeeds, even while
        // doInBackground is still running. doInBackground can poll it to stop early.
        return mFuture.isCancelled();
    }

    /**
     * Executes the task with the specified parameters.
     *
     * @param params The parameters of the task.
     *
     * @return A reference to this instance of CustomizableAsyncTask.
     *
     * @throws IllegalStateException If {@link #getStatus()} returns either
     *         {@link CustomizableAsyncTask.Status#RUNNING} or {@link CustomizableAsyncTask.Status#FINISHED}.
     *
     * @see #executeOnExecutor
     */
    public final CustomizableAsyncTask<Params, Progress, Result> execute(Params... params)
    {
        // Uses the executor set most recently, which is THREAD_POOL_EXECUTOR unless it has been
        // replaced.
        return executeOnExecutor(sDefaultExecutor, params);
    }

    /**
     * Executes the task with the specified parameters. The task returns
     * itself (this) so that the caller can keep a reference to it.
     *
     * This method is typically used with {@link #THREAD_POOL_EXECUTOR} to
     * allow multiple tasks to run in parallel on a pool of threads managed by
     * CustomizableAsyncTask, however you can also use your own {@link Executor} for custom
     * behavior.
     *
     * @param exec An executor to use.
     * @param params The parameters of the task.
     *
     * @return A reference to this instance of CustomizableAsyncTask.
     *
     * @throws IllegalStateException If {@link #getStatus()} returns either
     *         {@link CustomizableAsyncTask.Status#RUNNING} or {@link CustomizableAsyncTask.Status#FINISHED}.
     *
     * @see #execute(Object[])
     */
    @SuppressWarnings({"ObjectEquality", "ConstantConditions", "EnumSwitchStatementWhichMissesCases", "UnusedDeclaration", "ReturnOfThis"})
    public final CustomizableAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec,
                                                                                   Params... params) {
        // A task moves from PENDING to RUNNING here and never goes back, so a second call on the
        // same instance always throws.
        if (mStatus != Status.PENDING) {
            switch (mStatus) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }

        // The status changes before onPreExecute and before submission, so a second execute made
        // from inside onPreExecute also throws.
        mStatus = Status.RUNNING;

        // Runs synchronously on the calling thread, before doInBackground can start.
        onPreExecute();

        // The parameters must be stored before submission. The executor hands mFuture to another
        // thread, and submitting to an Executor makes this write visible to that thread.
        mWorker.params = params;
        exec.execute(mFuture);

        return this;
    }


    /**
     * Pairs a task with a varargs payload so the shared handler knows which task to call: one
     * result for MESSAGE_POST_RESULT, or the progress values for MESSAGE_POST_PROGRESS.
     */
    public static class AsyncTaskResult<Data> {
        public final CustomizableAsyncTask task;
        public final Data[] data;

        public AsyncTaskResult(final CustomizableAsyncTask task, final Data... data)
        {
            this.task = task;
            this.data = data;
        }
    }

    /**
     * Waits if necessary for the computation to complete, and then
     * retrieves its result.
     *
     * @return The computed result.
     * @throws java.util.concurrent.CancellationException If the computation was cancelled.
     * @throws java.util.concurrent.ExecutionException If the computation threw an exception.
     * @throws InterruptedException If the current thread was interrupted
     *         while waiting.
     */
    public final Result get() throws InterruptedException, ExecutionException {
        // Returns what doInBackground returned. It can return before onPostExecute has run,
        // because the future completes as soon as call returns, while finish still waits in the
        // handler queue.
        return mFuture.get();
    }


    /**
     * Waits if necessary for at most the given time for the
     * computation to complete, and then retrieves its result, if available.
     *
     * @param timeout The maximum time to wait.
     * @param unit The time unit of the timeout argument.
     *
     * @return The computed result.
     *
     * @throws CancellationException If the computation was cancelled.
     * @throws ExecutionException If the computation threw an exception.
     * @throws InterruptedException If the current thread was interrupted
     *         while waiting.
     * @throws TimeoutException If the wait timed out.
     */
    @SuppressWarnings("UnusedDeclaration")
    public final Result get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        // Same as get(), but gives up with TimeoutException after the given wait.
        return mFuture.get(timeout, unit);
    }

    /**
     * This method can be invoked from {@link #doInBackground} to
     * publish updates on the UI thread while the background computation is
     * still running. Each call to this method will trigger the execution of
     * {@link #onProgressUpdate} on the UI thread.
     *
     * @param values The progress values to update the UI with.
     *
     * @see #onProgressUpdate
     * @see #doInBackground
     */
    public final void publishProgress(Progress... values)
    {
        // Progress published after a successful cancel is dropped. Messages that were already sent
        // are still delivered.
        if (!isCancelled()) {
            sHandler.obtainMessage(MESSAGE_POST_PROGRESS, new AsyncTaskResult<Progress>(this, values)).sendToTarget();
        }
    }

    /**
     *  Callable that carries the parameters of the task
     */
    public abstract static class WorkerCallable<Params, Result> implements Callable<Result> {

        /** parameters */
        public Params[] params;
    }

}
