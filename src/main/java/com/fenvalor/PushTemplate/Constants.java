/*
 * String names that the push templates and the code handling their notifications share for a
 * notification's extras, so every side reads and writes the same names.
 */
package com.fenvalor.PushTemplate;

/** Keys the push templates keep in a notification's extras. */
public class Constants {
    public static final String NOTIFICATION_ID = "notificationId";
    public static final String EXTRAS_FROM = "extras_from";
    public static final String KEY_CLICKED_STAR = "clickedStar";
    public static final String KEY_CLICKED_IMAGE_CAROUSEL = "clickedImageCarousel";
    public static final String CAROUSEL_IMAGE_LINK = "carouselImageLink";
    public static final String KEY_REQUEST_CODES = "requestCodes";
    public static final String DEEP_LINK_KEY = "deeplink";
    public static final String FENVALOR_FROM_KEY = "fenvalor_from";
    public static final String FENVALOR_FROM = "fenvalor_push";
}
