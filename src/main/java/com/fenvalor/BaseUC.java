package com.fenvalor;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;

import retrofit2.HttpException;

/**
 * Base of the SDK's use cases: the network repository and preferences from the helpers package,
 * and the subscriptions the use case started.
 */
abstract class BaseUC {
    protected final FenvalorNetworkRepository networkRepository;
    protected final SharedPrefsHelper sharedPrefsHelper;
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    BaseUC(HelpersPackage helpersPackage) {
        networkRepository = helpersPackage.getNetworkRepository();
        sharedPrefsHelper = helpersPackage.getSharedPrefsHelper();
    }

    public void run(String value) {
    }

    public void run(HashMap<String, Object> body) {
    }

    protected void trackSubscription(Disposable disposable) {
        subscriptions.add(disposable);
    }

    protected String getErrorMessage(String eventName, HttpException exception) {
        return eventName + " failed: HTTP " + exception.code() + " " + exception.message();
    }
}
