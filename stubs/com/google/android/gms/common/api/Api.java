// Stand-in for Google Play services (play-services-base, not served): com.google.android.gms.common.api.Api,
// the key an API is added to a GoogleApiClient with. O is the type of its options.
package com.google.android.gms.common.api;

public final class Api<O> {
}
