/*
 * Bundles many unrelated deferred jobs into one Runnable. Each constructor stores an integer kind,
 * an argument and a target, and run() switches on kind, casts the two objects and performs the
 * matching job. The jobs cover future callbacks, measurement binder calls, consent storage, task
 * continuations and listeners, IPC timeouts, sign-in completion, loader delivery, serial and
 * bounded executors, WorkManager foreground updates and socket acknowledgements. Argument and
 * target are untyped, so a kind works only when its creator passed objects of the types that case
 * casts to; a mismatch surfaces as a ClassCastException from run(). Any throwable escaping a case
 * leaves run() unchanged through rethrow, checked ones included.
 */
package app.dispatch4;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityRecreator;
import androidx.core.app.h_2;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.m_2;
import androidx.work.t_2;

import api.ApiManager;
import api.ClientConnection;
import api.ClientKey;

import app.codec.descriptors.ConsentPrecedence;
import app.codec.descriptors.ConsentType;
import app.codec.descriptors.DmaConsent;
import app.codec.descriptors.ForegroundUpdateTask;
import app.codec.descriptors.Frontend;
import app.codec.descriptors.LongPreference;
import app.codec.descriptors.MeasurementLog;
import app.codec.descriptors.MeasurementPrefs;
import app.codec.descriptors.MeasurementRuntime;
import app.codec.descriptors.MeasurementService;
import app.codec.descriptors.MeasurementUtils;
import app.codec.descriptors.ProxyBase;
import app.codec.descriptors.ReferrerConnection;
import app.codec.descriptors.ReferrerFetcher;
import app.codec.descriptors.ScreenInfo;
import app.codec.descriptors.SendAppInfoTask;
import app.codec.descriptors.ServiceAction;
import app.codec.descriptors.ServiceClient;
import app.codec.descriptors.ServiceConnectionHandler;
import app.codec.descriptors.ServiceHost;
import app.codec.descriptors.SessionComponent;
import app.codec.descriptors.SingleThreadGuard;
import app.codec.descriptors.WorkerScheduler;

import asyncload.LoadTask;
import asyncload.TaskStatus;

import binder.BinderProxyBase;

import client.ApiClient;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.zact;
import com.google.android.gms.common.internal.IAccountAccessor$Stub;
import com.google.android.gms.common.internal.zav;
import com.google.android.gms.internal.auth.k_2;
import com.google.android.gms.internal.measurement.I_2;
import com.google.android.gms.internal.measurement.w_2;
import com.google.android.gms.internal.measurement.x_2;
import com.google.android.gms.internal.measurement.y_2;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;
import com.google.android.gms.measurement.internal.zzr;
import com.google.android.gms.signin.internal.zak;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import common.AccountAccessor;
import common.Checks;

import connection.SignInCallbackHandler;

import coroutine.CoroutineExceptions;
import coroutine.Dispatcher;

import dispatch.BoundedDispatcher;

import emitter.EventListener;

import executors.WorkTaskExecutor;

import fontrequest.FontCallbackHolder;

import fonts.FontCallback;

import imagesaver.ImageSaveHandler;
import imagesaver.ImageSaveTask;

import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.android.core.NetworkBreadcrumbsIntegration;
import io.sentry.android.core.P;

import ipc.IpcRequest;
import ipc.MessengerConnection;

import j$.util.Objects;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import kotlin.coroutines.EmptyCoroutineContext;

import lifecycle.LoaderListener;

import error.CodedException;

import net.ConnectivityUtils;

import org.json.JSONArray;

import packets.SocketPacket;

import remote.IpcException;

import scion.TaskOwner;

import signin.SignInClientFactory;

import socketio.AckCallback;
import socketio.SocketClient;

import support.AsyncLoader;
import support.ToStringBuilder;

import tasks.ContinuationListener;
import tasks.ExecutionFailure;
import tasks.ListenerRegistration;
import tasks.ResultSink;
import tasks.SuccessListener;
import tasks.TaskImpl;

import transport.EngineSocket;

import util.FutureUtils;

import utils.SdkIntegrations;

import webview.InputAwareWebView;

import workfutures.SettableResult;

import workspec.WorkSpecRecord;

import workutils.ForegroundRunnable;
import workutils.ForegroundUpdaterImpl;
import workutils.SerialExecutor;

