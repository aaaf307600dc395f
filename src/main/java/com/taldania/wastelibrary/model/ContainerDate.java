/*
 * Pairs a Calendar with a container code; it keeps the Calendar reference, not a copy.
 */
package com.taldania.wastelibrary.model;

import java.util.Calendar;

public class ContainerDate {
	
	public Calendar calendar;
	public String code;
	
	public ContainerDate(){
		
	}
	
	public ContainerDate(Calendar calendar, String code){
		this.calendar = calendar;
		this.code = code;
	}
	
}
