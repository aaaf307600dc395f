/*
 * Stores waste pickup dates in two app-private text files as lines of "code,epochMillis" and reads
 * them back as GarbageType lists; the constructor turns such a list into a day-of-year table of
 * Container entries. Writers skip blank codes and overwrite the file, readers group consecutive
 * lines by code and then split combined waste codes from AbstractConfigurator into one entry per
 * component type. getStoredCalendarLookup builds the table from the garbage-dates file, and
 * removeGarbages deletes both files. Errors are caught, so a failed read gives a shorter or empty
 * list.
 */
package com.taldania.wastelibrary.model;

import android.content.Context;
import android.util.Log;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.LibraryConnector;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarLookup {
	
	private static final String FILENAME_GARBAGE_DATES = "GarbageDates.txt";
	private static final String FILENAME_ONCOMING_DATES = "OncomingDates.txt";
	
	/**
	 * Null after the no-arg constructor or a null list; otherwise rows are indexed by
	 * Calendar.DAY_OF_YEAR (1 to 366), so row 0 stays empty.
	 */
	public Container[][] containerList = null;
	
	private Calendar calendar = Calendar.getInstance(Locale.getDefault());
	
	public CalendarLookup(){
		
	}
	
	/**
	 * Each non-blank code gets one Container holding only that code, placed on every one of its
	 * pickup days. Slots fill left to right; once slots 0 to 3 are taken, each further container
	 * that day overwrites slot 4. Only the day of year counts, so the same day in two years shares
	 * a row.
	 */
	public CalendarLookup(List<GarbageType> garbagesList){
		
		if(garbagesList!=null){
			// indexed by day of year, up to five containers per day
			containerList = new Container[367][5];
			
			for(GarbageType currentGarbageType : garbagesList){
				Container c = new Container();
				c.code = currentGarbageType.code;
				
				// Codes must be non-null; blank ones take no slot.
				if(c.code.trim().equals("")){
					continue;
				}
				else{
					for(Date currentDate : currentGarbageType.pickupDateList){
						this.calendar.setTime(currentDate);
						int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
						if(this.containerList[dayOfYear][0]==null){
							this.containerList[dayOfYear][0] = c;
						}
						else if(this.containerList[dayOfYear][1]==null){
							this.containerList[dayOfYear][1] = c;
						}
						else if(this.containerList[dayOfYear][2]==null){
							this.containerList[dayOfYear][2] = c;
						}
						else if(this.containerList[dayOfYear][3]==null){
							this.containerList[dayOfYear][3] = c;
						}
						else{
							this.containerList[dayOfYear][4] = c;
						}
					}
				}
			}
		}
	}
	
	public static CalendarLookup getStoredCalendarLookup(){
		// readGarbageDates never returns null, so the table is always allocated, empty when the
		// file is missing.
		return new CalendarLookup(readGarbageDates());
	}
	
	/**
	 * Replaces the private file; a null list leaves it untouched. Code "X" on a date of 1000 ms
	 * writes "X,1000\r\n". An error part way stops writing and is only logged.
	 */
	public static void writeGarbageDates(List<GarbageType> list){
        if(list != null){
            try{
	            FileOutputStream fos = LibraryConnector.getContext().openFileOutput(FILENAME_GARBAGE_DATES, Context.MODE_PRIVATE);
            	
            	for(GarbageType currentGarbageType : list){
            		if(currentGarbageType.code.trim().equals("")){
            		}
            		else{
            			for(Date currentDate : currentGarbageType.pickupDateList){
            				String line = currentGarbageType.code + "," + currentDate.getTime() + "\r\n";
            		    	fos.write(line.getBytes());
            		    }
            		}
            	}
            	
                fos.close();
            }
            catch(Exception e){
            	Log.i("GARBAGE", "Cannot write garbage dates : " + e.getMessage());
            }
        }
	}
	
	/**
	 * Lines without exactly two comma-separated parts are ignored, and an unparsable number ends
	 * reading with what was read so far. A code groups only with the lines right after it, so one
	 * that reappears later starts a second GarbageType.
	 */
	public static List<GarbageType> readGarbageDates(){
		List<GarbageType> list = new ArrayList<GarbageType>();
		
		String previousCode = null;
		List<Date> dateList = null;
        
		try (FileInputStream fis = LibraryConnector.getContext().openFileInput(FILENAME_GARBAGE_DATES)) {
			DataInputStream dis = new DataInputStream(fis);
	
			String line = null;
			String[] parts = null;
			
			String code = null;
			long dateLong = 0;
			do{
				line = dis.readLine();
				
				if(line==null)
					break;
				else if(!line.contains(","))
					continue;
				
				parts = line.split("\\,", -1);
				if(parts.length==2){
					code = parts[0];
					dateLong = Long.parseLong(parts[1]);
				
					if(code.equals(previousCode)){
						
					}
					else{
						GarbageType garbageType = new GarbageType();
						garbageType.code = code;
						
						dateList = new ArrayList<Date>();
						garbageType.pickupDateList = dateList;
						
						list.add(garbageType);
					}
					
					Date d = new Date(dateLong);
					dateList.add(d);
					// Sorting after each add keeps the group's dates ascending even if the file is
					// not.
					Collections.sort(dateList);
					
					previousCode = code;
				}
			}
			while(line!=null);
		}
		catch(Exception e){
		}
	   
		// split combined waste types into their separate types
		for(int i = 0;i < list.size();i++){
			// Removing entry i and stepping i back rechecks the element that slid into i; the new
			// entries are appended, so they are visited too, and both are given the combined
			// entry's date list. For example, [greenGrey, X] becomes [X, green, grey].
			if(list.get(i).code.equalsIgnoreCase(AbstractConfigurator.getInstance().greenGreyWaste.code)){
				list.add(new GarbageType(AbstractConfigurator.getInstance().greenWaste.code, list.get(i).pickupDateList));
				list.add(new GarbageType(AbstractConfigurator.getInstance().greyWaste.code, list.get(i).pickupDateList));
				list.remove(i);
				i--;
				continue;
			}
			// Without continue, i-- plus the loop increment still revisits the same index.
			if(list.get(i).code.equalsIgnoreCase(AbstractConfigurator.getInstance().greyPackagesWaste.code)){
				list.add(new GarbageType(AbstractConfigurator.getInstance().greyWaste.code, list.get(i).pickupDateList));
				list.add(new GarbageType(AbstractConfigurator.getInstance().packagesWaste.code, list.get(i).pickupDateList));
				list.remove(i);
				i--;
			}
		}
	   
		return list;
	}
	
	/**
	 * Same format and rules as writeGarbageDates, for the oncoming-dates file.
	 */
	public static void writeOncomingDates(List<GarbageType> list){
		if(list != null){
        	FileOutputStream fos;
			try {
				fos = LibraryConnector.getContext().openFileOutput(FILENAME_ONCOMING_DATES, Context.MODE_PRIVATE);
	        	String line = null;
	        	
	        	for(GarbageType currentGarbageType : list){
	        		if(currentGarbageType.code.trim().equals("")){
	        		}
	        		else{
	        			for(Date currentDate : currentGarbageType.pickupDateList){
	        				line = currentGarbageType.code + "," + currentDate.getTime() + "\r\n";
	        		    	fos.write(line.getBytes());
	        		    }
	        		}
	        	}
	        	
	        	fos.close();
			} 
			catch (Exception e) {
				Log.i("GARBAGE", "Cannot write oncoming dates : " + e.getMessage());
			}
        }
	}
	
	/**
	 * After this both readers return empty lists.
	 */
	public static void removeGarbages(){
		LibraryConnector.getContext().deleteFile(FILENAME_ONCOMING_DATES);
		LibraryConnector.getContext().deleteFile(FILENAME_GARBAGE_DATES);
	}
	
	/**
	 * Parses like readGarbageDates but sorts a group once, when the next code starts or after the
	 * last line, and logs errors.
	 */
	public static List<GarbageType> readOncomingDates(){
		List<GarbageType> list = new ArrayList<GarbageType>();
		
		String previousCode = null;
		List<Date> dateList = null;
        
		try (FileInputStream fis = LibraryConnector.getContext().openFileInput(FILENAME_ONCOMING_DATES)) {
			DataInputStream dis = new DataInputStream(fis);
	
			String line = null;
			String[] parts = null;
			
			String code = null;
			long dateLong = 0;
			do{
				line = dis.readLine();
				if(line==null)
					break;
				else if(!line.contains(","))
					continue;
				
				parts = line.split("\\,", -1);
				if(parts.length==2){
					code = parts[0];
					dateLong = Long.parseLong(parts[1]);
					if(code.equals(previousCode)){
						
					}
					else{
						if(dateList!=null){
							Collections.sort(dateList);
						}
						
						GarbageType garbageType = new GarbageType();
						garbageType.code = code;
						
						dateList = new ArrayList<Date>();
						garbageType.pickupDateList = dateList;
						
						list.add(garbageType);
					}
					
					Date d = new Date(dateLong);
					
					dateList.add(d);
					
					previousCode = code;
				}
			}
			while(line!=null);
			
			if(dateList!=null){
				Collections.sort(dateList);
			}
		}
		catch(Exception e){
			Log.i("READING", "Exception: " + e.getMessage());
		}

		// split combined waste types into their separate types
		for(int i = 0;i < list.size();i++){
			if(list.get(i).code.equalsIgnoreCase(AbstractConfigurator.getInstance().greenGreyWaste.code)){
				list.add(new GarbageType(AbstractConfigurator.getInstance().greenWaste.code, list.get(i).pickupDateList));
				list.add(new GarbageType(AbstractConfigurator.getInstance().greyWaste.code, list.get(i).pickupDateList));
				list.remove(i);
				i--;
				continue;
			}
			if(list.get(i).code.equalsIgnoreCase(AbstractConfigurator.getInstance().greyPackagesWaste.code)){
				list.add(new GarbageType(AbstractConfigurator.getInstance().greyWaste.code, list.get(i).pickupDateList));
				list.add(new GarbageType(AbstractConfigurator.getInstance().packagesWaste.code, list.get(i).pickupDateList));
				list.remove(i);
				i--;
			}
		}
	   
		return list;
	}
	
}
