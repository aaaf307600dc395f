/*
 * Contract for reading and writing user settings: name, email, phone number, notification and
 * message switches, and a notification time index; only the message switch setter takes an
 * Activity.
 */
package com.taldania.wastelibrary.model;

import android.app.Activity;

public interface ControlSettingsInterface {
    void setName(String userName);
    void setEmail(String emailAddress);
    void setNotificationsOn(boolean isOn);
    void setMessagesOn(Activity activity, boolean isOn);
    void setNotificationTimeIndex(int index);
    void setPhoneNumber(String phoneNumber);
    String getName();
    String getEmail();
    boolean isNotificationsOn();
    boolean isMessagesOn();
    int getNotificationTimeIndex();
    String getPhoneNumber();
}
