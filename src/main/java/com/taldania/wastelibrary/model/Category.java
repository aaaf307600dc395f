/*
 * Gson model for a waste category tree: a Category holds SubCategory entries, which hold
 * SubSubCategory entries, and both lower levels carry an alternative-action object read from the
 * "_timeLimit" key. Category also carries ids, a rate, a regulation and pickup date lists.
 * Category, SubCategory and both alternative-action classes have no-arg constructors, which Gson
 * uses, so their field initializers apply and absent keys keep "" or an empty list.
 */
package com.taldania.wastelibrary.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Category {

    @SerializedName("categoryName")
    public String categoryName = "";

    @SerializedName("reportType")
    public String reportType = "";

    @SerializedName("subCategories")
    public List<SubCategory> subCategories = new ArrayList<>();

    /**
     * ID and externalID default to 0 when their keys are missing; rate, connectionID, regulation
     * and pickUpDates have no initializer and stay null.
     */
    public @SerializedName("ID")
    int ID;
    public @SerializedName("ExternalID")
    int externalID;
    public @SerializedName("rate")
    String rate;
    public @SerializedName("connectionID")
    String connectionID;
    public @SerializedName("regulation")
    String regulation;

    public @SerializedName("pickUpDates")
    List<PickupDateList> pickUpDates;

    /**
     * Collects each sub-category's categoryName in list order; an empty subCategories gives an
     * empty list, while a JSON null there would make the loop throw.
     */
    public List<String> subCategoryNames(){
        List<String> names = new ArrayList<>();
        for(SubCategory subCategory : subCategories){
            names.add(subCategory.categoryName);
        }
        return names;
    }

    public Category() {
    }

    public static class SubCategory {
        public @SerializedName("ID")
        int subID;
        public String catName;
        @SerializedName("categoryName")
        public String categoryName = "";
        @SerializedName("description")
        public String description = "";
        @SerializedName("categoryID")
        public String categoryID = "";
        public int amount;
        public @SerializedName("externalID")
        String externalID;
        public @SerializedName("url")
        String url;
        public @SerializedName("price")
        String price;
        /**
         * Starts as an empty action, so it is non-null when the "_timeLimit" key is absent.
         */
        @SerializedName("_timeLimit")
        public SubCategoryAlternativeAction alternativeActions = new SubCategoryAlternativeAction();

        @SerializedName("subCategories")
        public List<SubSubCategory> subCategories = new ArrayList<>();

        /**
         * The constructors fill different subsets and leave other fields at their defaults, e.g.
         * this form leaves catName null and description "".
         */
        public SubCategory(String categoryName, int amount){
            this.categoryName = categoryName;
            this.amount = amount;
        }

        public SubCategory(){}

        public SubCategory(String catName, String description, int amount){
            this.catName=catName;
            this.description = description;
            this.amount = amount;
        }
        public SubCategory(String catName, int subID, String categoryName, String description, String categoryID){
            this.catName = catName;
            this.subID = subID;
            this.categoryName = categoryName;
            this.description = description;
            this.categoryID = categoryID;

        }


        /**
         * Holds the alternative action code, its button text and extra text; subCatName is
         * unannotated, so Gson reads it under that Java name.
         */
        public static class SubCategoryAlternativeAction{
            public String subCatName;
            @SerializedName("alternativeAction")
            public String alterAction;
            @SerializedName("alternativeActionText")
            public String alternativeActionButtonText = "";
            @SerializedName("alternativeText")
            public String alternativeText = "";

            public SubCategoryAlternativeAction(String subCatName, String alternativeAction, String alternativeActionButtonText, String alternativeText){
                this.subCatName=subCatName;
                this.alterAction = alternativeAction;
                this.alternativeActionButtonText = alternativeActionButtonText;
                this.alternativeText = alternativeText;
            }

            public SubCategoryAlternativeAction(){}
        }

        /**
         * Third level of the tree, with no nested list; it mirrors SubCategory's fields plus
         * subCatName, which is set only through the six-argument constructor.
         */
        public static class SubSubCategory {
            public String catName;
            public String subCatName;
            @SerializedName("ID")
            public int subID;
            @SerializedName("categoryName")
            public String categoryName = "";
            @SerializedName("description")
            public String description = "";
            @SerializedName("categoryID")
            public String categoryID = "";
            /**
             * Inside SubSubCategory this type name resolves to its own nested
             * SubCategoryAlternativeAction below, not to SubCategory's class of the same name.
             */
            @SerializedName("_timeLimit")
            public SubCategoryAlternativeAction alternativeActions = new SubCategoryAlternativeAction();
            public int amount;

            public SubSubCategory(String categoryName, int amount){
                this.categoryName = categoryName;
                this.amount = amount;
            }

            public SubSubCategory(String catName, String subCatName, int subID, String categoryName, String description, String categoryID){
                this.catName = catName;
                this.subCatName = subCatName;
                this.subID = subID;
                this.categoryName = categoryName;
                this.description = description;
                this.categoryID = categoryID;
            }

            /**
             * Separate class sharing its simple name with SubCategory's action class and differing
             * only in the unannotated subsubCatName field.
             */
            public static class SubCategoryAlternativeAction{
                public String subsubCatName;
                @SerializedName("alternativeAction")
                public String alterAction;
                @SerializedName("alternativeActionText")
                public String alternativeActionButtonText = "";
                @SerializedName("alternativeText")
                public String alternativeText = "";

                public SubCategoryAlternativeAction(){}

                public SubCategoryAlternativeAction(String subsubCatName, String alternativeAction, String alternativeActionButtonText, String alternativeText){
                    this.subsubCatName=subsubCatName;
                    this.alterAction = alternativeAction;
                    this.alternativeActionButtonText = alternativeActionButtonText;
                    this.alternativeText = alternativeText;
                }
            }
        }
    }
}
