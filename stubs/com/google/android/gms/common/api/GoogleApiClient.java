/*
 * Stand-in for Google Play services' GoogleApiClient (not served as a jar): the app uses it only
 * as a field type, so it is empty.
 */
package com.google.android.gms.common.api;

public class GoogleApiClient {
}
