// Stands in for Play services' Api (play-services-base, not served here): the name of a service
// a GoogleApiClient is built with, such as Wearable.API.
package com.google.android.gms.common.api;

public final class Api<O> {
}
