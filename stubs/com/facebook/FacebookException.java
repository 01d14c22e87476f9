/*
 * Stand-in for the Facebook Android SDK's FacebookException (com.facebook.android:facebook-android-sdk).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
