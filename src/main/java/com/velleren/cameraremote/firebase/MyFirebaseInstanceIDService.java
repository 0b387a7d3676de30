/*
 * Declares an empty class with no members, fields or behavior.
 */
package com.velleren.cameraremote.firebase;

public class MyFirebaseInstanceIDService {

}
