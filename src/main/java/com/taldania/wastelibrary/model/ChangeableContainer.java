/*
 * Model for a container change request: the selected container code, volume, type id and action,
 * plus Gson-read lists of available ContainerTypes, each with its present containers, and of work
 * orders. The constructor stores the action string as given, without checking it against the
 * action constants at the end.
 */
package com.taldania.wastelibrary.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ChangeableContainer {

    public String selectedContainerCode;
    public String selectedContainerFullCode;
    public String selectedContainerTypeId;
    public String selectedContainerVolume;
    public String selectedContainerAction;
    public boolean isSelectedInList = false;


    @SerializedName("ContainerTypes")
    public List<ContainerTypes> containerTypes = new ArrayList<>();

    @SerializedName("WorkOrders")
    public List<WorkOrders> WorkOrdersList = new ArrayList<>();

    /**
     * One entry of the "ContainerTypes" array; MinNumber and MaxNumber come from JSON and nothing
     * here checks currentContainerCounter, which starts at 0, against them.
     */
    public static class ContainerTypes{
        public boolean isActionContainerSelected = false;
        @SerializedName("ContainerCode")
        public String ContainerCode;

        @SerializedName("Volume")
        public String Volume = "";

        @SerializedName("Description")
        public String Description = "";

        @SerializedName("MinNumber")
        public int MinNumber;

        @SerializedName("MaxNumber")
        public int MaxNumber;

        @SerializedName("WasteShortCode")
        public String WasteShortCode = "";

        @SerializedName("PresentContainers")
        public List<PresentContainers> presentContainers = new ArrayList<>();

        public int currentContainerCounter = 0;

        @SerializedName("ContainerTypeId")
        public String ContainerTypeId = "";

        /**
         * Like isActionContainerSelected, oldestDate has no annotation and defaults to "".
         */
        public String oldestDate = "";

        public ContainerTypes(){}

        /**
         * Stores the given presentContainers list by reference, so later changes to that list show
         * through this object.
         */
        public ContainerTypes(String ContainerCode, String Volume, String Description, int MinNumber, int MaxNumber, String WasteShortCode, List<PresentContainers> presentContainers, int currentContainerCounter, String ContainerTypeId){
            this.ContainerCode = ContainerCode;
            this.Volume = Volume;
            this.Description = Description;
            this.MinNumber = MinNumber;
            this.MaxNumber = MaxNumber;
            this.WasteShortCode = WasteShortCode;
            this.presentContainers = presentContainers;
            this.currentContainerCounter = currentContainerCounter;
            this.ContainerTypeId = ContainerTypeId;
        }

        /**
         * Number and Date stay raw strings; nothing here parses them.
         */
        public static class PresentContainers {
            @SerializedName("ContainerID")
            public String ContainerID = "";

            @SerializedName("Number")
            public String Number = "";

            @SerializedName("Date")
            public String Date = "";

            public PresentContainers(){}

            public PresentContainers(String ContainerID, String Number, String Date){
                this.ContainerID = ContainerID;
                this.Number = Number;
                this.Date = Date;
            }
        }
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing ChangeableContainer.
     */
    public class WorkOrders{

        @SerializedName("WorkorderUnique")
        public String WorkorderUnique = "";

        @SerializedName("Date")
        public String Date = "";


    }

    public ChangeableContainer(String selectedContainerCode, String selectedContainerVolume, String selectedAction, String selectedContainerTypeId){
        this.selectedContainerCode = selectedContainerCode;
        this.selectedContainerVolume = selectedContainerVolume;
        this.selectedContainerAction = selectedAction;
        this.selectedContainerTypeId = selectedContainerTypeId;
    }

    public static final String BROKEN_ACTION = "BROKEN";
    public static final String CHANGE_ACTION = "CHANGE";
    public static final String EXTRA_ACTION = "EXTRA";
    public static final String NEW_ACTION = "NEW";
    public static final String REMOVE_ACTION = "REMOVE";
    public static final String STOLEN_ACTION = "STOLEN";

}
