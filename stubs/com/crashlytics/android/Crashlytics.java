/*
 * Stand-in for the Crashlytics crash reporting kit (not served by any registry): a plain stand-in
 * that reports nothing.
 */
package com.crashlytics.android;

/**
 * No methods, unlike the real Crashlytics class.
 */
public class Crashlytics {
}
