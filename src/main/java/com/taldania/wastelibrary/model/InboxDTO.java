/*
 * Gson model of one inbox message; isRead has no serialized name, so under Gson's default naming
 * it maps to a member called isRead.
 */
package com.taldania.wastelibrary.model;

import com.google.gson.annotations.SerializedName;

public class InboxDTO extends AbstractDTO {

    @SerializedName("ID")
    public String messageId;

    @SerializedName("date")
    public String date;

    @SerializedName("messageText")
    public String message;

    @SerializedName("dueDateTimeDateTimeFormat")
    public String dueDate;

    public int isRead;
}
