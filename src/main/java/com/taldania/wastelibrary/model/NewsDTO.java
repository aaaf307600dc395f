/*
 * Gson model of a news item with header, body, preview and photo path, added to the fields
 * inherited from AbstractDTO.
 */
package com.taldania.wastelibrary.model;

import com.google.gson.annotations.SerializedName;

public class NewsDTO extends AbstractDTO {

    @SerializedName("Header")
    public String header;

    @SerializedName("Body")
    public String body;

    @SerializedName("PhotoFilePath")
    public String photoFilePaths;

    @SerializedName("Preview")
    public  String preview;

    @SerializedName("ID")
    public int ID;
}
