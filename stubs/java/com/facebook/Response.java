/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): a Graph API response,
 * handed to callbacks beside the data they asked for, which is all that they read.
 */
package com.facebook;

public class Response {
}
