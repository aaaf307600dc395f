/*
 * Gson model for one waste container type with code, description and report categories; its no-arg
 * constructor lets Gson keep "" for absent keys.
 */
package com.taldania.wastelibrary.model;

import com.google.gson.annotations.SerializedName;

public class Container {

	@SerializedName("Unique")
	public String unique = "";
	
	@SerializedName("Code")
	public String code = "";
	
	@SerializedName("Description")
	public String description = "";
	
	@SerializedName("ReportCategory")
	public String reportCategory = "";
	
	@SerializedName("ReportCategoryFull")
	public String reportCategoryFull = "";
	
	@SerializedName("ReportCategoryMalfunction")
	public String reportCategoryMalfunction = "";
	
	public Container(){
		
	}
}
