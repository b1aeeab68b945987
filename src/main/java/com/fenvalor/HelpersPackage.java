/*
 * Mutable holder that hands the network repository and shared-preferences helper to use cases
 * through the BaseUC constructor; each getter returns null until its setter has been called.
 */
package com.fenvalor;

public class HelpersPackage {
    private FenvalorNetworkRepository networkRepository;
    private SharedPrefsHelper sharedPrefsHelper;

    public FenvalorNetworkRepository getNetworkRepository() {
        return networkRepository;
    }

    public SharedPrefsHelper getSharedPrefsHelper() {
        return sharedPrefsHelper;
    }

    public void setNetworkRepository(FenvalorNetworkRepository networkRepository) {
        this.networkRepository = networkRepository;
    }

    public void setSharedPrefsHelper(SharedPrefsHelper sharedPrefsHelper) {
        this.sharedPrefsHelper = sharedPrefsHelper;
    }
}
