/*
 * Holds the app-wide state for one process as a lazily created singleton. It has three kinds of
 * storage: shared preferences for user settings and the saved address, a settings table reached
 * through SettingDAO for larger stored texts, and plain fields for lists and objects cached in
 * memory. Some getters go to ApplicationController for fresh data and cache the result in a field,
 * so the plain getter returns whatever the last fetch stored. The configuration methods change the
 * shared garbage definitions held by AbstractConfigurator, and setOrderTypes posts an EventBus
 * event so listeners see the new list.
 */
package com.taldania.wastelibrary.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.LibraryConnector;
import com.taldania.wastelibrary.database.SettingDAO;
import com.taldania.wastelibrary.helper.StringUtils;
import com.taldania.wastelibrary.service.OrderListEvent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ApplicationModel {
    public static int CACHE_MONTHS_BACK = 3; // cache items MAX 3 months earlier
    public static int CACHE_MONTHS_AHEAD = 3; // cache items MAX 3 months later than current month
    public static int CACHE_MONTHS = 3;
    public static int CACHE_ONCOMING_MONTH = 3;

    // singleton methods (Singleton = only one instance)
    private static ApplicationModel instance = null;
	private ApplicationModel() {	}
	/**
	 * Creates the instance on the first call and returns that same object every time after, so
	 * every field below is shared by all callers for the life of the process.
	 */
	public static ApplicationModel getInstance() {
		if (instance == null) {
			instance = new ApplicationModel();
		}
		return instance;
	}

	/**
	 * The three start parameters are kept only in memory and are never written to preferences, so
	 * they are null again once the process restarts.
	 */
	private String startParameter;
    private String cardStartParameter;
    private String containerChangeStartParameter;
    private byte[] currentPhotoData;
	private Bitmap photoBitmap;
	/**
	 * Replaced by a new lookup on each getContainerLookup call.
	 */
	private CalendarLookup currentCalendarLookup = null;
	private LocationLookup currentLocationLookup = null;
	private List<Address> currentAddressList;
    private List<Container> currentAddressContainerList;
    private List<ContainerLocation> containers;
    private List<GarbageType> currentContainerArray = null;
	private List<ReportFormat> reportFormatList = null;
	private List<WasteABCItem> wasteABCItems;
	private List<PublicSpaceReport> publicSpaceReportItems;
	/**
	 * These lists start out empty rather than null, because their setters call size() on the
	 * current list before replacing or refilling it.
	 */
	private List<Category.SubCategory> bulkLitterSubCategory = new ArrayList<Category.SubCategory>();
    private List<Category> psrCategoryList = new ArrayList<Category>();
    private List<Category> categoryList;
    private List<Category.SubCategory> publicSpaceReportSubCategory = new ArrayList<Category.SubCategory>();
	private List<Category.SubCategory.SubCategoryAlternativeAction> subCategoryAlternativeActions = new ArrayList<Category.SubCategory.SubCategoryAlternativeAction>();
    private List<Category.SubCategory.SubSubCategory> publicSpaceReportSubSubCategory = new ArrayList<Category.SubCategory.SubSubCategory>();
    private List<Category.SubCategory.SubSubCategory.SubCategoryAlternativeAction> subSubCategoryAlternativeActions = new ArrayList<Category.SubCategory.SubSubCategory.SubCategoryAlternativeAction>();
    private List<Category.SubCategory> userSelectionOfBLSubCategory = new ArrayList<Category.SubCategory>();
    private List<Category.SubCategory> cardRequestCategory = new ArrayList<Category.SubCategory>();
    private List<NewContainerLocation> newContainerLocationList = new ArrayList<>();
    private List<Prices> allPricesList = new ArrayList<Prices>();
    private List<ChangeableContainer> changeableContainerList = new ArrayList<ChangeableContainer>();
    private List<ChangeableContainer.WorkOrders> changeableContainerPickupDatesList =  new ArrayList<ChangeableContainer.WorkOrders>();
    private List<String> availableContainersVolume = new ArrayList<>();

    private Address currentAddress;
    private String lastCategory;
    private long installedDate;
    private android.location.Address currentLocationAddress;
    private NewsDTO activeNewsItem;

    /**
     * Cached by getAppVersionList; no other method in this class reads it.
     */
    private AppVersion appVersion = null;

    /**
     * commit() writes to disk synchronously on the calling thread, so each public setter below has
     * persisted its value by the time it returns.
     */
    private void setPreference(String key, String value) {
		LibraryConnector.getPreferences().edit().putString(key, value).commit();
	}
	private void setPreference(String key, int value) {
		LibraryConnector.getPreferences().edit().putInt(key, value).commit();
	}
	/**
	 * Java picks the overload by the default's type: a String default reads a string entry, and a
	 * long default reads a long entry.
	 */
	private String getPreference(String key, String defaultValue) {
		return LibraryConnector.getPreferences().getString(key, defaultValue);
	}
	private long getPreference(String key, long defaultValue) {
		return LibraryConnector.getPreferences().getLong(key, defaultValue);
	}
	/**
	 * Returns "" when no id has been stored yet.
	 */
	public String getGCMRegistrationId() {
		return getPreference("gcmregistrationid", "");
	}
	public void setGCMRegistrationId(String value) {
		setPreference("gcmregistrationid", value);
	}
	/**
	 * Named apart from the other getters, so reading an int entry never collides with the long
	 * overload when the default is an int literal.
	 */
	private int getPreferenceInt(String key, int defaultValue) {
		return LibraryConnector.getPreferences().getInt(key, defaultValue);
	}
	
 	/**
 	 * Shares the "addressref" key with the unique field that setUniqueAddress writes, so setting
 	 * either one overwrites the other.
 	 */
 	public String getUniqueAddressReference() {
		return getPreference("addressref", "");
	}
	public void setUniqueAddressReference(String value) {
		setPreference("addressref", value);
	}

    /**
     * The timestamp is kept as a preference string and is separate from the long installedDate
     * field.
     */
    public void setInstalledTimeStamp(String value) {
        setPreference("installedDate", value);
    }

    public String getInstalledTimeStamp() {
        return getPreference("installedDate", "");
    }

    public void setStartParameter(String value) {
        this.startParameter = value;
    }

    public String getStartParameter() {
        return this.startParameter;
    }

    public void setCardStartParameter(String value) {
        this.cardStartParameter = value;
    }

    public void setContainerChangeStartParameter(String value) {
        this.containerChangeStartParameter = value;
    }

    public String getCardStartParameter() {
        return this.cardStartParameter;
    }

    public String getContainerChangeStartParameter() {
        return this.containerChangeStartParameter;
    }

    /**
     * An unset key reads as "TRUE", so a fresh install counts as first time until
     * setFirstTime(false) is called.
     */
    public boolean isFirstTime() {
		return "TRUE".equals(getPreference("firstTime", "TRUE"));
	}
	public void setFirstTime(boolean tf) {
		// Booleans are stored as the strings "TRUE" and "FALSE". The readers compare exactly
		// against "TRUE", so any other stored text reads as false.
		setPreference("firstTime", (tf) ? "TRUE" : "FALSE");
	}

    public void setOrderSetting(boolean val) {
        setPreference("weHaveOrderTypes", (val) ? "TRUE" : "FALSE");
    }

    /**
     * Defaults to true when the flag has never been written, before any order types have been
     * saved.
     */
    public boolean doWeHaveOrderTypes() {
        return "TRUE".equals(getPreference("weHaveOrderTypes", "TRUE"));
    }

    public boolean isNotificationsOn() {
		// When the user has never toggled the setting, the default string comes from the
		// configurator, so a build can start with notifications on or off.
		return "TRUE".equals(getPreference("notificaties", AbstractConfigurator.getInstance().DEFAULT_CASE_OF_TOGGLE_BUTTON_OF_NOTIFICATION));
	}
	public void setNotificationsOn(boolean tf) {
		setPreference("notificaties", (tf) ? "TRUE" : "FALSE");
	}
	
    /**
     * Serialises the list to JSON with Gson, stores it, and sets the order-type flag from the
     * list's size. It then posts an OrderListEvent on the default EventBus so that subscribers get
     * the same list object. For example, an empty list is stored as "[]" and the flag becomes
     * FALSE.
     */
    public void setOrderTypes(List<Order> orderTypeList) {
        Gson gson = new Gson();
        String orderList = gson.toJson(orderTypeList);

        setPreference("orderTypes", orderList);
        if (orderTypeList.size() > 0) {
            setOrderSetting(true);
        } else {
            setOrderSetting(false);
        }

        EventBus.getDefault().post(new OrderListEvent(orderTypeList));
    }

    public List<Order> getOrderTypes() {
        // An unset key gives "", which is checked before parsing, so the method returns an empty
        // list instead of calling Gson on an empty string.
        String orderTypes = getPreference("orderTypes", "");
        List<Order> orderList;

        if (!"".equals(orderTypes)) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic List<Order> type, which Gson
            // needs to build Order objects rather than untyped maps.
            Type type = new TypeToken<List<Order>>(){}.getType();
            orderList = gson.fromJson(orderTypes, type);
        } else {
            orderList = new ArrayList<>();
        }

        return orderList;
    }

    public boolean getMessagesOn() {
        return "TRUE".equals(getPreference("messages", AbstractConfigurator.getInstance().DEFAULT_CASE_OF_TOGGLE_BUTTON_OF_MESSAGE));
    }
    public void setMessagesOn(boolean tf) {
        setPreference("messages", (tf) ? "TRUE" : "FALSE");
    }

	public void setSelectedTime(String value) {
		setPreference("userTime", value);
	}
	public String getSelectedTime() {
		// When nothing is stored, the method returns this fixed default label.
		return getPreference("userTime", "Avond van te voren 19:30 uur");
	}

	public int getNotificationTimeIndex() {
		// Uses -1 to mean nothing stored yet. Valid indexes come from NotificationTimes.
		int timeIndex = getPreferenceInt("notificationtime", -1);
		if (timeIndex == -1) {
			// The default depends on the morning flag and on whether the configurator enables
			// extended reminder times, which gives four possible defaults.
			if (getSMorgens()) {
				timeIndex = (AbstractConfigurator.getInstance().USE_EXTENDED_REMINDER_TIMES ? NotificationTimes.DEFAULT_TIME_MORNING_EXTENDED : NotificationTimes.DEFAULT_TIME_MORNING);
			} else {
				timeIndex = (AbstractConfigurator.getInstance().USE_EXTENDED_REMINDER_TIMES ? NotificationTimes.DEFAULT_TIME_EVENING_EXTENDED : NotificationTimes.DEFAULT_TIME_EVENING);
			}
			// Writes the chosen default back, so later calls read the stored index. A later change
			// to the morning flag or the configurator then no longer changes the result.
			setNotificationTimeIndex(timeIndex);
		}
		return timeIndex;
	}
	public void setNotificationTimeIndex(int value) {
		setPreference("notificationtime", value);
	}
	public boolean getSMorgens() {
		// Defaults to false when unset; no method in this class writes this key.
		return "TRUE".equals(getPreference("smorgens", "FALSE"));
	}
	
	public int getLastAppVersion() {
		// The version is stored as a string. A missing or unparsable value falls through to the
		// catch and gives -1, the same as never having been set.
		String storedVersion = getPreference("appversion", "-1");
		try {
			return Integer.parseInt(storedVersion);
		} catch (Exception e) {
		}
		return -1;
	}
	public void setLastAppVersion(int value) {
		setPreference("appversion", ""+value);
	}
	
	// address set as alternative address for reporting
    public Address getUniqueAddress() {
        // Each field reads with a "" default, so when no address was saved the result is an
        // Address whose fields are all empty strings, not null.
        Address address = new Address();
        address.zipCode = getPreference("postcode", "");
        address.houseLetter = getPreference("houseletter", "");
        address.houseNumber = getPreference("housenumber", "");
        address.houseNumberAddition = getPreference("housenumberaddition", "");
        address.houseNumberIndication = getPreference("housenumberindication", "");
        address.street = getPreference("street", "");
        address.city = getPreference("city", "");
        address.community = getPreference("community", "");
        address.unique = getPreference("addressref", "");
        address.addressType = getPreference("addressType", "");

        return address;
    }
	
	public void setLastKnownLatLang(LatLng value) {
		// store it in micro degrees, so it fits in an integer
		int lat = (int)(value.latitude*1e6);
		int lng = (int)(value.longitude*1e6);
		// The two writes are separate commits, each done synchronously.
		setPreference("latitude", lat);
		setPreference("longitude", lng);
	}

	public LatLng getLastKnownLatLang() {
		int lat = getPreferenceInt("latitude", -1);
		int lng = getPreferenceInt("longitude", -1);
		// -1 marks an unset value, so the method returns null if either coordinate is missing. A
		// coordinate stored as exactly -1 micro degrees also reads as missing.
		if ((lat==-1)||(lng==-1))
			return null;
		// The division is done in float, so the restored coordinate has only float precision,
		// about seven significant digits.
		return new LatLng(lat/1.0e6f, lng/1.0e6f);
	}

	public boolean isAddressReady() {
		// Readiness depends only on the city field: any non-empty stored city counts as a complete
		// address.
		String city = getPreference("city", "");
		return !"".equals(city);
	}
	
	public void setUniqueAddress(Address address) {
		// A null address leaves every stored field unchanged.
		if (address == null)
			return;
		String postcode = address.zipCode;
		// Removes all spaces from the zip code, so "1234 AB" is stored as "1234AB". A null zip
		// code is passed through unchanged.
		if (postcode != null)
			postcode = postcode.replace(" ", "");
		setPreference("postcode", postcode);
		setPreference("houseletter", address.houseLetter);
		setPreference("housenumber", address.houseNumber);
		setPreference("housenumberaddition", address.houseNumberAddition);
		setPreference("housenumberindication", address.houseNumberIndication);
		setPreference("street", address.street);
		setPreference("city", address.city);
		setPreference("community", address.community);
		// Writes the same "addressref" key that setUniqueAddressReference uses.
		setPreference("addressref", address.unique);
		setPreference("addressType", address.addressType);
	}
	
	public String getZipcode() {
		return getPreference("postcode", "");
	}
	public void setZipcode(String value) {
		setPreference("postcode", value);
	}
	public String getHouseNumber() {
		return getPreference("housenumber", "");
	}
	public void setHouseNumber(String value) {
		setPreference("housenumber", value);
	}
	public String getHouseLetter() {
		return getPreference("houseletter", "");
	}
	public void setHouseLetter(String value) {
		setPreference("houseletter", value);
	}
	public String getEmail() {
		return getPreference("email", "");
	}
	public void setEmail(String value) {
		setPreference("email", value);
	}
	public String getName() {
		return getPreference("name", "");
	}
	public void setName(String value) {
		setPreference("name", value);
	}
	public String getPhonenumber() {
		return getPreference("phone", "");
	}
	public void setPhonenumber(String value) {
		setPreference("phone", value);
	}

    public List<Container> getAddressContainerList() {
        // Returns the list cached by the last getAddressContainer call, or null if that method has
        // not run yet.
        return currentAddressContainerList;
    }

    public List<Container> getAddressContainer(Address address) {
        // Asks the controller every time and overwrites the cache, so each call may return a
        // different list from the one returned before.
        currentAddressContainerList =  ApplicationController.getInstance().getAddressContainerList(address);
        return currentAddressContainerList;
    }

    public String getLastLitterCategory() {
        // Returns null unless the field has been set; no method in this class assigns it.
        return lastCategory;
    }

    public void setBitmap(Bitmap photo) {
        photoBitmap = photo;
    }

    public Bitmap getBitmap() {
        return photoBitmap;
    }

    public void releasePhotoData() {
        // Drops only the reference to the photo bytes. Nothing else in this class reads or writes
        // them.
        currentPhotoData = null;
    }

    public void releaseBitmap() {
        // Copies the field into a local first and then recycles it to free its pixel memory. The
        // field is set to null only after that, so a later call does nothing instead of recycling
        // twice.
        Bitmap bitmap = photoBitmap;
        if (bitmap != null) {
            bitmap.recycle();
            photoBitmap = null;
        }
    }

    /**
     * Stores the caller's list by reference, without copying it.
     */
    public void setCategoryList(List<Category> categoryList) { this.categoryList = categoryList; }
    public void setBulkLitterSubCategory(List<Category.SubCategory> list) {
        // Unlike the setters below, this one keeps the same list object and refills it, so any
        // list obtained earlier from getBulkLitterSubCategoryList shows the new contents. A null
        // argument makes addAll throw a NullPointerException.
        if (this.bulkLitterSubCategory.size() > 0) {
            this.bulkLitterSubCategory.clear();
        }
        this.bulkLitterSubCategory.addAll(list);
    }
    public void setCardRequestCategory(List<Category.SubCategory> cardRequestCategory) {
        // Clears the old list object and then stores the caller's list by reference. Any caller
        // still holding the old list finds it empty. The setters below follow the same pattern.
        if (this.cardRequestCategory.size() > 0) {
            this.cardRequestCategory.clear();
        }
        this.cardRequestCategory = cardRequestCategory;
    }
    public void setPrices(List<Prices> prices) {
        if (this.allPricesList.size() > 0) {
            this.allPricesList.clear();
        }
        this.allPricesList = prices;
    }

    public void setChangeableContainer(List<ChangeableContainer> containers) {
        if (this.changeableContainerList.size() > 0) {
            this.changeableContainerList.clear();
        }
        this.changeableContainerList = containers;
    }

    public void setChangeableContainerPickupDates(List<ChangeableContainer.WorkOrders> pickupDates) {
        if (this.changeableContainerPickupDatesList.size() > 0) {
            this.changeableContainerPickupDatesList.clear();
        }
        this.changeableContainerPickupDatesList = pickupDates;
    }

	public void setPSRCategoryList (List<Category> psrCategoryList) {
		if (this.psrCategoryList.size() > 0) {
			this.psrCategoryList.clear();
		}
		this.psrCategoryList = psrCategoryList;
	}

	public void setPSRSubCategoryAlternativeAction(List<Category.SubCategory.SubCategoryAlternativeAction> action) {
		if(this.subCategoryAlternativeActions.size() > 0){
			this.subCategoryAlternativeActions.clear();
		}
		this.subCategoryAlternativeActions = action;
	}

    public void setPSRSubSubCategoryAlternativeAction(List<Category.SubCategory.SubSubCategory.SubCategoryAlternativeAction> action) {
        if(this.subSubCategoryAlternativeActions.size() > 0){
            this.subSubCategoryAlternativeActions.clear();
        }
        this.subSubCategoryAlternativeActions = action;
    }

    public List<Category> getCategoryList() { return categoryList;  }
    public List<ChangeableContainer> getChangeableContainer() {
        return changeableContainerList;
    }

    public String oldestDateOfCurrentContainer(String containerType) {
        String date = "";
        // Searches only the first changeable container, so the list must hold at least one entry.
        // The first case-insensitive match on ContainerCode wins, and "" is returned when no code
        // matches.
        for (int i = 0; i < changeableContainerList.get(0).containerTypes.size(); i++) {
            if (changeableContainerList.get(0).containerTypes.get(i).ContainerCode.equalsIgnoreCase(containerType)) {
                date = changeableContainerList.get(0).containerTypes.get(i).oldestDate;
                break;
            }
        }
        return date;
    }

    public List<Category.SubCategory> getBulkLitterSubCategoryList() { return bulkLitterSubCategory; }

    public List<Category.SubCategory> getCardRequsetCategoryList() { return cardRequestCategory; }

    public List<Prices> getPrices() { return allPricesList; }

    public List<ChangeableContainer.WorkOrders> getChangeableContainerPickupDatesList() { return changeableContainerPickupDatesList; }

    public List<Category> getPSRCategoryList () {
        return psrCategoryList;
    }

    // calculates which dates are available in the user's current address.
    public CalendarLookup getContainerLookup(Address address, String monthYear, String monthStr) {
		// safe limits around current month.
        String[] fromto = StringUtils.getSafeDateFromYearMonth(monthYear, monthStr, CACHE_MONTHS_BACK, CACHE_MONTHS_AHEAD);
		// The controller fetches pickup dates for the address only within the from and to dates,
		// which are limited to a few months before and after the requested month.
		List<GarbageType> dates = ApplicationController.getInstance().getGargabeCalendarDate(address, fromto[0], fromto[1]);

		// from and to are used later to decide whether the end of the oncoming window lies inside
		// the fetched range.
		Date from = StringUtils.getDateFromString(fromto[0]);
		Date to = StringUtils.getDateFromString(fromto[1]);

        // When the fetch gives null, the method falls back to the dates stored by an earlier call,
        // so the calendar can still show data.
        if(dates == null){
            dates = CalendarLookup.readGarbageDates();
        }
        // Writes the list back either way, so the store always holds the last list that was used,
        // whether it was fetched or reused.
        CalendarLookup.writeGarbageDates(dates);

        // The lookup returned to the caller is built from the full fetched list. The filtering
        // below only affects what writeOncomingDates stores.
        currentCalendarLookup = new CalendarLookup(dates);

        // LAST LEG: CALCULATE ONCOMING DATES

        String[] oncomingfromto = StringUtils.getOncomingDates(monthYear, monthStr);
        // Works out the window of oncoming pickup dates for the requested month.
        Date oncomingfrom = StringUtils.getDateFromString(oncomingfromto[0]);
        Date oncomingto = StringUtils.getDateFromString(oncomingfromto[1]);

        List<GarbageType> newDate = new ArrayList<>();
        GarbageType gb2 = new GarbageType();

        // Builds one GarbageType per entry in dates, keeping each original code and only the
        // pickup dates that fall in the oncoming window. A type with no dates in the window gets
        // an empty list.
        for(int i = 0; i < dates.size(); i++) {
            List<Date> allDates = new ArrayList<>();
            for(int k = 0; k < dates.get(i).pickupDateList.size(); k ++) {
                String d2 = StringUtils.getStringFromDate(dates.get(i).pickupDateList.get(k));
                // Converting each date to a string and back keeps only what the string format
                // holds before comparing. The check includes both ends: with a window of 1 to 31
                // March, 1 March matches compareTo == 0, 15 March is after and before, and 1 April
                // fails both tests.
                if((StringUtils.getDateFromString(d2).after(oncomingfrom) && StringUtils.getDateFromString(d2).before(oncomingto)) || StringUtils.getDateFromString(d2).compareTo(oncomingfrom) == 0 || StringUtils.getDateFromString(d2).compareTo(oncomingto) == 0) {
                    allDates.add(StringUtils.getDateFromString(d2));
                }
            }
            if(allDates != null) {
                GarbageType gb = new GarbageType(dates.get(i).code, allDates);
                newDate.add(gb);
            }
        }

        // Uses strict after and before, so an oncoming end date equal to from or to goes to the
        // else branch.
        if(StringUtils.getDateFromString(oncomingfromto[1]).after(from) && StringUtils.getDateFromString(oncomingfromto[1]).before(to)) {
            CalendarLookup.writeOncomingDates(newDate);
        } else {
            // Applies the same inclusive window filter to every entry in dates, then stores the
            // result as the oncoming dates.
            List<GarbageType> oncomingDateList = new ArrayList<>();
            GarbageType gb = new GarbageType();
            if(dates != null) {
                for(int i = 0; i < dates.size(); i++) {
                    List<Date> a = new ArrayList<>();
                    for(int k = 0; k < dates.get(i).pickupDateList.size(); k ++) {
                        String d = StringUtils.getStringFromDate(dates.get(i).pickupDateList.get(k));
                        if((StringUtils.getDateFromString(d).after(oncomingfrom) && StringUtils.getDateFromString(d).before(oncomingto)) || StringUtils.getDateFromString(d).compareTo(oncomingfrom) == 0 || StringUtils.getDateFromString(d).compareTo(oncomingto) == 0) {
                            a.add(StringUtils.getDateFromString(d));
                        }
                    }
                    GarbageType gb3 = new GarbageType(dates.get(i).code, a);
                    oncomingDateList.add(gb3);
                }
                CalendarLookup.writeOncomingDates(oncomingDateList);
            }
        }

		// Returns the lookup built from the full date list, not the filtered oncoming lists.
		return currentCalendarLookup;
	}

    //this method is only for getting the address of current location
    public void setAddress(android.location.Address address) {
        // Kept only in memory and separate from the stored unique address.
        currentLocationAddress = address;
    }

    public android.location.Address getAddress() {
        return currentLocationAddress;
    }
	
	public void setForgottenContainerLookup(List<GarbageType> containerArray ) {
		// Replaces the cached list, which can also be filled by the fetching overload below.
		currentContainerArray = containerArray;
	}

	public List<GarbageType> getForgottenContainerLookup() {
		return currentContainerArray;
	}

    public List<GarbageType> getForgottenContainerLookup(Date pickupDate, Address address) {
        // Always passes false as the controller's third argument, and caches the result for the
        // no-argument getter.
        currentContainerArray = ApplicationController.getInstance().getForgottenContainer(pickupDate, address, false);
        return currentContainerArray;
    }

	public List<ReportFormat> getProblemTypeList(String problemCode) {
		// Fetches again on every call; reportFormatList is only overwritten here and not read by
		// any other method in this class.
		reportFormatList = ApplicationController.getInstance().getProblemTypeList(problemCode);
		return reportFormatList;
	}
	
	public List<WasteABCItem> getWasteABCItems() {
		return wasteABCItems;
	}
	public void setWasteABCItems(List<WasteABCItem> wasteABCItems) {
		this.wasteABCItems = wasteABCItems;
	}
	
	public List<PublicSpaceReport> getPublicSpaceReport() {
		return publicSpaceReportItems;
	}

	public void setPublicSpaceReport(List<PublicSpaceReport> psrItems) {
		this.publicSpaceReportItems = psrItems;
	}

    public List<Category.SubCategory> getPublicSpaceReportAllSubCategory() {
        return publicSpaceReportSubCategory;
    }

    public List<Category.SubCategory.SubSubCategory> getPublicSpaceReportAllSubSubCategory() { return publicSpaceReportSubSubCategory; }

    public List<Category.SubCategory> getPublicSpaceReportSubCategory(String catName){
        // Returns a new list of sub-categories whose catName matches case-insensitively, in stored
        // order. When nothing matches, the list is empty rather than null.
        List<Category.SubCategory> selectedSubCatList = new ArrayList<>();
		for(int i = 0; i < publicSpaceReportSubCategory.size(); i++) {
			if(publicSpaceReportSubCategory.get(i).catName.equalsIgnoreCase(catName)) {
                selectedSubCatList.add(publicSpaceReportSubCategory.get(i));

            }
		}
        return selectedSubCatList;
	}

    //for bulk litter
    public List<Category.SubCategory> getBulkLitterSubCategory(String parent) {
        // Filters the bulk-litter list by catName the same way and returns a new list, which is
        // empty when there is no match.
        List<Category.SubCategory> bulkLitterSubCategoryList = new ArrayList<>();
        for(int i = 0; i < bulkLitterSubCategory.size(); i++) {
            if(bulkLitterSubCategory.get(i).catName.equalsIgnoreCase(parent)) {
                bulkLitterSubCategoryList.add(bulkLitterSubCategory.get(i));
            }
        }
        return bulkLitterSubCategoryList;
    }

	public List<Category.SubCategory.SubSubCategory> getPublicSpaceReportSubSubCategory(String subCatName){
        // Matches on subCatName rather than on catName, so this returns the children of one
        // sub-category.
        List<Category.SubCategory.SubSubCategory> selectedSubSubCategoryList = new ArrayList<>();

        for(int i = 0; i < publicSpaceReportSubSubCategory.size(); i++) {
            if(publicSpaceReportSubSubCategory.get(i).subCatName.equalsIgnoreCase(subCatName)) {

                selectedSubSubCategoryList.add(publicSpaceReportSubSubCategory.get(i));

            }
        }
        return selectedSubSubCategoryList;
	}

	public String getSubCatDesc(String subCatName){
        // Starts from a single space, not "", so a caller gets " " when no entry matches.
        String subCatDesc = " ";
        for (int a= 0; a < publicSpaceReportSubCategory.size(); a++) {
            // Matches on categoryName case-insensitively and does not stop at the first match. If
            // two entries share a name, the last one's description is returned.
            if (publicSpaceReportSubCategory.get(a).categoryName.equalsIgnoreCase(subCatName)) {
                subCatDesc = publicSpaceReportSubCategory.get(a).description.toString();


            }
        }
        return subCatDesc;

    }

    public String getSubSubCatDesc(String subSubCatName){
        // Same rules as getSubCatDesc, applied to the sub-sub-category list: " " when nothing
        // matches, and the last match wins.
        String subSubCatDesc = " ";
        for (int a= 0; a < publicSpaceReportSubSubCategory.size(); a++) {
            if (publicSpaceReportSubSubCategory.get(a).categoryName.equalsIgnoreCase(subSubCatName)) {
                subSubCatDesc = publicSpaceReportSubSubCategory.get(a).description.toString();


            }
        }
        return subSubCatDesc;

    }

	public String getSubCatExternalID(String subCatName) {
		// Also defaults to a single space, and the last entry whose categoryName matches provides
		// the categoryID.
		String extID = " ";
		for (int a= 0; a < publicSpaceReportSubCategory.size(); a++) {
			if (publicSpaceReportSubCategory.get(a).categoryName.equalsIgnoreCase(subCatName)) {
				extID = publicSpaceReportSubCategory.get(a).categoryID;;


			}
		}
		return extID;
	}

    public String getSubSubCatExternalID(String subSubCatName) {
        // Same lookup on the sub-sub-category list, again with a " " default and the last match
        // winning.
        String extID = " ";
        for (int a= 0; a < publicSpaceReportSubSubCategory.size(); a++) {
            if (publicSpaceReportSubSubCategory.get(a).categoryName.equalsIgnoreCase(subSubCatName)) {
                extID = publicSpaceReportSubSubCategory.get(a).categoryID.toString();


            }
        }
        return extID;
    }

    public String getAlternativeAction(String subCatName) {
		// Returns "" when nothing is found. Unlike the lookups above, the loop returns at the
		// first case-insensitive subCatName match.
		String altAction = "";

		if(subCategoryAlternativeActions.size() == 0 || subCategoryAlternativeActions == null){
			return altAction;
		} else {
			for (int i = 0; i < subCategoryAlternativeActions.size(); i++) {
				if (subCategoryAlternativeActions.get(i).subCatName.equalsIgnoreCase(subCatName)) {
					altAction = subCategoryAlternativeActions.get(i).alterAction.toString();
					return altAction;
				}
			}
			return altAction;
		}

	}

    public String getAlternativeActionSubSubCategory(String subSubCatName) {
        // The sub-sub-category version matches on subsubCatName and also returns the first match,
        // or "".
        String altAction = "";

        if(subSubCategoryAlternativeActions.size() == 0 || subSubCategoryAlternativeActions == null){
            return altAction;
        } else {
            for (int i = 0; i < subSubCategoryAlternativeActions.size(); i++) {
                if (subSubCategoryAlternativeActions.get(i).subsubCatName.equalsIgnoreCase(subSubCatName)) {
                    altAction = subSubCategoryAlternativeActions.get(i).alterAction.toString();
                    return altAction;
                }
            }
            return altAction;
        }

    }

	public String getAlternativeActionButtonText(String subCatName){
		// A matching action whose button text is null gives "", so callers get null from neither
		// path.
		String altActionButtonText = "";

		if(subCategoryAlternativeActions.size() == 0 || subCategoryAlternativeActions == null) {
			return altActionButtonText;
		} else {
			for (int i = 0; i < subCategoryAlternativeActions.size(); i++) {
				if (subCategoryAlternativeActions.get(i).subCatName.equalsIgnoreCase(subCatName)) {
					if(subCategoryAlternativeActions.get(i).alternativeActionButtonText == null){
						return altActionButtonText;
					} else {
						altActionButtonText = subCategoryAlternativeActions.get(i).alternativeActionButtonText;
						return altActionButtonText;
					}
				}
			}
			return altActionButtonText;
		}

	}

    public String getAlternativeActionButtonTextSubSubCategory(String subSubCatName){
        // Same as getAlternativeActionButtonText, but over the sub-sub-category actions, matched
        // by subsubCatName.
        String altActionButtonText = "";

        if(subSubCategoryAlternativeActions.size() == 0 || subSubCategoryAlternativeActions == null) {
            return altActionButtonText;
        } else {
           for (int i = 0; i < subSubCategoryAlternativeActions.size(); i++) {
               if (subSubCategoryAlternativeActions.get(i).subsubCatName.equalsIgnoreCase(subSubCatName)) {
                   if(subSubCategoryAlternativeActions.get(i).alternativeActionButtonText == null){
                        return altActionButtonText;
                   } else {
                       altActionButtonText = subSubCategoryAlternativeActions.get(i).alternativeActionButtonText;
                       return altActionButtonText;
                   }
               }
           }
           return altActionButtonText;
        }

    }

	public String getAlternativeActionLabelText(String subCatName){
		// Returns the first matching action's alternativeText, "" when that text is null, and ""
		// when no action matches.
		String altActionLableText = "";

		if(subCategoryAlternativeActions.size() == 0 || subCategoryAlternativeActions == null) {
			return altActionLableText;
		} else {
			for (int i = 0; i < subCategoryAlternativeActions.size(); i++) {
				if (subCategoryAlternativeActions.get(i).subCatName.equalsIgnoreCase(subCatName)) {
					if(subCategoryAlternativeActions.get(i).alternativeText == null){
						return altActionLableText;
					} else {
						altActionLableText = subCategoryAlternativeActions.get(i).alternativeText;
						return altActionLableText;
					}
				}
			}
			return altActionLableText;
		}

	}

    public String getAlternativeActionLabelTextSubSubCategory(String subSubCatName){
        // Sub-sub-category version of the label lookup, with the same "" results for no match or
        // null text.
        String altActionLableText = "";

        if(subSubCategoryAlternativeActions.size() == 0 || subSubCategoryAlternativeActions == null) {
            return altActionLableText;
        } else {
            for (int i = 0; i < subSubCategoryAlternativeActions.size(); i++) {
                if (subSubCategoryAlternativeActions.get(i).subsubCatName.equalsIgnoreCase(subSubCatName)) {
                    if(subSubCategoryAlternativeActions.get(i).alternativeText == null){
                        return altActionLableText;
                    } else {
                        altActionLableText = subSubCategoryAlternativeActions.get(i).alternativeText;
                        return altActionLableText;
                    }
                }
            }
            return altActionLableText;
        }

    }

	public void setPublicSpaceReportSubCategory(List<Category.SubCategory> subCatItems) {

		// Empties the old list object before storing the new one by reference, so the sub-category
		// and sub-sub-category lookups above read the caller's list from then on.
		if(publicSpaceReportSubCategory.size() > 0) {
			publicSpaceReportSubCategory.clear();
		}
		this.publicSpaceReportSubCategory = subCatItems;
	}

    public void setPublicSpaceReportSubSubCategory(List<Category.SubCategory.SubSubCategory> subSubCatItems) {

        if(publicSpaceReportSubSubCategory.size() > 0) {
            publicSpaceReportSubSubCategory.clear();
        }
        this.publicSpaceReportSubSubCategory = subSubCatItems;
    }

	public String getContainerLocations() {
        // Loads the row stored under this key, or a new Setting when none exists, and returns its
        // value without saving.
        SettingDAO settingDAO = new SettingDAO();
        Setting setting = settingDAO.getItemOrNew("container_locations");

		return setting.value;
	}

	public void setContainerLocations(String value) {
        // Setting a value creates the row if it is missing and saves it through the DAO, so the
        // value outlasts a restart, unlike the in-memory lists.
        SettingDAO settingDAO = new SettingDAO();
        Setting setting = settingDAO.getItemOrNew("container_locations");
        setting.value = value;
        settingDAO.save(setting);
	}

    public void setNewContainerLocationList(List<NewContainerLocation> list) {
        // Stores the caller's list by reference with no clearing; a null argument makes the getter
        // return null.
        this.newContainerLocationList = list;
    }

    public List<NewContainerLocation> getNewContainerLocationList(){
        return newContainerLocationList;
    }

    public String getConfiguration() {
        // Reads from the same settings table as the container locations, under its own key.
        SettingDAO settingDAO = new SettingDAO();
        Setting setting = settingDAO.getItemOrNew("configuration");

        return setting.value;
    }

    public void setConfiguration(String value) {
        // Saves the configuration through the same load-or-create and save steps.
        SettingDAO settingDAO = new SettingDAO();
        Setting setting = settingDAO.getItemOrNew("configuration");
        setting.value = value;
        settingDAO.save(setting);
    }

    public String getInformationScreenInfo() {
        // Read like the other settings entries, under its own key.
        SettingDAO settingDAO = new SettingDAO();
        Setting setting = settingDAO.getItemOrNew("information_screen_info");

        return setting.value;
    }

    public void setInformationScreenInfo(String value) {
        // Written with the same load-or-create and save steps.
        SettingDAO settingDAO = new SettingDAO();
        Setting setting = settingDAO.getItemOrNew("information_screen_info");
        setting.value = value;
        settingDAO.save(setting);
    }


    public void useConfigurationItems(List<Config> configItems) {
        // first loop through the GARBAGE array items that are not (! not !) in the configuration list. those items should not show up
        for (AbstractConfigurator.GarbageDefinition garbageDefinition : AbstractConfigurator.getInstance().garbages) {
            // A definition is kept only if some config item's ConfigName equals its code exactly,
            // case included.
            boolean configItemFound = false;
            for (Config configItem : configItems) {
                if (garbageDefinition.code.equals(configItem.ConfigName)) {
                    configItemFound = true;
                }
            }

            // This pass only ever sets showInfo to false. A definition hidden by an earlier call
            // stays hidden even if a later configuration lists it again.
            if (!configItemFound) {
                // not in configuration list. this one should be hidden.
                garbageDefinition.showInfo = false;
            }
        }

        // The hiding pass runs first, so useConfigurationItem can still hide a listed definition
        // whose text ends up empty.
        for (Config configItem : configItems) {
            ApplicationModel.getInstance().useConfigurationItem(configItem);
        }
    }

    public void useConfigurationItem(Config config) {
        // toString() is called on Configurations for the log before its type is checked.
        Log.i("CONFIG", "Store: " + config.Configurations.toString());

        // Only a JSON object is applied; any other JSON value is ignored after logging.
        if (config.Configurations.isJsonObject()) {
            JsonObject jobj = (JsonObject)config.Configurations.getAsJsonObject();
            // Each key is read only when present. The empty-string checks below mean a missing or
            // empty key leaves the current value in place instead of clearing it.
            String timeStr = "";
            if (jobj.has("evening"))
                timeStr = jobj.get("evening").getAsString();
            String timeStrMorning= "";
            if (jobj.has("morning"))
                timeStrMorning = jobj.get("morning").getAsString();
            String desc = "";
            if (jobj.has("desc"))
                desc = jobj.get("desc").getAsString();
            String disposal = "";
            if (jobj.has("disposal"))
                disposal = jobj.get("disposal").getAsString();

            // "COMMON" is a reserved name: its desc replaces the main waste text, and its time and
            // disposal keys are ignored.
            if (config.ConfigName.equals("COMMON")) {
                if (!"".equals(desc))
                    AbstractConfigurator.getInstance().WASTE_MAIN_TEXT = desc;
            } else {
                // Every other name is looked up as a garbage definition code. For example, a
                // config with only "morning" changes just notificationMorning.
                AbstractConfigurator.GarbageDefinition garbageDefinition = AbstractConfigurator.getInstance().garbages.byCode(config.ConfigName);
                if (garbageDefinition != null) {
                    if (!"".equals(timeStr))
                        garbageDefinition.notificationEvening = timeStr;
                    if (!"".equals(timeStrMorning))
                        garbageDefinition.notificationMorning = timeStrMorning;
                    if (!"".equals(desc))
                        garbageDefinition.text = desc;
                    if (!"".equals(disposal))
                        garbageDefinition.explanation = disposal;

                    // if text is empty, also hide complete item
                    if (garbageDefinition.text == null || garbageDefinition.text.equals(""))
                        garbageDefinition.showInfo = false;

                } else {
                    // Unknown codes are only logged, so a config for a type this build does not
                    // define has no effect.
                    Log.i("CONFIG", "Unknown configuration item: " + config.ConfigName);
                }
            }
        }
    }

    public void setScreenNameFirebaseAnalytics(Activity activity, String activityName, FirebaseAnalytics firebaseAnalytics) {
        // Passing null as the class override lets Firebase use the activity's own class name for
        // the screen.
        firebaseAnalytics.setCurrentScreen(activity, activityName, null);
    }

    public void addNewContainerVolume(String volume) {
        // Allows duplicates; repeated volumes do not change the answers from
        // checkIfWeHaveThisVolumeCode.
        availableContainersVolume.add(volume);
    }

    public void resetContainerVolumeList() {
        availableContainersVolume.clear();
    }

    public boolean checkIfWeHaveThisVolumeCode(String volumeCode) {
        // Returns false for an empty list; otherwise it returns true at the first case-insensitive
        // match, so "c240" matches a stored "C240".
        int size = availableContainersVolume.size();
        boolean match = false;
        if(size > 0) {
            for(int i = 0; i < availableContainersVolume.size(); i++) {
                if(availableContainersVolume.get(i).equalsIgnoreCase(volumeCode)) {
                    match = true;
                    break;
                }
            }
            return match;
        } else {
            return match;
        }
    }

    /**
     * Each call asks the controller again and replaces the cached appVersion.
     */
    public AppVersion getAppVersionList(int major, int minor, int patch, int build, String osType) {
        appVersion = ApplicationController.getInstance().getAppVersion(major, minor, patch, build, osType);
        return appVersion;
    }
    
    public NewsDTO getActiveNewsItem() {
        // Returns null until setActiveNewsItem has stored an item.
        return activeNewsItem;
    }

    public void setActiveNewsItem(NewsDTO newsItem) {
        this.activeNewsItem = newsItem;
    }

}
