/*
 * Plain data holder for one push notification: its ID, title, message, attached content and
 * last-update text.
 */
package com.sollario.infinity.location.models;

public class PS_Push{
    public int notificationID;
    public String title;
    public String message;
    public PS_PushContent content;
    public String lastUpdated;
}
