// Stand-in for the Google Play services base library: an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
