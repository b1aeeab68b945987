/*
 * Sends one event body to the network repository under the stored portal and property ids, then
 * logs the result: debug on success, error on failure.
 */
package com.fenvalor;

import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import retrofit2.HttpException;

/**
 * UseCase used to fire a push event to CDP.
 */

class PushEventUseCase extends BaseUC {

  /**
   * The log level is read once, when the class loads, so later level changes don't reach this
   * logger.
   */
  private static final Logger logger = Logger.with(FenvalorSdk.getInstance().getLogLevel());

  private String portalId;

  private String propsId;
  private String eventTemplate = "push event ";

  public PushEventUseCase(HelpersPackage helpersPackage, String portalId, String propsId) {
    super(helpersPackage);
    this.portalId = portalId;
    this.propsId = propsId;
  }

  @Override
  public void run(HashMap<String, Object> body) {

    // The request runs on a new thread and the callbacks on the main thread; the subscription goes
    // to trackSubscription rather than being kept here.
    trackSubscription(
        networkRepository.fireEvent(portalId,propsId,body)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                (body_result) -> {
                    logger.debug(eventTemplate + body_result.toString());
                },
                (err) -> {
                    // HTTP errors get a fixed message; any other error logs its own message.
                    if (err instanceof HttpException) {
                        logger.error(err, "Unable to fire event to CDP");
                    } else {
                        logger.error(err, err.getMessage());
                    }
                }));
    }
}