/**
 * Runnable whose work is selected by {@code kind}.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run() and toString(). Values 0 through 28 have their own case, and
     * every other value, negatives included, falls into the default branch, which expects a
     * listener array as target and a socket as argument.
     */
    public final int kind;
    /**
     * Not final because case 27 overwrites it with each next task pulled from the bounded
     * dispatcher, so the same object can be dispatched again carrying the task still to run.
     */
    public Object argument;
    /**
     * The object the job acts on or reports to; its expected type depends on kind, just as the
     * argument's does.
     */
    public final Object target;

    /**
     * General constructor for kinds with no dedicated overload. The caller must pair kind with an
     * argument and target whose types match the casts in that case of run().
     */
    public DispatchRunnable(int kind, Object argument, Object target) {
        this.kind = kind;
        this.argument = argument;
        this.target = target;
    }

    @Override
    public void run() {
        try {
            // Shared counter starting at zero: case 27 counts the tasks run in this pass, and case
            // 28 uses it as the index over the acknowledgement arguments.
            int i = 0;
            switch (this.kind) {
                // Delivers a finished future's outcome to a ResultCallback. An ExecutionException
                // is unwrapped to its cause, so the callback sees the original failure, and any
                // other throwable from reading the future is passed on as it is.
                case 0: {
                    ResultCallback callback = (ResultCallback) this.target;
                    Future<Object> future = (Future) this.argument;
                    Object result;
                    try {
                        result = FutureUtils.getDone(future);
                    } catch (ExecutionException e) {
                        callback.onFailure(e.getCause());
                        return;
                    } catch (Throwable t) {
                        callback.onFailure(t);
                        return;
                    }
                    // onSuccess sits outside the try, so an exception thrown by the callback
                    // itself is not reported back to that same callback as a failure.
                    callback.onSuccess(result);
                    return;
                }
                // Asks the install referrer binder about a package. It sends a Bundle whose
                // package_name key holds the connection's package name and reads a Bundle back
                // from the reply.
                case 1: {
                    ReferrerConnection referrerConnection = (ReferrerConnection) this.target;
                    ReferrerFetcher fetcher = (ReferrerFetcher) referrerConnection.fetcher;
                    MeasurementRuntime runtime = fetcher.runtime;
                    WorkerScheduler scheduler = runtime.scheduler;
                    // The scheduler and the log are each checked for registration before use, and
                    // the worker-thread check means this case must run on the measurement worker.
                    MeasurementRuntime.ensureRegistered(scheduler);
                    scheduler.checkOnWorkerThread();
                    Bundle bundle = new Bundle();
                    bundle.putString("package_name", (String) referrerConnection.packageName);
                    y_2 referrerService = (y_2) this.argument;
                    try {
                        BinderProxyBase proxy = (x_2) referrerService;
                        Parcel data = proxy.obtainData();
                        w_2.b(data, bundle);
                        // The parcel comes from the proxy and is sent with code 1; the reply
                        // parcel is recycled only after the Bundle has been read out of it.
                        Parcel reply = proxy.transact(data, 1);
                        Bundle response = (Bundle) w_2.a(reply, Bundle.CREATOR);
                        reply.recycle();
                        // A null reply is only logged as an error and does not stop the steps that
                        // follow.
                        if (response == null) {
                            MeasurementLog log = runtime.log;
                            MeasurementRuntime.ensureRegistered(log);
                            log.error.log("Install Referrer Service returned a null response");
                        }
                    } catch (Exception e) {
                        MeasurementLog log = runtime.log;
                        MeasurementRuntime.ensureRegistered(log);
                        String message = e.getMessage();
                        log.error.logValue(message, "Exception occurred while retrieving the Install Referrer");
                    }
                    WorkerScheduler currentScheduler = runtime.scheduler;
                    MeasurementRuntime.ensureRegistered(currentScheduler);
                    currentScheduler.checkOnWorkerThread();
                    throw new IllegalStateException("Unexpected call on client side");
                }
                // Answers a session id request. An id is read only when analytics storage consent
                // is granted, the session has not timed out at the current wall-clock time and the
                // stored id is non-zero; in every other case the receiver gets null.
                case 2: {
                    Frontend frontend = (Frontend) this.target;
                    SessionComponent session = ((MeasurementRuntime) frontend.delegate).sessionComponent;
                    MeasurementRuntime.ensureProxyInitialized(session);
                    MeasurementRuntime runtime = (MeasurementRuntime) session.delegate;
                    MeasurementPrefs prefs = runtime.prefs;
                    MeasurementRuntime.ensureInitialized(prefs);
                    Long sessionId = null;
                    if (!prefs.getConsent().isGranted(ConsentType.ANALYTICS_STORAGE)) {
                        MeasurementLog log = runtime.log;
                        MeasurementRuntime.ensureRegistered(log);
                        log.debug.log("Analytics storage consent denied; will not get session id");
                    } else {
                        MeasurementPrefs currentPrefs = runtime.prefs;
                        MeasurementRuntime.ensureInitialized(currentPrefs);
                        if (!currentPrefs.isSessionTimedOut(System.currentTimeMillis())) {
                            LongPreference storedId = currentPrefs.sessionId;
                            // A stored 0 counts as no session, so a stored 0 leads to the null
                            // reply below, while a stored 1234 is sent as 1234L.
                            if (storedId.get() != 0) {
                                sessionId = Long.valueOf(storedId.get());
                            }
                        }
                    }
                    MeasurementRuntime frontendRuntime = (MeasurementRuntime) frontend.delegate;
                    I_2 receiver = (I_2) this.argument;
                    if (sessionId != null) {
                        MeasurementUtils measurementUtils = frontendRuntime.utils;
                        MeasurementRuntime.ensureInitialized(measurementUtils);
                        // A found id goes out through the utils helper. The null path calls the
                        // receiver directly, so it catches RemoteException here and logs it rather
                        // than letting it leave run().
                        measurementUtils.sendLong(receiver, sessionId);
                    } else {
                        try {
                            receiver.u1(null);
                        } catch (RemoteException e) {
                            MeasurementLog log = frontendRuntime.log;
                            MeasurementRuntime.ensureRegistered(log);
                            log.error.logValue(e, "getSessionId failed with exception");
                        }
                    }
                    return;
                }
                // Stores a proposed DMA consent only if ConsentPrecedence lets its source override
                // the stored settings' source; otherwise the proposal is logged at verbose level
                // and dropped.
                case 3: {
                    ProxyBase proxyBase = (Frontend) this.target;
                    MeasurementRuntime delegate = (MeasurementRuntime) proxyBase.delegate;
                    MeasurementPrefs prefs = delegate.prefs;
                    MeasurementRuntime.ensureInitialized(prefs);
                    prefs.checkOnWorkerThread();
                    prefs.checkOnWorkerThread();
                    // The stored settings come from the dma_consent_settings preference, so a
                    // missing preference reaches DmaConsent.parse as null.
                    DmaConsent stored = DmaConsent.parse(prefs.getPreferences().getString("dma_consent_settings", null));
                    DmaConsent proposed = (DmaConsent) this.argument;
                    if (!ConsentPrecedence.canOverride(proposed.source, stored.source)) {
                        MeasurementLog log = delegate.log;
                        MeasurementRuntime.ensureRegistered(log);
                        log.verbose.logValue(proposed.source, "Lower precedence consent source ignored, proposed source");
                    } else {
                        SharedPreferences.Editor edit = prefs.getPreferences().edit();
                        edit.putString("dma_consent_settings", proposed.serialized);
                        // apply() hands the write to SharedPreferences without waiting for disk,
                        // so this thread does not block on storage.
                        edit.apply();
                        MeasurementLog log = delegate.log;
                        MeasurementRuntime.ensureRegistered(log);
                        log.info.logValue(proposed, "Setting DMA consent(FE)");
                        MeasurementRuntime runtime = (MeasurementRuntime) proxyBase.delegate;
                        // After saving, the service client is told about the change. With a remote
                        // service available a ServiceAction is queued; otherwise an app-info task
                        // is queued only when canSendAppInfo allows it, so in that case the change
                        // may not be forwarded at all.
                        if (runtime.getServiceClient().isRemoteAvailable()) {
                            ServiceClient client = runtime.getServiceClient();
                            client.checkOnWorkerThread();
                            client.checkInitialized();
                            client.enqueue(new ServiceAction(client, 1));
                        } else {
                            ServiceClient client = runtime.getServiceClient();
                            client.checkOnWorkerThread();
                            client.checkInitialized();
                            if (client.canSendAppInfo()) {
                                zzr appInfo = client.buildAppInfo(false);
                                client.enqueue(new SendAppInfoTask(client, appInfo, 1));
                            }
                        }
                    }
                    return;
                }
                // Installs the frontend's event interceptor on the worker thread. Passing the
                // instance already set skips the check, and setting one while none is set passes
                // it; any different value, null included, fails the state check while another
                // interceptor is set.
                case 4: {
                    Frontend frontend = ((AppMeasurementDynamiteService) this.target).l_2.frontend;
                    MeasurementRuntime.ensureProxyInitialized(frontend);
                    frontend.checkOnWorkerThread();
                    frontend.checkInitialized();
                    k_2 current = frontend.eventInterceptor;
                    k_2 interceptor = (k_2) this.argument;
                    if (interceptor != current) {
                        Checks.checkStateWithMessage("EventInterceptor already set.", current == null);
                    }
                    frontend.eventInterceptor = interceptor;
                    return;
                }
                // Sends the current screen and the app's package name to the measurement service.
                // A null ScreenInfo is sent as id 0 with null name and class, and a missing
                // service is only logged.
                case 5: {
                    ServiceClient client = (ServiceClient) this.target;
                    MeasurementService service = client.service;
                    MeasurementRuntime runtime = (MeasurementRuntime) client.delegate;
                    if (service == null) {
                        MeasurementLog log = runtime.log;
                        MeasurementRuntime.ensureRegistered(log);
                        log.error.log("Failed to send current screen to service");
                    } else {
                        try {
                            ScreenInfo screen = (ScreenInfo) this.argument;
                            if (screen == null) {
                                service.sendCurrentScreen(0L, null, null, runtime.context.getPackageName());
                            } else {
                                service.sendCurrentScreen(screen.screenId, screen.screenName, screen.screenClass, runtime.context.getPackageName());
                            }
                            // markActive runs only after a successful send, because a
                            // RemoteException jumps straight to the catch.
                            client.markActive();
                        } catch (RemoteException e) {
                            MeasurementLog log = ((MeasurementRuntime) client.delegate).log;
                            MeasurementRuntime.ensureRegistered(log);
                            log.error.logValue(e, "Failed to send current screen to the service");
                        }
                    }
                    return;
                }
                // Forwards a disconnection of the given component to the handler's client.
                case 6:
                    ((ServiceConnectionHandler) this.target).client.onServiceDisconnected((ComponentName) this.argument);
                    return;
                // Adds the target task to the service host's queue and then runs the pending
                // queue, after the setup and worker-thread checks. The list is created on first
                // use, so a null list is valid before the first task arrives.
                case 7: {
                    ServiceHost host = (ServiceHost) this.argument;
                    host.checkSetup();
                    host.getScheduler().checkOnWorkerThread();
                    if (host.pendingTasks == null) {
                        host.pendingTasks = new ArrayList();
                    }
                    host.pendingTasks.add((Runnable) this.target);
                    host.runPendingTasks();
                    return;
                }
                // Hands the loaded Typeface to the holder's callback and does nothing when that
                // callback is null.
                case 8: {
                    FontCallback callback = (FontCallback) ((FontCallbackHolder) this.argument).callback;
                    if (callback != null) {
                        callback.onFontLoaded((Typeface) this.target);
                    }
                    return;
                }
                // Runs a task continuation. When task.n() returns true, the result is set canceled
                // and the continuation is never called; otherwise the continuation's return value
                // becomes the result and any exception becomes its failure.
                case 9: {
                    Task task = (Task) this.argument;
                    boolean canceled = task.n();
                    ContinuationListener listener = (ContinuationListener) this.target;
                    if (canceled) {
                        listener.result.setCanceled();
                        return;
                    }
                    Object then;
                    try {
                        then = listener.continuation.then(task);
                    } catch (ExecutionFailure e2) {
                        if (e2.getCause() instanceof Exception) {
                            listener.result.setException((Exception) e2.getCause());
                            return;
                        } else {
                            listener.result.setException(e2);
                            return;
                        }
                    } catch (Exception e3) {
                        listener.result.setException(e3);
                        return;
                    }
                    listener.result.setResult(then);
                    return;
                }
                // Calls the registered completion listener while holding the registration's lock,
                // which orders this read with any other code that synchronizes on the same lock; a
                // null listener is skipped.
                case 10: {
                    synchronized (((ListenerRegistration) this.target).lock) {
                        OnCompleteListener onCompleteListener = (OnCompleteListener) ((ListenerRegistration) this.target).listener;
                        if (onCompleteListener != null) {
                            onCompleteListener.onComplete((Task) this.argument);
                        }
                    }
                    return;
                }
                // Same pattern as case 10, but the value returned by the task's l() goes to a
                // success listener.
                case 11:
                    synchronized (((ListenerRegistration) this.target).lock) {
                        SuccessListener successListener = (SuccessListener) ((ListenerRegistration) this.target).listener;
                        if (successListener != null) {
                            successListener.onSuccess(((Task) this.argument).l());
                        }
                    }
                    return;
                // Runs a Callable and settles the TaskImpl with its value. Exceptions are stored
                // directly, while other throwables such as errors are first wrapped in a
                // RuntimeException, since setException takes an Exception.
                case 12: {
                    TaskImpl taskImpl = (TaskImpl) this.argument;
                    try {
                        taskImpl.setResult(((Callable) this.target).call());
                        return;
                    } catch (Exception e4) {
                        taskImpl.setException(e4);
                        return;
                    } catch (Throwable th) {
                        taskImpl.setException(new RuntimeException(th));
                        return;
                    }
                }
                // Times out a messenger IPC request under the connection's monitor. If the id is
                // still pending, it is removed, rejected with a timed-out IpcException, and the
                // connection may unbind when idle; a request already gone from the map leaves
                // nothing to do.
                case 13: {
                    MessengerConnection messengerConnection = (MessengerConnection) this.argument;
                    int requestId = ((IpcRequest) this.target).requestId;
                    synchronized (messengerConnection) {
                        IpcRequest request = (IpcRequest) messengerConnection.pendingRequests.get(requestId);
                        if (request != null) {
                            Log.w("MessengerIpcClient", "Timing out request: " + requestId);
                            messengerConnection.pendingRequests.remove(requestId);
                            request.reject(new IpcException("Timed out waiting for response", null));
                            messengerConnection.unbindIfIdle();
                        }
                    }
                    return;
                }
                // Handles a client's connection result. Nothing happens if the manager no longer
                // tracks this API key; a failed result goes to the client connection, and a
                // successful one marks the handler connected before the remote service is fetched.
                case 14: {
                    SignInCallbackHandler handler = (SignInCallbackHandler) this.target;
                    ClientConnection clientConnection = (ClientConnection) ((ApiManager) handler.manager).clients.get((ClientKey) handler.apiKey);
                    if (clientConnection != null) {
                        ConnectionResult connectionResult = (ConnectionResult) this.argument;
                        if (connectionResult.T()) {
                            handler.connected = true;
                            ApiClient client = (ApiClient) handler.client;
                            // A client that needs sign-in fetches the remote service only once an
                            // account accessor has been stored, which case 15 does on sign-in
                            // success; any other client fetches at once with its own scopes.
                            if (client.requiresSignIn()) {
                                if (handler.connected) {
                                    AccountAccessor accessor = (AccountAccessor) handler.accountAccessor;
                                    if (accessor != null) {
                                        client.getRemoteService(accessor, (Set) handler.scopes);
                                    }
                                }
                            } else {
                                try {
                                    client.getRemoteService(null, client.getScopes());
                                } catch (SecurityException e5) {
                                    Log.e("GoogleApiManager", "Failed to get service from broker. ", e5);
                                    client.disconnect("Failed to get service from broker.");
                                    clientConnection.onConnectionFailed(new ConnectionResult(10), null);
                                }
                            }
                        } else {
                            clientConnection.onConnectionFailed(connectionResult, null);
                        }
                    }
                    return;
                }
                // Finishes sign-in. A failed sign-in result or a failed account resolution is
                // reported to the handler; on success the accessor built from the returned binder
                // and the coordinator's scopes are stored on the handler, and the remote service
                // is fetched at once if the handler is already connected.
                case 15: {
                    SignInClientFactory clientFactory = zact.s;
                    zak response = (zak) this.argument;
                    ConnectionResult connectionResult = response.b;
                    zact coordinator = (zact) this.target;
                    if (!connectionResult.T()) {
                        coordinator.r.onSignInFailed(connectionResult);
                        // coordinator.q.h() runs on every path through this case, both in this
                        // early return and at the end.
                        coordinator.q.h();
                        return;
                    }
                    zav resolveResponse = response.c;
                    Checks.checkNotNull(resolveResponse);
                    ConnectionResult resolveResult = resolveResponse.c;
                    if (resolveResult.T()) {
                        SignInCallbackHandler handler = coordinator.r;
                        IBinder accessorBinder = resolveResponse.b;
                        AccountAccessor accessor = null;
                        if (accessorBinder != null) {
                            accessor = IAccountAccessor$Stub.asInterface(accessorBinder);
                        }
                        Set scopes;
                        // A missing binder or missing scopes both count as a null success response
                        // and become a failure with ConnectionResult code 4.
                        if (accessor == null || (scopes = coordinator.o) == null) {
                            Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
                            handler.onSignInFailed(new ConnectionResult(4));
                        } else {
                            handler.accountAccessor = accessor;
                            handler.scopes = scopes;
                            // If the connection has not been reported yet, case 14 picks up the
                            // stored accessor and scopes later, when it sees a successful
                            // connection for a client that needs sign-in.
                            if (handler.connected) {
                                ((ApiClient) handler.client).getRemoteService(accessor, scopes);
                            }
                        }
                    } else {
                        String resultText = String.valueOf(resolveResult);
                        Exception exc = new Exception();
                        Log.wtf("SignInCoordinator", "Sign-in succeeded with resolve account failure: ".concat(resultText), exc);
                        coordinator.r.onSignInFailed(resolveResult);
                    }
                    coordinator.q.h();
                    return;
                }
                case 16:
                    ((h_2) this.argument).a = this.target;
                    return;
                // Invokes an activity-stop method by reflection on the activity thread object.
                // When ActivityRecreator.d is non-null it gets the token, false and a reason
                // string; otherwise ActivityRecreator.e is invoked with only the token and false.
                case 17: {
                    try {
                        Method method = ActivityRecreator.d;
                        Object token = this.target;
                        Object activityThread = this.argument;
                        if (method != null) {
                            method.invoke(activityThread, token, Boolean.FALSE, "AppCompat recreation");
                            return;
                        }
                        ActivityRecreator.e.invoke(activityThread, token, Boolean.FALSE);
                        return;
                    } catch (RuntimeException e6) {
                        // Only a plain RuntimeException whose message starts with "Unable to stop"
                        // is rethrown. Any other RuntimeException, subclasses included, is dropped
                        // without logging, and other throwables, such as reflection failures, are
                        // logged.
                        if (e6.getClass() != RuntimeException.class || e6.getMessage() == null || !e6.getMessage().startsWith("Unable to stop")) {
                            return;
                        }
                        throw e6;
                    } catch (Throwable th2) {
                        Log.e("ActivityRecreator", "Exception while invoking performStopActivity", th2);
                        return;
                    }
                }
                // Delivers a finished load. A cancelled task that is still the loader's cancelling
                // task clears that slot and starts any pending task; a live task that is still the
                // active one publishes its data unless the loader is abandoned; either way the
                // task ends up FINISHED.
                case 18: {
                    LoadTask task = (LoadTask) this.target;
                    Object data = this.argument;
                    if (task.cancelled.get()) {
                        AsyncLoader loader = task.loader;
                        if (loader.cancellingTask == task) {
                            SystemClock.uptimeMillis();
                            loader.cancellingTask = null;
                            loader.executePendingTask();
                        }
                    } else {
                        AsyncLoader loader = task.loader;
                        // A task that is not cancelled but is no longer active is handled like a
                        // cancelled one: its data is dropped, and if it was the task being
                        // cancelled, the pending task is started.
                        if (loader.activeTask != task) {
                            if (loader.cancellingTask == task) {
                                SystemClock.uptimeMillis();
                                loader.cancellingTask = null;
                                loader.executePendingTask();
                            }
                        } else if (!loader.abandoned) {
                            SystemClock.uptimeMillis();
                            loader.activeTask = null;
                            LoaderListener listener = loader.listener;
                            if (listener != null) {
                                // The listener is set directly when this already runs on the main
                                // looper and is posted otherwise, so it is updated synchronously
                                // only on the main thread.
                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                    listener.setValue(data);
                                } else {
                                    listener.postValue(data);
                                }
                            }
                        }
                    }
                    task.status = TaskStatus.FINISHED;
                    return;
                }
                // Installs network breadcrumbs unless integration.e is true. Under the lock held
                // in integration.d, a callback is built with the options' date provider and
                // registered; the outcome is logged at DEBUG, and the integration name is recorded
                // only when registration succeeds.
                case 19: {
                    NetworkBreadcrumbsIntegration integration = (NetworkBreadcrumbsIntegration) this.target;
                    if (integration.e) {
                        return;
                    }
                    synchronized (integration.d) {
                        NetworkBreadcrumbsIntegration lockedIntegration = (NetworkBreadcrumbsIntegration) this.target;
                        lockedIntegration.g = new P(lockedIntegration.b, ((SentryOptions) this.argument).getDateProvider());
                        NetworkBreadcrumbsIntegration installedIntegration = (NetworkBreadcrumbsIntegration) this.target;
                        if (ConnectivityUtils.registerNetworkCallback(installedIntegration.a, installedIntegration.c, installedIntegration.b, installedIntegration.g)) {
                            ((NetworkBreadcrumbsIntegration) this.target).c.m(SentryLevel.DEBUG, "NetworkBreadcrumbsIntegration installed.");
                            SdkIntegrations.add("NetworkBreadcrumbs");
                        } else {
                            ((NetworkBreadcrumbsIntegration) this.target).c.m(SentryLevel.DEBUG, "NetworkBreadcrumbsIntegration not installed.");
                        }
                    }
                    return;
                }
                // Reports an IOException from saving an image as an INVALID error on the task's
                // result.
                case 20:
                    ((ImageSaveTask) this.target).result.error("INVALID", "Image could not be saved", (IOException) this.argument);
                    return;
                // Same error report as case 20, but through the handler's result instead of the
                // task's.
                case 21:
                    ((ImageSaveHandler) this.target).result.error("INVALID", "Image could not be saved", (IOException) this.argument);
                    return;
                // Runs one task of a serial executor. scheduleNext sits in finally, so the next
                // queued task still starts when this one throws and the queue does not stall.
                case 22: {
                    SerialExecutor executor = (SerialExecutor) this.argument;
                    try {
                        ((Runnable) this.target).run();
                    } finally {
                        executor.scheduleNext();
                    }
                    return;
                }
                // Moves a worker to the foreground once its ForegroundInfo is available. A null
                // ForegroundInfo or any failure reading it fails the runnable's future; otherwise
                // the worker is flagged to run in the foreground and an update task is executed,
                // and its own future is handed to the runnable's future.
                case 23: {
                    ForegroundRunnable foregroundRunnable = (ForegroundRunnable) this.target;
                    ForegroundInfo foregroundInfo;
                    t_2 logger;
                    String tag;
                    WorkSpecRecord workSpec;
                    try {
                        foregroundInfo = (ForegroundInfo) ((SettableResult) this.argument).get();
                        if (foregroundInfo == null) {
                            // The message names the worker class from the work spec, so the
                            // failure shows which worker marked itself important without providing
                            // its info.
                            throw new IllegalStateException("Worker was marked important (" + foregroundRunnable.workSpec.workerClassName + ") but did not provide ForegroundInfo");
                        }
                        logger = t_2.f();
                        tag = ForegroundRunnable.TAG;
                        workSpec = foregroundRunnable.workSpec;
                    } catch (Throwable e7) {
                        foregroundRunnable.future.setException(e7);
                        return;
                    }
                    ListenableWorker worker = foregroundRunnable.worker;
                    Throwable failure;
                    try {
                        logger.d(tag, "Updating notification for " + workSpec.workerClassName);
                        worker.setRunInForeground(true);
                        SettableResult future = foregroundRunnable.future;
                        m_2 foregroundUpdater = foregroundRunnable.foregroundUpdater;
                        Context context = foregroundRunnable.context;
                        UUID id = worker.getId();
                        ForegroundUpdaterImpl updaterImpl = (ForegroundUpdaterImpl) foregroundUpdater;
                        SettableResult updateFuture = new SettableResult();
                        ForegroundUpdateTask updateTask = new ForegroundUpdateTask(updaterImpl, updateFuture, id, foregroundInfo, context);
                        ((WorkTaskExecutor) updaterImpl.taskExecutor).execute(updateTask);
                        future.setFuture(updateFuture);
                        return;
                    } catch (Throwable th3) {
                        failure = th3;
                    }
                    foregroundRunnable.future.setException(failure);
                    return;
                }
                // Prepares the web view's input connection target. Without a container view only
                // an error is logged; otherwise the view passed in is told it has gained window
                // focus.
                case 24: {
                    InputAwareWebView webView = (InputAwareWebView) this.target;
                    if (webView.containerView == null) {
                        Log.e("InputAwareWebView", "Can't set the input connection target because there is no containerView to use as a handler.");
                        return;
                    }
                    InputMethodManager inputMethodManager = (InputMethodManager) webView.getContext().getSystemService("input_method");
                    View view = (View) this.argument;
                    view.onWindowFocusChanged(true);
                    inputMethodManager.isActive(webView.containerView);
                    return;
                }
                // Runs a Callable for a result sink. A CodedException passes through unchanged,
                // while any other exception is wrapped in a CodedException with a generic
                // internal-error message.
                case 25: {
                    Callable callable = (Callable) this.argument;
                    ResultSink sink = (ResultSink) this.target;
                    Object call;
                    try {
                        call = callable.call();
                    } catch (CodedException e8) {
                        sink.fail(e8);
                        return;
                    } catch (Exception e9) {
                        sink.fail(new CodedException("Internal error has occurred when executing ML Kit tasks", e9));
                        return;
                    }
                    sink.succeed(call);
                    return;
                }
                case 26: {
                    SingleThreadGuard guard = (SingleThreadGuard) this.argument;
                    // getAndSet records this thread and must return null, so the check fails if
                    // another thread is still recorded, catching overlapping runs.
                    Checks.checkState((Thread) ((AtomicReference) guard.activeThread).getAndSet(Thread.currentThread()) == null);
                    Runnable runnable = (Runnable) this.target;
                    try {
                        runnable.run();
                    } catch (Throwable th4) {
                        // When the task throws, the slot is still cleared and runNext still
                        // called; a failure there is attached as suppressed, so the task's own
                        // throwable is the one rethrown.
                        try {
                            ((AtomicReference) guard.activeThread).set(null);
                            guard.runNext();
                        } catch (Throwable th5) {
                            th4.addSuppressed(th5);
                        }
                        throw th4;
                    }
                    ((AtomicReference) guard.activeThread).set(null);
                    guard.runNext();
                    return;
                }
                // Drains a bounded dispatcher's queue on this thread. Each task's throwable goes
                // to the coroutine exception handler, so one failure does not stop the loop, and
                // the loop ends when nextTask returns null.
                case 27: {
                    BoundedDispatcher bounded;
                    Dispatcher dispatcher;
                    while (true) {
                        try {
                            ((Runnable) this.argument).run();
                        } catch (Throwable th6) {
                            CoroutineExceptions.handleException(th6, EmptyCoroutineContext.INSTANCE);
                        }
                        bounded = (BoundedDispatcher) this.target;
                        Runnable next = bounded.nextTask();
                        if (next == null) {
                            return;
                        }
                        this.argument = next;
                        // After 16 tasks, hand the rest back to the dispatcher when it asks for it.
                        if (++i < 16) {
                            continue;
                        }
                        // isDispatchNeeded is first asked after 16 tasks have run and then after
                        // each further task; with 20 queued tasks and a dispatcher that never
                        // asks, all 20 run in this single call.
                        dispatcher = bounded.dispatcher;
                        if (dispatcher.isDispatchNeeded()) {
                            break;
                        }
                    }
                    // Dispatching this same object again resumes with the task already stored in
                    // argument, so a task pulled from the queue is not dropped.
                    dispatcher.dispatch(bounded, this);
                    return;
                }
                // Sends a socket acknowledgement for an AckCallback. The first run sets sent[0],
                // so later runs sharing that array send nothing.
                case 28: {
                    AckCallback ack = (AckCallback) this.target;
                    boolean[] sent = ack.sent;
                    if (!sent[0]) {
                        sent[0] = true;
                        Logger logger = SocketClient.logger;
                        boolean loggable = logger.isLoggable(Level.FINE);
                        Object[] args = (Object[]) this.argument;
                        if (loggable) {
                            // An empty argument array is logged as null rather than as an empty
                            // array.
                            Object[] logArgs = args.length != 0 ? args : null;
                            logger.fine(String.format("sending ack %s", logArgs));
                        }
                        JSONArray jSONArray = new JSONArray();
                        int length = args.length;
                        while (i < length) {
                            jSONArray.put(args[i]);
                            i++;
                        }
                        // Each argument becomes one JSON array entry, so args {"ok", 5} give
                        // ["ok",5]; the packet is built with 3 and the array, and it carries the
                        // callback's ack id.
                        SocketPacket packet = new SocketPacket(3, jSONArray);
                        packet.id = ack.ackId;
                        ack.socket.sendPacket(packet);
                    }
                    return;
                }
                // Every other kind registers listeners[0] for both upgrade and upgradeError events
                // on the engine socket; only the first array element is used.
                default: {
                    EventListener[] listeners = (EventListener[]) this.target;
                    EventListener listener = listeners[0];
                    ProxyBase socket = (EngineSocket) this.argument;
                    socket.addWrappedListener("upgrade", listener);
                    socket.addWrappedListener("upgradeError", listeners[0]);
                    return;
                }
            }
        } catch (Throwable th7) {
            // rethrow lets a checked throwable leave run(), which declares none, without wrapping
            // it.
            throw rethrow(th7);
        }
    }

    /**
     * Only kind 0 gets its own string, naming this class and attaching its ResultCallback to a new
     * k_2 entry linked after the builder's last holder; every other kind uses Object.toString.
     */
    @Override
    public String toString() {
        switch (this.kind) {
            case 0: {
                ToStringBuilder builder = new ToStringBuilder(DispatchRunnable.class.getSimpleName());
                k_2 holder = new k_2(20, false);
                ((k_2) builder.lastHolder).c = holder;
                builder.lastHolder = holder;
                holder.b = (ResultCallback) this.target;
                return builder.toString();
            }
            default:
                return super.toString();
        }
    }

    // The flag only tells this overload apart from the (int, Object, Object) one.
    public DispatchRunnable(Object target, Object argument, boolean flag, int kind) {
        // Fields are assigned straight from the parameters, with target given before argument,
        // unlike the first constructor; nothing is null-checked.
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Always builds a kind 7 job with the host as argument and the task as target; owner is only
     * null-checked, not stored.
     */
    public DispatchRunnable(TaskOwner owner, ServiceHost host, Runnable task) {
        this.kind = 7;
        this.argument = host;
        this.target = task;
        Objects.requireNonNull(owner);
    }

    /**
     * Builds a kind 1 job and throws a NullPointerException on a null referrer connection here,
     * before run() ever reads it.
     */
    public DispatchRunnable(ReferrerConnection referrerConnection, y_2 referrerService, ServiceConnection serviceConnection) {
        this.kind = 1;
        this.argument = referrerService;
        Objects.requireNonNull(referrerConnection);
        this.target = referrerConnection;
    }

    /**
     * Builds a kind 3 job carrying the proposed consent; a null frontend fails here rather than
     * inside run().
     */
    public DispatchRunnable(Frontend frontend, DmaConsent consent) {
        this.kind = 3;
        this.argument = consent;
        Objects.requireNonNull(frontend);
        this.target = frontend;
    }

    /**
     * Builds a kind 2 job whose receiver gets the session id or null; a null frontend fails here.
     */
    public DispatchRunnable(Frontend frontend, I_2 receiver) {
        this.kind = 2;
        this.argument = receiver;
        Objects.requireNonNull(frontend);
        this.target = frontend;
    }

    /**
     * Builds a kind 6 job; a null handler fails here, but a null component name is passed on to
     * the client as it is.
     */
    public DispatchRunnable(ServiceConnectionHandler handler, ComponentName componentName) {
        this.kind = 6;
        this.argument = componentName;
        Objects.requireNonNull(handler);
        this.target = handler;
    }

    /**
     * Builds a kind 5 job; the screen may be null, which case 5 sends as id 0, but a null client
     * fails here.
     */
    public DispatchRunnable(ServiceClient client, ScreenInfo screen) {
        this.kind = 5;
        this.argument = screen;
        Objects.requireNonNull(client);
        this.target = client;
    }

    /**
     * Builds a kind 4 job; the interceptor may be null, while a null service fails here.
     */
    public DispatchRunnable(AppMeasurementDynamiteService service, k_2 interceptor) {
        this.kind = 4;
        this.argument = interceptor;
        Objects.requireNonNull(service);
        this.target = service;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because generics are erased, the cast to T does nothing at run time, so the original
        // throwable is thrown as it is and the declared RuntimeException return value is never
        // produced.
        throw (T) thrown;
    }
}
