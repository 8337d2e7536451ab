// Stand-in for Firebase Cloud Messaging's message (no registry here serves it).
package com.google.firebase.messaging;

/**
 * Empty, unlike Firebase's, which carries data.
 */
public class RemoteMessage {}
