/*
 * Gson model of pickup dates for an item, as a list of work orders that each hold dates, start
 * times, end times and work-order ids in separate string lists.
 */
package com.taldania.wastelibrary.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PickupDateList {
    @SerializedName("itemUnique")
    public String itemUnique;

    @SerializedName("workOrderList")
    public List<DateWorkorder> workOrderList;
    {
        // Gson leaves a field alone when its key is missing, so this keeps workOrderList non-null
        // in that case.
        workOrderList = new ArrayList<>();
    }


    /**
     * Static nested class. The four lists all start empty.
     */
    public static class DateWorkorder {
        @SerializedName("itemUnique")
        public String itemUnique;

        @SerializedName("date")
        public List<String> dateList;



        @SerializedName("startTimes")
        public List<String> startTimes;


        @SerializedName("endTimes")
        public List<String> endTimes;

        @SerializedName("workOrderUnique")
        public List<String> workOrderUniqueList;

        {
            dateList = new ArrayList<>();
            startTimes = new ArrayList<>();
            endTimes = new ArrayList<>();
            workOrderUniqueList = new ArrayList<>();
        }
    }
}
