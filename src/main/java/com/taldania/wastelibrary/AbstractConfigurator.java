/*
 * Holds one app's configuration for the waste library as a single mutable object: public fields
 * for portals and tokens, feature switches, analytics event names, waste types and navigation
 * pages, plus abstract getters that a concrete subclass must supply. Field initializers run top to
 * bottom, so every GarbageDefinition and Page field exists before the garbages and pages lists
 * that add them. A subclass constructor runs after all of these initializers and so sees both
 * lists already filled. Garbages and Pages reject a second entry with the same code or tag
 * resource by throwing RuntimeException. The three portal getters turn USE_PORTAL into a base URL,
 * a token and a source number.
 */
package com.taldania.wastelibrary;

import android.content.Context;
import android.view.View;

import androidx.arch.core.util.Function;
import androidx.fragment.app.Fragment;

import com.taldania.wastelibrary.fragment.CardRequsetFragment;
import com.taldania.wastelibrary.fragment.ConfigurationFragment;
import com.taldania.wastelibrary.fragment.ContainerCalendarFragment;
import com.taldania.wastelibrary.fragment.ContainerChangeRequestFragment;
import com.taldania.wastelibrary.fragment.ContainerInformationGridFragment;
import com.taldania.wastelibrary.fragment.ContainerLocationsFragment;
import com.taldania.wastelibrary.fragment.DynamicInformationFragment;
import com.taldania.wastelibrary.fragment.HomeFragment;
import com.taldania.wastelibrary.fragment.InformationFragment;
import com.taldania.wastelibrary.fragment.MessagesFragment;
import com.taldania.wastelibrary.fragment.NewBulkLitterFragment;
import com.taldania.wastelibrary.fragment.NewBulkLitterFragment2;
import com.taldania.wastelibrary.fragment.NewContainerInformationFragment;
import com.taldania.wastelibrary.fragment.NewContainerLocationsFragment;
import com.taldania.wastelibrary.fragment.NewContainerLocationsWithClusteringFragment;
import com.taldania.wastelibrary.fragment.NewsFragment;
import com.taldania.wastelibrary.fragment.OrdersFragment;
import com.taldania.wastelibrary.fragment.PublicSpaceReportFragment;
import com.taldania.wastelibrary.fragment.ReportCategorySelectionFragment;
import com.taldania.wastelibrary.fragment.ReportFragment2;
import com.taldania.wastelibrary.fragment.ReportPickerFragment;
import com.taldania.wastelibrary.fragment.ReservationFragment;
import com.taldania.wastelibrary.fragment.TextileFragment;
import com.taldania.wastelibrary.fragment.TransferPointsFragment;
import com.taldania.wastelibrary.fragment.WebBrowserFragment;
import com.taldania.wastelibrary.model.ApplicationModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Every field is public and mutable, and most are defaults a subclass overwrites. The nested
 * classes are non-static inner classes, so each GarbageDefinition, Page and MenuItem is tied to
 * the configurator instance that created it.
 */
public abstract class AbstractConfigurator {

    /**
     * Picks which of the three URL and token fields the portal getters return; the choice is read
     * from USE_PORTAL.
     */
    public enum WEBSERVICE_URL {
        TEST,
        ACCP,
        PROD
    }

    /**
     * Declared in rising order, so ordinal() runs from INFORMATIVE = 0 to FATAL = 3.
     */
    public enum SEVERITY {
        INFORMATIVE,
        WARNING,
        ERROR,
        FATAL;
    }

    /************************************
     * CHANNEL SETTINGS
     ************************************/


    public String OLD_CHANNEL_NAME = "2GOMOBILE2";
    /**
     * Both channel names are plain defaults. The older one is kept as its own field next to the
     * current one.
     */
    public String CHANNEL_NAME = "Notificaties";

    /************************************
     * PACKAGE SETTINGS
     ************************************/

    public String PACKAGE_NAME;

    /**
     * Fields here without an initializer start as null (String) or false (boolean) and stay that
     * way until a subclass assigns them.
     */
    public String ACTIONBAR_TITLE;

    public boolean SKIP_LITTER_CATEGORY;
    public String WASTE_MAIN_TEXT;

    public String WASTE_TEXT_COLOR;
    public String WASTE_TEXT_HTML_START;

    public String WASTE_TEXT_HTML_END;

    public String CONTAINER_FILENAME_PATH;
    public String PHONENUMBER_HELPDESK;
    public String REPORT_FORGOTTENCONTAINER_HTML;

    /************************************
     * FONT SETTINGS
     ************************************/

    public String FONT;
    public String FONT_BOLD;

    /************************************
     * LINKS SETTINGS
     ************************************/

    public String COMPANY_URL;

    /**
     * The AppCenter key.
     */
    public String APPCENTER_SECRET = "";

    /************************************
     * NOTIFICATION ID
     ************************************/

    public int NOTIFICATION_ID = 1;
    /**
     * Abstract, so every concrete configurator must return a drawable resource id; this class
     * gives no default.
     */
    public abstract int getNotificationIcon ();

    public boolean USE_EXTENDED_REMINDER_TIMES = false;

    public boolean REMINDER_TIMES_APPLY_FIX = false;


    public int BACKGROUND_IN_SAMPLE_SIZE = 2;

    /**
     * Plain holder of display texts for one community, with public fields and no behaviour. As an
     * inner class, it can only be created through a configurator instance.
     */
    public class CommunityInfo {
        public String title;
        public String address;
        public String tel;
        public String openingHours;
        public String afterText;
        public String key;
        /**
         * Starts as null, not as an empty list, so code that walks items must check for null
         * first.
         */
        public List<CommunityInfoItem> items = null;

        /**
         * Repeats the parent's display fields without key. Because it is nested in CommunityInfo,
         * creating one needs an enclosing CommunityInfo object.
         */
        public class CommunityInfoItem{
            public String title;
            public String address;
            public String tel;
            public String openingHours;
            public String afterText;
        }
    }
    /**
     * Starts as an empty list rather than null, unlike CommunityInfo.items.
     */
    public List<CommunityInfo> communityInfos = new ArrayList<>();

    public boolean ALLOW_PHOTO_GALLERY;

    public boolean ALLOW_CALL_IN_INFO_SCREEN = true;


    /**
     * Splash duration time in milliseconds
     */
    public int SPLASH_TIME = 3000;

    /**************************************
     * REST SETTINGS
     *************************************/

    public String WEBSERVICE_URL_TEST = "https://devapi.wasteportal.example/api/";
    public String WEBSERVICE_URL_ACCP = "https://accpapi.wasteportal.example/api/";
    public String WEBSERVICE_URL_LIVE = "https://api.wasteportal.example/api/";
    /**
     * A full endpoint of the public Google Geocoding service, not a base URL. USE_PORTAL does not
     * switch it.
     */
    public String GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json";

    // Set which portal you want to connect to
    public WEBSERVICE_URL USE_PORTAL;

    // Token for the client
    public String REST_TOKEN_TEST;
    public String REST_TOKEN_ACCP;
    public String REST_TOKEN_LIVE;
    /**
     * getWebServiceToken never returns this token: its switch covers only the TEST, ACCP and LIVE
     * tokens.
     */
    public String REST_TOKEN_XPA;

    /**
     * Maps USE_PORTAL to a URL field: TEST gives WEBSERVICE_URL_TEST, ACCP gives
     * WEBSERVICE_URL_ACCP and PROD gives WEBSERVICE_URL_LIVE. USE_PORTAL has no initializer, and a
     * Java switch on a null enum throws NullPointerException, so a subclass must set it before
     * this is called. The trailing return null is reached only by an enum constant that has no
     * case here.
     */
    public String getWebServiceBaseURL() {
        switch (USE_PORTAL) {
            case TEST: return WEBSERVICE_URL_TEST;
            case ACCP: return WEBSERVICE_URL_ACCP;
            case PROD: return WEBSERVICE_URL_LIVE;
        }
        return null;
    }

    /**
     * Gives the numeric source id of the active portal: TEST 1, ACCP 5, PROD 6, otherwise 0. The
     * enum ordinals are 0, 1 and 2, so these numbers cannot be derived from ordinal() and must
     * stay in this table.
     */
    public int getSource(){
        switch (USE_PORTAL) {
            case TEST: return 1;
            case ACCP: return 5;
            case PROD: return 6;
        }
        return 0;
    }

    /**
     * Same selection as getWebServiceBaseURL but for the token fields. Those fields have no
     * initializer, so a portal whose token a subclass never set yields null even when USE_PORTAL
     * is valid.
     */
    public String getWebServiceToken() {
        switch (USE_PORTAL) {
            case TEST: return REST_TOKEN_TEST;
            case ACCP: return REST_TOKEN_ACCP;
            case PROD: return REST_TOKEN_LIVE;
        }
        return null;
    }

    /**************************************
     * GOOGLE COMMUNICATION SETTINGS
     **************************************/

    public String GCM_KEY_TEST;
    /**
     * Unlike the REST tokens, no method in this class chooses among the three GCM keys by
     * USE_PORTAL.
     */
    public String GCM_KEY_ACCP;
    public String GCM_KEY_PROD;


    public String PRIVACY_POLICY_LINK = "https://wasteportal.example/privacy";
    public String COMMON_INFO_LINK;
    public String COMMON_PRIVACY_LINK;


    /**************************************
     * DATABASE SETTINGS
     **************************************/

    public String DATABASE_NAME = "TwenteMilieu.db";

    // This should be changed when changing the database.
    public int DATABASE_VERSION_NUMBER = 3;

    /**************************************
     * DEFAULT LOCATION SETTINGS
     **************************************/

    public String REPORT_MAIN_COMMUNITY_ID;

    // For the default location, fill in 1000000 times the latitude / longitude.
    public int DEFAULT_LAT_1E6;
    /**
     * Both coordinates are ints in millionths of a degree. For example, a latitude of 52.2215
     * degrees is stored as 52221500, and dividing by 1e6 gives degrees back. The int range of
     * about ±2147 degrees easily covers ±180.
     */
    public int DEFAULT_LONG_1E6;


    public boolean SHOW_HOME_ADDRESS_ON_MAP = false;

    /**************************************
     * MANUAL LOCATION SELECTION SETTING - DEFAULT false
     **************************************/

    public boolean ALLOW_MANUAL_LOCATION;


    /**
     * Abstract resource getters such as this one and getAppBackgroundResource leave each concrete
     * configurator to supply its own drawables.
     */
    public abstract int getSplashBackgroundResource();


    public abstract int getAppBackgroundResource();


    public boolean ENABLE_NAVIGATE_TO_CONTAINERS = false;


    /**************************************
     * STARTERPAGE & NAVIGATIONDRAWERPAGES SETTINGS
     **************************************/
    // Tag string res of the fragment that loads first on a phone / tablet.
    public int phoneStarterPageTag = R.string.tag_container_calendar;
    /**
     * Holds a string resource id of the same kind as Page.tagRes, so pages.byStringRes can find
     * the start page. The tablet default, R.string.tag_home, is homePage's tag; the phone default
     * is calendarPage's.
     */
    public int tabletStarterPageTag = R.string.tag_home;

    public boolean showColoredTopBar = false;
    public boolean showColoredBottomBar = false;

    /**
     * The embedded \n splits the footer into two lines of text.
     */
    public String navigationDrawerFooterText = "Deze app is ontwikkeld en geproduceerd door Voorbeeld Apps BV.\nAlle rechten voorbehouden.";

    /**
     * Configurable boolean variables to provide a faster way to enable/disable features.
     */
    public boolean SETTINGS_IS_PHONE_ACTIVE = true;
    /**
     * Both defaults are the String "TRUE", not booleans, so whatever reads them compares or parses
     * text.
     */
    public String DEFAULT_CASE_OF_TOGGLE_BUTTON_OF_MESSAGE = "TRUE";
    public String DEFAULT_CASE_OF_TOGGLE_BUTTON_OF_NOTIFICATION = "TRUE";
    public String PUSH_MESSAGE_HEADER = "Bericht van Afvalservice";

    public boolean USE_PUBLIC_SPACE_REPORTS = false;

    public boolean USE_SEASONAL_BACKGROUND = false;
    public boolean USE_SEASONAL_BACKGROUND_IN_CALENDAR = false;
    /**
     * Two separate abstract getters with near-identical names. A subclass must implement both,
     * even if both return the same id.
     */
    public abstract int getCalHeaderBackgroundResource();
    public abstract int getCalenderHeaderBackgroundResource();



    public boolean USE_MARKETING_MESSAGE = false;
    public boolean USE_PROCESS_BUTTON_IN_SPLASH_SCREEN = false;

    /**
     * Put on this boolean true if you want to use a call button in the Forgotten Container screen.
     */
    public boolean USE_CALL_BUTTON_IN_FORGOTTEN_CONTAINER = true;


    /**
     * Use New Bag Order Dialog on Bag ordering.
     */
    public boolean USE_NEW_BAG_ORDER = false;

    public boolean USE_NAME_IN_PSR = false;

    public boolean USE_NAME_IN_MELDING= false;

    public boolean USE_HORIZONTAL_LAYOUT_IN_MELDING = true;


    /**
     * put on this boolean true if you want to hide container icon in calendar cells
     */

    public boolean HIDE_CONTAINER_ICON_IN_CALENDAR_CELLS = false;



    public boolean SUPPORT_THREEE_CONTAINER_IN_ONE_DAY = false;

    /**
     * put on this boolean true if you want to see a search icon and selection fractions method in New Container Information
     */
    public boolean USE_SEARCH_AND_SELECTION_FRACTIONS_IN_NEW_CONTAINER_INFORMATION_SCREEN= false;

    public boolean ENABLE_NAVIGATION_TO_NEAREST_CONTAINERS_IN_WASTEABC = false;

    /**
     * put on this boolean true if you want to use new logic for getting category id
     */

    public boolean USE_NEW_LOGIC_FOR_GETTING_CATEGORY_ID = false;


    public boolean ALWAYS_SHOW_PERSONAL_INFO_LAYOUT_ON_LITTER_REPORT = false;


    /**
     * put on this boolean true if you dont ask for accept terms dialog for bulklittter request
     */
    public boolean DONT_ASK_FOR_ACCEPT_BULKLITTER_TERMS = false;

    /**
     * default is true
     */

    public boolean REDIRECT_TO_STATIC_INFORMATION_PAGE_IF_DYNAMIC_CONTENT_EMPTY = true;


    public boolean ENABLE_MAP_ON_CALENDAR_PAGE= false;

    public boolean APPLY_ADDRESS_FIX_ON_START = false;

    /**
     * Static and not final, so one assignment changes the value for every configurator in the
     * process. The send-bag constant holds the text "SENTBAG".
     */
    public static String TEXTILE_PICKUPBAG ="PICKUPBAG";
    public static String TEXTILE_SENDBAG ="SENTBAG";

    public boolean CHECK_PRICE_IN_BULKLITTER_REPORT = false;
    /**
     * Static doubles shared by all instances. 22 and 6.25 (25/4) are exact in binary floating
     * point; many other cent amounts, such as 0.10, are not.
     */
    public static double PRICE_FIRST_AMOUNT = 22;
    public static double PRICE_NEXT_AMOUNT = 6.25;
    /**
     * put on this boolean true if you want to see time in bulklitter page
     */
    public boolean SHOW_TIMES_IN_BULKLITTER_PAGE = false;

    public boolean USE_FIRST_AND_SECOND_LINKS_IN_INFO_SCREEN = false;



    /**
     * these are mandatory rules for full report page.
     */

    public boolean ADD_PICTURE_IS_MANDATORY = true;
    public boolean PERSONALINFO_IS_MANDATORY = true;
    public boolean LOCATION_IS_MANDATORY = true;

    public boolean HOW_AND_WHERE_IS_MANDATORY = true;
    public boolean ACTIVATE_ALL_ICONS_IN_CONTAINER_LOCATION_AT_FIRST_LAUNCH = false;


    public boolean USE_FIREBASE_ANALYTICS_IN_ALL_APP = false;
    public boolean SEND_DEBUG_LOGS_AS_EVENTS = false;
    public boolean SEND_EVENTS = false;

    public boolean DISPLAY_HOUSENUMBER_IN_MARKER_CONTAINERLOCATION = true;

    public boolean ACTIVATE_SERVER_NOTIFICATION_WITH_REMINDER = false;

    public int ID_OF_THE_DEFAULT_SELECTED_CONTAINER_IN_CONTAINER_LOCATION = 0;

    /**
     * A privacy policy check box will be used in controleeradres screen
     */
    public boolean VIEW_PRIVCY_POLICY_CHECK_BOX_IN_CONTROL_ADDRESS_SCREEN = false;

    public boolean ADD_CIRCLE_AROUND_TODAY_IN_CALENDAR = true;

    /**
     * DEFAULT value is null
     */

    public String POPUP_MESSAGE_OF_LITTER_REPORT= null;

    /**
     * Both operands are float literals, so the product is a float constant equal to 1.0E-5.
     */
    public float DISPLACEMENT_VALUE = 1.0f * 1E-5f;

    public boolean ALWAYS_USE_FIRST_LOGIC_ON_FULL_REPORT_OVER_MAP = false;

    public boolean APPLY_FIX_TO_INSTALLED_DEVICES_FOR_CHANGING_SN_CONFIG_OFF_TO_ON = false ;
    /**
     * No GarbageDefinition in garbages has the code "#DUMMY", so garbages.byCode on this default
     * returns null.
     */
    public String CODE_CALENDAR_CHANGE_COLOR_CONTAINER = "#DUMMY";
    public int CODE_CALENDAR_CHANGE_COLOR = -1;


    /**
     * Shared through a static field. No code in this class assigns it, so getInstance returns null
     * until a subclass stores an object here.
     */
    protected static AbstractConfigurator instance;
    /**
     * Returns nothing, so any setup of the static instance must happen inside the subclass's
     * implementation.
     */
    public abstract void createInstance();
    /**
     * A plain read of the static field, with no lazy creation and no synchronization.
     */
    public static AbstractConfigurator getInstance () {
        return instance;
    }

    /**
     * A new controller is built for each configurator during field initialization.
     */
    public ApplicationController CUSTOM_CONTROLLER= new ApplicationController();

    /*
    * Analytics Tags
    * */
    public String controleer_button_action = "SplashControleer";
    /**
     * Plain analytics event names. Each is public and non-final, so a subclass can rename any
     * single event without touching the others.
     */
    public String verder_button_action = "SplashVerder";
    public String push_message_switch_case = "InstellingenPushBerichten";
    public String reminder_switch_case = "InstellingenHerinneringen";
    public String time_dropdown = "InstellingenTijdstip";
    public String next_arrow_calendar = "AfvalkalenderNextMonth";
    public String prev_arrow_calendar = "AfvalkalenderPreviousMonth";
    public String first_verder_bulklitter = "GrofvuilmeldingVerder";
    public String date_dropdown_bulklitter = "GrofvuilmeldingOphaaldatum";
    public String process_to_pay_bulklitter = "GrofvuilmeldingBetalingOpnieuw";
    public String dont_process_to_pay_bulklitter = "GrofvuilmeldingAnnuleren";
    public String sent_bulklitter_successfully = "GrofvuilmeldingBetalingGeluktVerder";
    public String date_dropdown_textile = "TextielmeldingOphaaldatum";
    public String send_button_textile = "TextielmeldingAfronden";
    public String start_searching_wasteabc = "ZoekInScheidingswijzer";
    public String click_on_msg_message  = "BerichtenBericht";
    public String click_on_news_item = "NieuwsNieuws";
    public String splash_screen = "Splash";
    public String control_address_screen ="Login";
    public String side_menu = "Menu";
    public String setting_screen = "Instellingen";
    public String calendar_screen = "Afvalkalender";
    public String container_location_screen = "Containerlocaties";
    public String bulklitter_screen = "Grofvuilmelding";
    public String textile_screen = "Textielmelding";
    public String wasteABC_screen = "Scheidingswijzer";
    public String message_screen = "Berichten";
    public String news_screen = "Nieuws";
    public String information_screen = "Informatie";
    public String card_request_screen = "Pasaanvrag";
    public String container_change_screen = "Containeraanvrag";

    //Define type of waste here

    public class GarbageDefinition {
        /**
         * infoOrder and locationsOrder are the sort keys read by Garbages.sortForInfo and
         * sortForLocations. The definitions below give both the same number.
         */
        public int infoOrder;
        public int locationsOrder;
        public String code;
        public String title;
        public String titleShort;
        public String containerDescription;
        public String shortDescription;
        public String longDescription;
        public String locationDescription;
        public String explanation;
        public String notificationEvening;
        public String notificationMorning;
        /**
         * Resource-id fields a definition leaves unset stay 0, the value Android reserves for no
         * resource. Several entries below have no markerDrawableRes or colorRes.
         */
        public int drawableRes;
        public int calendarDrawableRes;
        public int colorRes;
        public int markerDrawableRes;
        public int locationsDrawableRes;
        /**
         * None of the definitions in this class sets showOnMap or showInfo, so both are false for
         * every entry until a subclass changes them.
         */
        public boolean showOnMap;
        public boolean showInfo;
        /**
         * Filled only by loadTextFromAssets; stays null until that has run once.
         */
        public String text;

        /**
         * Reads the named asset as UTF-8 and joins its lines into text. readLine drops line
         * terminators and none are added back, so lines run together. Because String += copies the
         * whole text on each line, time grows with the square of the line count. Any IOException,
         * including a missing asset, is rethrown as an unchecked RuntimeException with a fixed
         * message. In that case text keeps whatever lines were read before the failure.
         */
        public void loadTextFromAssets(Context context, String assetsFileName) {
            // Cleared first, so a repeat call replaces the earlier text instead of appending to
            // it.
            text = "";
            // Declared outside the try so finally can close it. It stays null if opening the asset
            // throws, which the null check in finally covers.
            BufferedReader reader = null;
            try {
                // open() throws IOException when the asset does not exist. That lands in the catch
                // below while text is still empty.
                reader = new BufferedReader(
                        new InputStreamReader(context.getAssets().open(assetsFileName), "UTF-8"));
                String line;
                // readLine returns null at end of stream and strips \n, \r or \r\n. A file holding
                // "Hi\nthere" therefore produces "Hithere".
                while ((line = reader.readLine()) != null) {
                    text += line;
                }
            } catch (IOException e) {
                throw new RuntimeException("An error occurred when asset file loading");
            } finally {
                // A failure while closing is only printed. It never replaces the RuntimeException
                // from the catch, and never turns a successful read into an error.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * A list of waste definitions whose code values must be unique. Only add(E) is overridden, so
     * the rule holds only for entries added that way; addAll, add(int, E) and set are ArrayList's
     * unchecked versions.
     */
    public class Garbages extends ArrayList<GarbageDefinition>
    {
        @Override
        public boolean add(GarbageDefinition garbageDefinition) {
            // byCode scans the whole list, so each add is linear and filling n entries costs about
            // n*n/2 comparisons. Every stored code must be non-null, since byCode calls equals on
            // each stored code. A null argument throws NullPointerException here.
            if (byCode(garbageDefinition.code) == null) {
                return super.add(garbageDefinition);
            }
            // Thrown from the garbages initializer, a duplicate code aborts construction of the
            // whole configurator.
            throw new RuntimeException("Garbage with same code already added!");
        }

        /**
         * Sorts in place and returns this same list. sortForLocations and sortForInfo therefore
         * reorder the one shared garbages list, and whichever ran last sets the order every reader
         * sees. Collections.sort is stable, so equal keys keep their insertion order.
         */
        public Garbages sortForLocations() {
            Collections.sort(this, new SortForLocationsComparator());
            return this;
        }

        public Garbages sortForInfo() {
            Collections.sort(this, new SortForInfoComparator());
            return this;
        }

        /**
         * Linear, case-sensitive exact match that returns the first hit or null. A null argument
         * yields null, because equals(null) is false, provided every stored code is non-null.
         */
        public GarbageDefinition byCode(String code) {
            for (GarbageDefinition item : this) {
                if (item.code.equals(code)) {
                    return item;
                }
            }
            return null;
        }

        class SortForLocationsComparator implements Comparator<GarbageDefinition> {
            @Override
            public int compare(GarbageDefinition item1, GarbageDefinition item2) {
                // Returns the difference of the two orders: negative when item1 sorts first. For
                // example, 3 and 7 give -4, so greenGreyWaste (3) comes before plasticWaste (7).
                // Overflow needs orders more than about 2^31 apart; the keys here are 1 to 46.
                return item1.locationsOrder - item2.locationsOrder;
            }
        }

        class SortForInfoComparator implements Comparator<GarbageDefinition> {
            @Override
            public int compare(GarbageDefinition item1, GarbageDefinition item2) {
                // Same subtraction as the locations comparator, on infoOrder. With the defaults
                // below, both sorts produce the same order.
                return item1.infoOrder - item2.infoOrder;
            }
        }

    }

    /**
     * Each definition is an anonymous subclass with an instance initializer (double braces) that
     * runs after GarbageDefinition's implicit constructor. Being inner, it keeps a reference to
     * this configurator. Fields it does not set stay null or 0.
     */
    public GarbageDefinition greyWaste = new GarbageDefinition() {{
        infoOrder = 1;
        locationsOrder = 1;
        code = "GREY";
        title = "REST";
        titleShort = "REST";
        containerDescription = "Grijze container";
        locationDescription = "Grijs";
        shortDescription = "de grijze container";
        longDescription = "de grijze container";
        explanation = "Restafval gooit u in de grijze container";
        notificationEvening = "Morgenochtend de grijze container aan de weg plaatsen.";
        notificationMorning = "Vanochtend de grijze container aan de weg plaatsen.";
        drawableRes = R.drawable.icon_waste_grey;
        calendarDrawableRes = R.drawable.icon_waste_grey;
        markerDrawableRes = R.drawable.icon_marker_waste_grey;
        locationsDrawableRes = R.drawable.icon_waste_grey;
        colorRes = R.color.waste_color_grey;
    }};

    public GarbageDefinition greenWaste = new GarbageDefinition() {{
        infoOrder = 2;
        locationsOrder = 2;
        code = "GREEN";
        title = "GFT";
        titleShort = "GFT";
        containerDescription = "Groene container";
        locationDescription = "Groen";
        shortDescription = "de groene container";
        longDescription = "de groene container";
        explanation = "GFT-afval gooit u in de GFT-bak of breng het naar de milieustraat";
        notificationEvening = "Morgenochtend de groene container aan de weg plaatsen.";
        notificationMorning = "Vanochtend de groene container aan de weg plaatsen.";
        drawableRes = R.drawable.icon_waste_green;
        calendarDrawableRes = R.drawable.icon_waste_green;
        markerDrawableRes = R.drawable.icon_marker_waste_green;
        locationsDrawableRes = R.drawable.icon_waste_green;
        colorRes = R.color.waste_color_green;
    }};

    /**
     * Uses greenWaste's colour and title but sets no notification texts or short and long
     * descriptions, so those stay null.
     */
    public GarbageDefinition greenGreyWaste = new GarbageDefinition() {{
        infoOrder = 3;
        locationsOrder = 3;
        code = "GREENGREY";
        title = "GFT";
        titleShort = "GFT";
        containerDescription = "Groene/Grijze container";
        locationDescription = "Groen/Grijs";
        explanation = "GFT-afval gooit u in de GFT-bak of breng het naar de milieustraat";
        drawableRes = R.drawable.icon_waste_greengrey;
        calendarDrawableRes = R.drawable.icon_waste_greengrey;
        markerDrawableRes = R.drawable.icon_marker_waste_greengrey;
        locationsDrawableRes = R.drawable.icon_waste_greengrey;
        colorRes = R.color.waste_color_green;
    }};

    public GarbageDefinition cleanGreenWaste = new GarbageDefinition() {{
        infoOrder = 4;
        locationsOrder = 4;
        code = "CLEANGREEN";
        title = "GFT wassen";
        titleShort = "GFT wassen";
        containerDescription = "Gft wassen";
        locationDescription = "Gft wassen";
        notificationEvening = "Morgen wordt de groene container gereinigd.";
        notificationMorning = "Vandaag wordt de groene container gereinigd.";
        drawableRes = R.drawable.icon_waste_cleangreen;
        calendarDrawableRes = R.drawable.icon_waste_cleangreen;
        markerDrawableRes = R.drawable.icon_marker_waste_cleangreen;
        locationsDrawableRes = R.drawable.icon_waste_cleangreen;
        colorRes = R.color.waste_color_cleangreen;
    }};

    /**
     * Sets only the orders, the code and three drawables. Title, all texts, markerDrawableRes and
     * colorRes stay null or 0.
     */
    public GarbageDefinition greyPackagesWaste = new GarbageDefinition() {{
        infoOrder = 5;
        locationsOrder = 5;
        code = "GREYPACKAGES";
        drawableRes = R.drawable.icon_waste_greypackages;
        calendarDrawableRes = R.drawable.icon_waste_greypackages;
        locationsDrawableRes = R.drawable.icon_waste_greypackages;
    }};

    public GarbageDefinition paperWaste = new GarbageDefinition() {{
        infoOrder = 6;
        locationsOrder = 6;
        code = "PAPER";
        title = "OPK";
        titleShort = "OPK";
        containerDescription = "Papiercontainer";
        locationDescription = "Papier";
        shortDescription = "de papiercontainer";
        longDescription = "de papiercontainer";
        explanation = "Papier doet u in de papiercontainer";
        notificationEvening = "Morgenochtend papier en karton aan de weg plaatsen.";
        notificationMorning = "Vanochtend papier en karton aan de weg plaatsen.";
        drawableRes = R.drawable.icon_waste_paper;
        calendarDrawableRes = R.drawable.icon_waste_paper;
        markerDrawableRes = R.drawable.icon_marker_waste_paper;
        locationsDrawableRes = R.drawable.icon_waste_paper;
        colorRes = R.color.waste_color_paper;
    }};

    /**
     * explanation is a single space, not empty or null, so an isEmpty() check treats it as
     * present.
     */
    public GarbageDefinition plasticWaste = new GarbageDefinition() {{
        infoOrder = 7;
        locationsOrder = 7;
        code = "PLASTIC";
        title = "Plastic";
        titleShort = "Plastic";
        containerDescription = "Plastic";
        locationDescription = "Plastic";
        shortDescription = "PMD";
        longDescription = "PMD";
        explanation = " ";
        notificationEvening = "Morgenochtend het plastic aan de weg plaatsen.";
        notificationMorning = "Vanochtend het plastic aan de weg plaatsen.";
        drawableRes = R.drawable.icon_waste_plastic;
        calendarDrawableRes = R.drawable.icon_waste_plastic;
        markerDrawableRes = R.drawable.icon_marker_waste_plastic;
        locationsDrawableRes = R.drawable.icon_waste_plastic;
        colorRes = R.color.waste_color_plastic;
    }};

    public GarbageDefinition textileWaste = new GarbageDefinition() {{
        infoOrder = 8;
        locationsOrder = 8;
        code = "TEXTILE";
        title = "Textiel";
        titleShort = "Textiel";
        containerDescription = "Textiel";
        locationDescription = "Textiel";
        shortDescription = "het textiel";
        longDescription = "het textiel";
        explanation = "Textiel kunt u door ons laten ophalen";
        notificationEvening = "Morgenochtend het textiel aan de weg plaatsen.";
        notificationMorning = "Vanochtend het textiel aan de weg plaatsen.";
        drawableRes = R.drawable.icon_waste_textile;
        calendarDrawableRes = R.drawable.icon_waste_textile;
        markerDrawableRes = R.drawable.icon_marker_waste_textile;
        locationsDrawableRes = R.drawable.icon_waste_textile;
        colorRes = R.color.waste_color_textile;
    }};

    public GarbageDefinition treeWaste = new GarbageDefinition() {{
        infoOrder = 9;
        locationsOrder = 9;
        code = "TREE";
        title = "Kerstbomen";
        titleShort = "Kerstbomen";
        containerDescription = "Kerstbomen";
        locationDescription = "Kerstbomen";
        explanation = "Eens per jaar komen wij de kerstbomen ophalen";
        notificationEvening = "Morgenochtend de kerstbomen aan de weg plaatsen.";
        notificationMorning = "Vanochtend de kerstbomen aan de weg plaatsen.";
        drawableRes = R.drawable.icon_waste_tree;
        calendarDrawableRes = R.drawable.icon_waste_tree;
        locationsDrawableRes = R.drawable.icon_waste_tree;
        colorRes = R.color.waste_color_tree;
    }};

    public GarbageDefinition packagesWaste = new GarbageDefinition() {{
        infoOrder = 10;
        locationsOrder = 10;
        code = "PACKAGES";
        title = "PMD";
        titleShort = "PMD";
        containerDescription = "PMD";
        locationDescription = "PMD";
        shortDescription = "PMD";
        longDescription = "PMD";
        explanation = "Verpakkingen doet u in de PMD-container";
        notificationEvening = "Morgenochtend PMD aan de weg plaatsen.";
        notificationMorning = "Vanochtend PMD aan de weg plaatsen.";
        drawableRes = R.drawable.icon_waste_packages;
        calendarDrawableRes = R.drawable.icon_waste_packages;
        markerDrawableRes = R.drawable.icon_marker_waste_packages;
        locationsDrawableRes = R.drawable.icon_waste_packages;
        colorRes = R.color.waste_color_packages;
    }};

    public GarbageDefinition remainderWaste = new GarbageDefinition() {{
        infoOrder = 11;
        locationsOrder = 11;
        code = "REMAINDER";
        title = "Remainder";
        titleShort = "Remainder";
        containerDescription = "Restgoed";
        locationDescription = "Restgoed";
        explanation = " ";
        notificationEvening = "Morgenochtend het restgoed aan de weg plaatsen.";
        notificationMorning = "Vanochtend het restgoed aan de weg plaatsen.";
        drawableRes = R.drawable.icon_waste_remainder;
        calendarDrawableRes = R.drawable.icon_waste_remainder;
        locationsDrawableRes = R.drawable.icon_waste_remainder;
        colorRes = R.color.waste_color_remainder;
    }};

    public GarbageDefinition vetWaste = new GarbageDefinition() {{
        infoOrder = 12;
        locationsOrder = 12;
        code = "VET";
        title = "VET-goed";
        titleShort = "VET-goed";
        containerDescription = "VET-goed";
        locationDescription = "VET-goed";
        explanation = " ";
        notificationEvening = "Morgenochtend het VET-goed aan de weg plaatsen.";
        notificationMorning = "Vanochtend het VET-goed aan de weg plaatsen.";
        drawableRes = R.drawable.icon_waste_vet;
        calendarDrawableRes = R.drawable.icon_waste_vet;
        locationsDrawableRes = R.drawable.icon_waste_vet;
        colorRes = R.color.waste_color_vet;
    }};

    public GarbageDefinition glassWaste = new GarbageDefinition() {{
        infoOrder = 13;
        locationsOrder = 13;
        code = "GLASS";
        title = "GLAS";
        titleShort = "GLAS";
        containerDescription = "Glas";
        locationDescription = "Glas";
        explanation = "Glas gooit u in de glasbak bij u in de buurt";
        drawableRes = R.drawable.icon_waste_glass;
        calendarDrawableRes = R.drawable.icon_waste_glass;
        markerDrawableRes = R.drawable.icon_marker_waste_glass;
        locationsDrawableRes = R.drawable.icon_waste_glass;
        colorRes = R.color.waste_color_glass;
    }};

    public GarbageDefinition kcaWaste = new GarbageDefinition() {{
        infoOrder = 14;
        locationsOrder = 14;
        code = "KCA";
        title = "KCA";
        titleShort = "KCA";
        explanation = " ";
        drawableRes = R.drawable.icon_waste_kca;
        calendarDrawableRes = R.drawable.icon_waste_kca;
        markerDrawableRes = R.drawable.icon_marker_waste_kca;
        locationsDrawableRes = R.drawable.icon_waste_kca;
        colorRes = R.color.waste_color_kca;
    }};

    public GarbageDefinition transferPointWaste = new GarbageDefinition() {{
        infoOrder = 15;
        locationsOrder = 15;
        code = "TRANSFERPOINT";
        title = "Afvalbrengpunt";
        titleShort = "Afvalbrengpunt";
        explanation = "Dit brengt u naar de milieustraat";
        drawableRes = R.drawable.icon_waste_transferpoint;
        calendarDrawableRes = R.drawable.icon_waste_transferpoint;
        markerDrawableRes = R.drawable.icon_marker_waste_transferpoint;
        locationsDrawableRes = R.drawable.icon_waste_transferpoint;
        colorRes = R.color.waste_color_bringpoint;
    }};

    public GarbageDefinition diapersWaste = new GarbageDefinition() {{
        infoOrder = 16;
        locationsOrder = 16;
        code = "DIAPERS";
        title = "Luiers";
        titleShort = "Luiers";
        containerDescription = "Luiers";
        locationDescription = "Luiers";
        explanation = " ";
        // Uses the plain icon as its marker, not a marker-specific drawable as most other entries
        // do.
        drawableRes = R.drawable.icon_waste_diapers;
        calendarDrawableRes = R.drawable.icon_waste_diapers;
        markerDrawableRes = R.drawable.icon_waste_diapers;
        locationsDrawableRes = R.drawable.icon_waste_diapers;
        colorRes = R.color.waste_color_diapers;
    }};

    public GarbageDefinition asbestosWaste = new GarbageDefinition() {{
        infoOrder = 17;
        locationsOrder = 17;
        code = "ASBESTOS";
        title = "Asbest";
        titleShort = "Asbest";
        drawableRes = R.drawable.icon_waste_asbestos;
        calendarDrawableRes = R.drawable.icon_waste_asbestos;
        locationsDrawableRes = R.drawable.icon_waste_asbestos;
    }};

    public GarbageDefinition tiresWaste = new GarbageDefinition() {{
        infoOrder = 18;
        locationsOrder = 18;
        code = "TIRES";
        title = "Autobanden";
        titleShort = "Autobanden";
        drawableRes = R.drawable.icon_waste_tires;
        calendarDrawableRes = R.drawable.icon_waste_tires;
        locationsDrawableRes = R.drawable.icon_waste_tires;
    }};

    public GarbageDefinition constructionWaste = new GarbageDefinition() {{
        infoOrder = 19;
        locationsOrder = 19;
        code = "CONSTRUCTION";
        drawableRes = R.drawable.icon_waste_construction;
        calendarDrawableRes = R.drawable.icon_waste_construction;
        locationsDrawableRes = R.drawable.icon_waste_construction;
    }};

    public GarbageDefinition electricalWaste = new GarbageDefinition() {{
        infoOrder = 20;
        locationsOrder = 20;
        code = "ELECTRICAL";
        title = "Elektrische apparaten";
        titleShort = "Elektrische apparaten";
        drawableRes = R.drawable.icon_waste_electrical;
        calendarDrawableRes = R.drawable.icon_waste_electrical;
        locationsDrawableRes = R.drawable.icon_waste_electrical;
    }};

    public GarbageDefinition  bulkLitterWaste= new GarbageDefinition() {{
        infoOrder=21;
        locationsOrder=21;
        code="BULKLITTER";
        title="Bulklitter";
        titleShort= "Bulklitter";
        drawableRes=R.drawable.icon_waste_bulklitter;
        calendarDrawableRes=R.drawable.icon_waste_bulklitter;
        locationsDrawableRes=R.drawable.icon_waste_bulklitter;
    }};

    public GarbageDefinition  reusableWaste= new GarbageDefinition() {{
        infoOrder=22;
        locationsOrder=22;
        code="REUSABLE";
        title="Reusable";
        titleShort= "Reusable";
        drawableRes=R.drawable.icon_waste_reusable;
        calendarDrawableRes=R.drawable.icon_waste_reusable;
        locationsDrawableRes=R.drawable.icon_waste_reusable;
    }};

    public GarbageDefinition recycleWaste = new GarbageDefinition() {{
        infoOrder = 23;
        locationsOrder = 23;
        code = "RECYCLE";
        drawableRes = R.drawable.icon_waste_recycle;
        calendarDrawableRes = R.drawable.icon_waste_recycle;
        locationsDrawableRes = R.drawable.icon_waste_recycle;
    }};

    public GarbageDefinition styrofoamWaste = new GarbageDefinition() {{
        infoOrder = 24;
        locationsOrder = 24;
        code = "STYROFOAM";
        title = "Piepschuim";
        titleShort = "Piepschuim";
        drawableRes = R.drawable.icon_waste_styrofoam;
        calendarDrawableRes = R.drawable.icon_waste_styrofoam;
        locationsDrawableRes = R.drawable.icon_waste_styrofoam;
    }};

    public GarbageDefinition branchesWaste = new GarbageDefinition() {{
        infoOrder = 25;
        locationsOrder = 25;
        code = "BRANCHES";
        title = "Takken";
        titleShort = "Takken";
        drawableRes = R.drawable.icon_waste_branches;
        calendarDrawableRes = R.drawable.icon_waste_branches;
        colorRes = R.color.waste_color_branches;
        locationsDrawableRes = R.drawable.icon_waste_branches;
    }};

    public GarbageDefinition metalWaste = new GarbageDefinition() {{
        infoOrder = 26;
        locationsOrder = 26;
        code = "METAL";
        title = "IJzer";
        titleShort = "IJzer";
        drawableRes = R.drawable.icon_waste_metal;
        calendarDrawableRes = R.drawable.icon_waste_metal;
        locationsDrawableRes = R.drawable.icon_waste_metal;
    }};

    public GarbageDefinition cleanDebrisWaste = new GarbageDefinition() {{
        infoOrder = 27;
        locationsOrder = 27;
        code = "CLEANDEBRIS";
        title = "Schoon puin";
        titleShort = "Schoon puin";
        drawableRes = R.drawable.icon_waste_cleandebris;
        calendarDrawableRes = R.drawable.icon_waste_cleandebris;
        locationsDrawableRes = R.drawable.icon_waste_cleandebris;
    }};

    public GarbageDefinition tinWaste = new GarbageDefinition() {{
        infoOrder = 28;
        locationsOrder = 28;
        code = "TIN";
        title = "Blik";
        titleShort = "Blik";
        drawableRes = R.drawable.icon_waste_tin;
        calendarDrawableRes = R.drawable.icon_waste_tin;
        locationsDrawableRes = R.drawable.icon_waste_tin;
    }};

    public GarbageDefinition plasterWaste = new GarbageDefinition() {{
        infoOrder = 29;
        locationsOrder = 29;
        code = "PLASTER";
        title = "Gips";
        titleShort = "Gips";
        drawableRes = R.drawable.icon_waste_plaster;
        calendarDrawableRes = R.drawable.icon_waste_plaster;
        locationsDrawableRes = R.drawable.icon_waste_plaster;
    }};

    public GarbageDefinition roofLeatherWaste = new GarbageDefinition() {{
        infoOrder = 30;
        locationsOrder = 30;
        code = "ROOFLEATHER";
        title = "Dakleer";
        titleShort = "Dakleer";
        drawableRes = R.drawable.icon_waste_roofleather;
        calendarDrawableRes = R.drawable.icon_waste_roofleather;
        locationsDrawableRes = R.drawable.icon_waste_roofleather;
    }};

    public GarbageDefinition beverageCartonsWaste = new GarbageDefinition() {{
        infoOrder = 31;
        locationsOrder = 31;
        code = "BEVERAGECARTONS";
        title = "Drankenkartons";
        titleShort = "Drankenkartons";
        drawableRes = R.drawable.icon_waste_beveragecartons;
        calendarDrawableRes = R.drawable.icon_waste_beveragecartons;
        locationsDrawableRes = R.drawable.icon_waste_beveragecartons;
    }};

    public GarbageDefinition bulkyRestWaste = new GarbageDefinition() {{
        infoOrder = 32;
        locationsOrder = 32;
        code = "BULKYRESTWASTE";
        title = "Grof restafval";
        titleShort = "Grof restafval";
        drawableRes = R.drawable.icon_waste_bulkyrestwaste;
        calendarDrawableRes = R.drawable.icon_waste_bulkyrestwaste;
        locationsDrawableRes = R.drawable.icon_waste_bulkyrestwaste;
    }};

    public GarbageDefinition bulkyGardenWaste = new GarbageDefinition() {{
        infoOrder = 33;
        locationsOrder = 33;
        code = "BULKYGARDENWASTE";
        title = "Grof tuinafval";
        titleShort = "Grof tuinafval";
        drawableRes = R.drawable.icon_waste_bulkygardenwaste;
        calendarDrawableRes = R.drawable.icon_waste_bulkygardenwaste;
        colorRes = R.color.waste_color_bulkygardenwaste;
        locationsDrawableRes = R.drawable.icon_waste_bulkygardenwaste;
    }};

    public GarbageDefinition soilSandWaste = new GarbageDefinition() {{
        infoOrder = 34;
        locationsOrder = 34;
        code = "SOILSAND";
        title = "Grond/zand";
        titleShort = "Grond/zand";
        drawableRes = R.drawable.icon_waste_soilsand;
        calendarDrawableRes = R.drawable.icon_waste_soilsand;
        locationsDrawableRes = R.drawable.icon_waste_soilsand;
    }};

    public GarbageDefinition woodWaste = new GarbageDefinition() {{
        infoOrder = 35;
        locationsOrder = 35;
        code = "WOOD";
        title = "Hout";
        titleShort = "Hout";
        drawableRes = R.drawable.icon_waste_wood;
        calendarDrawableRes = R.drawable.icon_waste_wood;
        locationsDrawableRes = R.drawable.icon_waste_wood;
    }};

    public GarbageDefinition mattressWaste = new GarbageDefinition() {{
        infoOrder = 36;
        locationsOrder = 36;
        code = "MATTRESS";
        title = "Matrassen";
        titleShort = "Matrassen";
        drawableRes = R.drawable.icon_waste_mattress;
        calendarDrawableRes = R.drawable.icon_waste_mattress;
        locationsDrawableRes = R.drawable.icon_waste_mattress;
    }};

    public GarbageDefinition carpetWaste = new GarbageDefinition() {{
        infoOrder = 37;
        locationsOrder = 37;
        code = "CARPET";
        title = "Tapijt";
        titleShort = "Tapijt";
        drawableRes = R.drawable.icon_waste_carpet;
        calendarDrawableRes = R.drawable.icon_waste_carpet;
        locationsDrawableRes = R.drawable.icon_waste_carpet;
    }};

    /**
     * Has order 39 while notAcceptedWaste has 38. After either sort, the order runs carpetWaste
     * (37), notAcceptedWaste (38), mobileTransferpointWaste (39), even though notAcceptedWaste is
     * added to the list last.
     */
    public GarbageDefinition mobileTransferpointWaste = new GarbageDefinition() {{
        infoOrder = 39;
        locationsOrder = 39;
        code = "MOBILETRANSFERPOINT";
        title = "Mobiel Milieustation";
        titleShort = "Mobiel Milieustation";
        drawableRes = R.drawable.icon_waste_mobile_transferpoint;
        calendarDrawableRes = R.drawable.icon_waste_mobile_transferpoint;
        markerDrawableRes = R.drawable.icon_marker_waste_mobile_transferpoint;
        locationsDrawableRes = R.drawable.icon_waste_mobile_transferpoint;
    }};

    public GarbageDefinition notAcceptedWaste = new GarbageDefinition() {{
        infoOrder = 38;
        locationsOrder = 38;
        // The only code with a space in it. byCode matches it only with that exact text.
        code = "NOT ACCEPTED";
        explanation = "Dit item kan niet ingeleverd worden.";
    }};

    public GarbageDefinition medicinesWaste = new GarbageDefinition() {{
        infoOrder = 40;
        locationsOrder = 40;
        code = "MEDICINES";
        title = "Medicines";
        titleShort = "Medicines";
        drawableRes = R.drawable.icon_waste_medicines;
        calendarDrawableRes = R.drawable.icon_waste_medicines;
        locationsDrawableRes = R.drawable.icon_waste_medicines;
    }};

    public GarbageDefinition windowsWaste = new GarbageDefinition() {{
        infoOrder = 41;
        locationsOrder = 41;
        code = "WINDOWS";
        title = "Windows";
        titleShort = "Windows";
        drawableRes = R.drawable.icon_waste_windows;
        calendarDrawableRes = R.drawable.icon_waste_windows;
        locationsDrawableRes = R.drawable.icon_waste_windows;
    }};

    public GarbageDefinition manureWaste = new GarbageDefinition() {{
        infoOrder = 42;
        locationsOrder = 42;
        code = "MANURE";
        title = "Manure";
        titleShort = "Manure";
        drawableRes = R.drawable.icon_waste_manure;
        calendarDrawableRes = R.drawable.icon_waste_manure;
        locationsDrawableRes = R.drawable.icon_waste_manure;
    }};

    public GarbageDefinition gravelWaste = new GarbageDefinition() {{
        infoOrder = 43;
        locationsOrder = 43;
        code = "GRAVEL";
        title = "Gravel";
        titleShort = "Gravel";
        drawableRes = R.drawable.icon_waste_gravel;
        calendarDrawableRes = R.drawable.icon_waste_gravel;
        locationsDrawableRes = R.drawable.icon_waste_gravel;
    }};

    public GarbageDefinition communityTransferpointWaste = new GarbageDefinition() {{
        infoOrder = 44;
        locationsOrder = 44;
        code = "COMMUNITYTRANSFERPOINT";
        title = "Gemeentewerf";
        titleShort = "Gemeentewerf";
        explanation = "Dit brengt u naar de milieustraat";
        markerDrawableRes = R.drawable.icon_marker_waste_community_transferpoint;
        drawableRes = R.drawable.icon_waste_community_transferpoint;
        calendarDrawableRes = R.drawable.icon_waste_community_transferpoint;
        locationsDrawableRes = R.drawable.icon_waste_community_transferpoint;
    }};

    public GarbageDefinition privateCollectorWaste = new GarbageDefinition() {{
        infoOrder = 45;
        locationsOrder = 45;
        code = "PRIVATECOLLECTOR";
        title = "Particuliere inzamelaar";
        titleShort = "Particuliere inzamelaar";
        explanation = "Dit brengt u naar de milieustraat";
        markerDrawableRes = R.drawable.icon_marker_waste_privatecollector;
        drawableRes = R.drawable.icon_waste_privatecollector;
        calendarDrawableRes = R.drawable.icon_waste_privatecollector;
        locationsDrawableRes = R.drawable.icon_waste_privatecollector;
    }};

    public GarbageDefinition cleanWaste = new GarbageDefinition() {{
        infoOrder = 46;
        locationsOrder = 46;
        code = "CLEAN";
        title = "Containerreiniging";
        titleShort = "Containerreiniging";
        explanation = "Containerreiniging";
        markerDrawableRes = R.drawable.icon_waste_clean;
        drawableRes = R.drawable.icon_waste_clean;
        calendarDrawableRes = R.drawable.icon_waste_clean;
        locationsDrawableRes = R.drawable.icon_waste_clean;
        colorRes = R.color.waste_color_clean;
    }};

    /**
     * Declared after every definition field, because field initializers run in textual order;
     * declared earlier, each add would receive null and fail at garbageDefinition.code. The list
     * holds the very objects in the fields. Changing greyWaste.title later also changes the list
     * entry, but assigning a new object to greyWaste does not.
     */
    public Garbages garbages = new Garbages() {{
        add(greyWaste);
        add(greenWaste);
        add(greenGreyWaste);
        add(cleanGreenWaste);
        add(greyPackagesWaste);
        add(paperWaste);
        add(plasticWaste);
        add(textileWaste);
        add(treeWaste);
        add(packagesWaste);
        add(remainderWaste);
        add(vetWaste);
        add(glassWaste);
        add(kcaWaste);
        add(transferPointWaste);
        add(diapersWaste);
        add(asbestosWaste);
        add(tiresWaste);
        add(constructionWaste);
        add(electricalWaste);
        add(bulkLitterWaste);
        add(reusableWaste);
        add(recycleWaste);
        add(styrofoamWaste);
        add(branchesWaste);
        add(metalWaste);
        // List order is insertion order until a sort runs. Here tinWaste (28) sits before
        // cleanDebrisWaste (27) until sortForInfo or sortForLocations swaps them.
        add(tinWaste);
        add(cleanDebrisWaste);
        add(plasterWaste);
        add(roofLeatherWaste);
        add(beverageCartonsWaste);
        add(bulkyRestWaste);
        add(bulkyGardenWaste);
        add(soilSandWaste);
        add(woodWaste);
        add(mattressWaste);
        add(carpetWaste);
        add(mobileTransferpointWaste);
        add(medicinesWaste);
        add(windowsWaste);
        add(manureWaste);
        add(gravelWaste);
        add(communityTransferpointWaste);
        add(privateCollectorWaste);
        add(cleanWaste);

        // Add last
        add(notAcceptedWaste);
    }};

    /**
     * Home (Overzicht / Menu)
     */
    public class HomePage extends Page {
        public String menuOverText;
        public boolean showTheLogoStandingUnderMenu;

        /**
         * Fixes the tag to R.string.tag_home and the fragment to HomeFragment. Each Page subclass
         * below follows the same pattern with its own tag and fragment.
         */
        public HomePage() {
            super(R.string.tag_home, HomeFragment.class);
        }
    }

    /**
     * The only page in this class that sets enabled = true. Every other page leaves it false, so
     * isVisibleInMenu returns false for them until a subclass enables them. menuItem.visible is
     * false here, so home itself stays out of the menu anyway.
     */
    public HomePage homePage = new HomePage() {{
        enabled = true;
        pageTitle = "HOME";
        menuOverText = "Maak een keuze uit onderstaand menu";
        showTheLogoStandingUnderMenu = false;
        menuItem.visible = false;
    }};

    /**
     * Afvalkalender
     */
    public class CalendarPage extends Page {
        public boolean showCalendarCoverImage;
        public boolean shrinkEnabled;

        public CalendarPage() {
            super(R.string.tag_container_calendar, ContainerCalendarFragment.class);
        }
    }

    /**
     * menuItem.order sets the position after pages.sort(). Its 10 puts it before every other page
     * here except homePage, which keeps the default 0.
     */
    public CalendarPage calendarPage = new CalendarPage() {{
        pageTitle = "AFVALKALENDER";
        analyticsEventTag = "AfvalkalenderMenu";
        showCalendarCoverImage = true;
        shrinkEnabled = true;
        menuItem.visible = true;
        menuItem.title = "Afvalkalender";
        menuItem.iconRes = R.drawable.sidebar_calendar;
        menuItem.order = 10;
    }};

    /**
     * Containerlocaties (map)
     */
    @Deprecated
    public Page containerLocationsPage = new Page(R.string.tag_container_locations, ContainerLocationsFragment.class) {{
        // Deprecated pages are still added to pages, so their tags still take part in the
        // duplicate check and they can be looked up by tag.
        pageTitle = "CONTAINERLOCATIES";
        analyticsEventTag = "ContainerlocatiesMenu";
        menuItem.visible = true;
        menuItem.title = "Containerlocaties";
        menuItem.iconRes = R.drawable.sidebar_locations;
        menuItem.order = 20;
    }};

    public class NewContainerLocationsPage extends Page {
        public boolean disableScroll;
        public boolean showContainerTitleOnBottom;
        public boolean showSwipeableButton;

        public NewContainerLocationsPage() {
            super(R.string.tag_new_container_locations, NewContainerLocationsFragment.class);
        }
    }

    public NewContainerLocationsPage newContainerLocationsPage = new NewContainerLocationsPage() {{
        pageTitle = "CONTAINERLOCATIES";
        analyticsEventTag = "ContainerlocatiesMenu";
        menuItem.visible = true;
        menuItem.title = "Containerlocaties";
        menuItem.iconRes = R.drawable.sidebar_locations;
        menuItem.order = 30;
        disableScroll = false;
        showContainerTitleOnBottom = false;
        showSwipeableButton = false;
    }};

    /**
     * A plain Page with an anonymous initializer instead of a named subclass. It shares its title
     * and analytics tag with the other two location pages and differs from them only by tag,
     * fragment and menu order.
     */
    public Page newContainerLocationsWithClusteringPage = new Page(
            R.string.tag_new_container_locations_with_clustering,
            NewContainerLocationsWithClusteringFragment.class)
    {{
        pageTitle = "CONTAINERLOCATIES";
        analyticsEventTag = "ContainerlocatiesMenu";
        menuItem.visible = true;
        menuItem.title = "Containerlocaties";
        menuItem.iconRes = R.drawable.sidebar_locations;
        menuItem.order = 40;
    }};

    /**
     * Melding maken
     */
    @Deprecated
    public Page reportPage = new Page(R.string.tag_report, ReportFragment2.class) {{
        // reportPage and report2Page both open ReportFragment2 under different tags, and Pages
        // accepts both. Uniqueness is checked on tagRes alone, never on the fragment class.
        pageTitle = "MELDING MAKEN";
        informationStringRes = R.string.melding_help;
        menuItem.visible = true;
        menuItem.title = "Melding Maken";
        menuItem.iconRes = R.drawable.sidebar_report;
        menuItem.order = 50;
    }};

    @Deprecated
    public Page report2Page = new Page(R.string.tag_report_2, ReportFragment2.class) {{
        pageTitle = "MELDING MAKEN";
        informationStringRes = R.string.melding_help;
        menuItem.visible = true;
        menuItem.title = "Melding Maken";
        menuItem.iconRes = R.drawable.sidebar_report;
        menuItem.order = 60;
    }};

    public class ReportPickerPage extends Page {
        public boolean litterReportEnabled;
        public boolean useNewFullReportPage;

        public ReportPickerPage() {
            super(R.string.tag_report_picker, ReportPickerFragment.class);
        }
    }

    public ReportPickerPage reportPickerPage = new ReportPickerPage() {{
        pageTitle = "MELDING MAKEN";
        informationStringRes = R.string.melding_help;
        menuItem.visible = true;
        menuItem.title = "Melding Maken";
        menuItem.iconRes = R.drawable.sidebar_report;
        menuItem.order = 70;
        litterReportEnabled = true;
    }};

    public class ReportCategorySelectionPage extends Page{
        /**
         * Starts false from its field initializer, which runs before the anonymous block in
         * reportCategorySelectionPage; that block then sets it again.
         */
        public boolean enableOptionalCitizenReports = false;
        public ReportCategorySelectionPage() {
            super(R.string.tag_report_category_selection, ReportCategorySelectionFragment.class);
        }
    }

    public ReportCategorySelectionPage reportCategorySelectionPage = new ReportCategorySelectionPage()
    {{
        pageTitle = "MELDING MAKEN";
        informationStringRes = R.string.melding_help;
        menuItem.visible = true;
        menuItem.title = "Melding Maken";
        menuItem.iconRes = R.drawable.sidebar_report;
        menuItem.order = 75;
        enableOptionalCitizenReports = false;
    }};

    /**
     * Melding buurtonderhoud
     */
    public Page publicReportPage = new Page(R.string.tag_public_report, PublicSpaceReportFragment.class) {{
        pageTitle = "MELDING BUURTONDERHOUD";
        informationStringRes = R.string.psr_help;
        menuItem.visible = true;
        menuItem.title = "Melding buurtonderhoud";
        menuItem.iconRes = R.drawable.sidebar_publicreport;
        menuItem.order = 80;
    }};

    /**
     * Aanvragen
     */
    public Page orderPage = new Page(R.string.tag_order, OrdersFragment.class) {{
        pageTitle = "AANVRAGEN";
        informationStringRes = R.string.melding_help;
        menuItem.visible = true;
        // Evaluated on every isVisibleInMenu call, but only after enabled and visible are both
        // true, so the model is not queried for a disabled page. isVisibleInMenu always passes
        // null as the Void input.
        menuItem.visibleFunc = new Function<Void, Boolean>() {
            @Override
            public Boolean apply(Void input) {
                return ApplicationModel.getInstance().doWeHaveOrderTypes();
            }
        };
        menuItem.title = "Aanvragen";
        menuItem.iconRes = R.drawable.sidebar_bagorder;
        menuItem.order = 90;
    }};

    /**
     * Scheidingswijzer
     */
    @Deprecated
    public Page containerInfoPage = new Page(R.string.tag_container_info, NewContainerInformationFragment.class) {{
        // Shares its fragment class and title with newContainerInfoPage; the two differ by tag and
        // menu order (100 and 110).
        pageTitle = "SCHEIDINGSWIJZER";
        analyticsEventTag = "ScheidingswijzerMenu";
        menuItem.visible = true;
        menuItem.title = "Scheidingswijzer";
        menuItem.iconRes = R.drawable.sidebar_wasteabc;
        menuItem.order = 100;
    }};

    public Page newContainerInfoPage = new Page(R.string.tag_new_container_info, NewContainerInformationFragment.class) {{
        pageTitle = "SCHEIDINGSWIJZER";
        analyticsEventTag = "ScheidingswijzerMenu";
        menuItem.visible = true;
        menuItem.title = "Scheidingswijzer";
        menuItem.iconRes = R.drawable.sidebar_wasteabc;
        menuItem.order = 110;
    }};

    public class NewContainerGridInfoPage extends Page {
        public int columnCount;
        public String headerText;
        public String secondHeaderText;
        public boolean showGarbageTexts;

        public NewContainerGridInfoPage() {
            super(R.string.tag_container_info_grid, ContainerInformationGridFragment.class);
        }
    }

    /**
     * headerText is left null here, while secondHeaderText gets a value. columnCount is set
     * explicitly to 2 because the int field would otherwise start at 0.
     */
    public NewContainerGridInfoPage containerInfoGridPage = new NewContainerGridInfoPage() {{
        pageTitle = "SCHEIDINGSWIJZER";
        analyticsEventTag = "ScheidingswijzerMenu";
        menuItem.visible = true;
        menuItem.title = "Scheidingswijzer";
        menuItem.iconRes = R.drawable.sidebar_wasteabc;
        menuItem.order = 115;
        columnCount = 2;
        showGarbageTexts = true;
        secondHeaderText = "Selecteer je afval voor meer informatie";
    }};

    /**
     * Berichten
     */
    public Page inboxPage = new Page(R.string.tag_inbox, MessagesFragment.class) {{
        pageTitle = "BERICHTEN";
        analyticsEventTag = "BerichtenMenu";
        menuItem.visible = true;
        menuItem.title = "Berichten";
        menuItem.iconRes = R.drawable.sidebar_message;
        menuItem.order = 120;
    }};

    /**
     * Nieuws
     */
    public Page newsPage = new Page(R.string.tag_news, NewsFragment.class) {{
        pageTitle = "NIEUWS";
        // Uses its own analytics tag, separate from the "BerichtenMenu" tag of inboxPage.
        analyticsEventTag = "NieuwsMenu";
        menuItem.visible = true;
        menuItem.title = "Nieuws";
        menuItem.iconRes = R.drawable.sidebar_news;
        menuItem.order = 130;
    }};

    /**
     * Grofvuilmelding
     */
    @Deprecated
    public Page bulkLitterPage = new Page(R.string.tag_bulklitter, NewBulkLitterFragment2.class) {{
        // Opens the same fragment class as newBulkLitter2Page under a different tag, so both can
        // sit in pages together.
        pageTitle = "GROFVUILMELDING";
        analyticsEventTag = "GrofvuilmeldingMenu";
        informationStringRes = R.string.melding_help;
        menuItem.visible = true;
        menuItem.title = "Grofvuilmelding";
        menuItem.iconRes = R.drawable.sidebar_bulklitter;
        menuItem.order = 140;
    }};

    public class NewBulklitterPage extends Page {
        public boolean enableCategorySelection;

        public NewBulklitterPage() {
            super(R.string.tag_new_bulklitter, NewBulkLitterFragment.class);
        }
    }

    /**
     * Uses order 150, the same as newBulkLitter2Page. compareTo returns 0 between them, and the
     * stable sort keeps newBulkLitterPage first, as it is added first.
     */
    public NewBulklitterPage newBulkLitterPage = new NewBulklitterPage() {{
        pageTitle = "GROFVUILMELDING";
        analyticsEventTag = "GrofvuilmeldingMenu";
        informationStringRes = R.string.melding_help;
        menuItem.visible = true;
        menuItem.title = "Grofvuilmelding";
        menuItem.iconRes = R.drawable.sidebar_bulklitter;
        menuItem.order = 150;
        enableCategorySelection = true;
    }};

    public class NewBulklitter2Page extends Page {
        public boolean enableCategorySelection;

        public NewBulklitter2Page() {
            super(R.string.tag_new_bulklitter2, NewBulkLitterFragment2.class);
        }
    }

    public NewBulklitter2Page newBulkLitter2Page = new NewBulklitter2Page() {{
        pageTitle = "GROFVUILMELDING";
        analyticsEventTag = "GrofvuilmeldingMenu";
        informationStringRes = R.string.melding_help;
        menuItem.visible = true;
        menuItem.title = "Grofvuilmelding";
        menuItem.iconRes = R.drawable.sidebar_bulklitter;
        menuItem.order = 150;
        enableCategorySelection = true;
    }};

    /**
     * Textielmelding
     */
    public Page textilePage = new Page(R.string.tag_textile, TextileFragment.class) {{
        pageTitle = "TEXTIELMELDING";
        analyticsEventTag = "TextielmeldingMenu";
        menuItem.visible = true;
        menuItem.title = "Textielmelding";
        menuItem.iconRes = R.drawable.sidebar_textile;
        menuItem.order = 160;
    }};

    /**
     * Instellingen
     */
    public class ConfigurationPage extends Page {
        public boolean hideTestButtons;
        public boolean requestName;
        public boolean showLocationConfig;
        public int bottomInformationStringRes = 0;

        public ConfigurationPage() {
            super(R.string.tag_configuration, ConfigurationFragment.class);
        }
    }

    /**
     * Order 200 places it, after sorting, between changeContainerRequestPage (190) and
     * informationPage (210), even though pointPage, cardRequestPage and changeContainerRequestPage
     * are declared after it.
     */
    public ConfigurationPage configurationPage = new ConfigurationPage() {{
        pageTitle = "INSTELLINGEN";
        analyticsEventTag = "InstellingenMenu";
        informationStringRes = R.string.setting_help;
        menuItem.visible = true;
        menuItem.title = "Instellingen";
        menuItem.iconRes = R.drawable.sidebar_settings;
        menuItem.order = 200;
        hideTestButtons = false;
        requestName = true;
    }};

    /**
     * Informatie
     */
    public Page informationPage = new Page(R.string.tag_information, InformationFragment.class) {{
        pageTitle = "INFORMATIE";
        analyticsEventTag = "InformatieMenu";
        menuItem.visible = true;
        menuItem.title = "Informatie";
        menuItem.iconRes = R.drawable.sidebar_information;
        menuItem.order = 210;
    }};

    /**
     * Informatie (Dynamische items)
     */
    public Page dynamicInformationPage = new Page(R.string.tag_dynamic_information, DynamicInformationFragment.class) {{
        pageTitle = "INFORMATIE";
        analyticsEventTag = "InformatieMenu";
        menuItem.visible = true;
        menuItem.title = "Informatie";
        menuItem.iconRes = R.drawable.sidebar_information;
        menuItem.order = 220;
    }};

    /**
     * Afvalbrengpunt
     */
    public Page pointPage = new Page(R.string.tag_point, TransferPointsFragment.class) {{
        // Declared after informationPage (210), but its order of 170 puts it before
        // cardRequestPage (180) and configurationPage (200) once pages.sort() runs.
        pageTitle = "AFVALBRENGPUNT";
        menuItem.visible = true;
        menuItem.title = "Afvalbrengpunt";
        menuItem.iconRes = R.drawable.sidebar_transfer_points;
        menuItem.order = 170;
    }};

    /**
     * Pas aanvraag
     */
    public Page cardRequestPage = new Page(R.string.tag_card_request, CardRequsetFragment.class) {{
        pageTitle = "PAS AANVRAAG";
        menuItem.visible = true;
        menuItem.title = "Pas aanvraag";
        menuItem.iconRes = R.drawable.sidebar_card_request;
        menuItem.order = 180;
    }};

    /**
     * Container aanvraag
     */
    public Page changeContainerRequestPage = new Page(R.string.tag_change_container_request, ContainerChangeRequestFragment.class) {{
        pageTitle = "CONTAINER AANVRAAG";
        menuItem.visible = true;
        menuItem.title = "Container aanvraag";
        menuItem.iconRes = R.drawable.sidebar_container_change;
        menuItem.order = 190;

    }};

    /**
     * Reserveringen
     */
    public class ReservationPage extends Page {
        /**
         * reservationPage below does not set it, so it stays null until a subclass assigns a URL.
         */
        public String reservationLinkUrl;

        public ReservationPage() {
            super(R.string.tag_reservation_fragment, ReservationFragment.class);
        }
    }

    public ReservationPage reservationPage = new ReservationPage() {{
        pageTitle = "RESERVERINGEN";
        menuItem.visible = true;
        menuItem.title = "Reserveringen";
        menuItem.iconRes = R.drawable.sidebar_publicreport;
        menuItem.order = 230;
    }};

    /**
     * Pages
     */
    public class Pages extends ArrayList<Page> {
        /**
         * Same guard as Garbages.add but keyed on tagRes. Only add(E) is checked; addAll and the
         * index-based methods bypass it.
         */
        @Override
        public boolean add(Page page) {
            if (byStringRes(page.tagRes) == null) {
                return super.add(page);
            }
            // Thrown from the pages initializer, a duplicate tag aborts construction of the
            // configurator.
            throw new RuntimeException("Fragment with same tagRes already added!");
        }

        /**
         * Sorts in place by Page.compareTo, i.e. by menu order, and returns this, so the shared
         * pages list itself is reordered. Collections.sort is stable, so pages with equal order
         * keep their insertion order.
         */
        public Pages sort()
        {
            Collections.sort(this);
            return this;
        }

        /**
         * Compares the int resource ids directly and returns the first match or null. Because add
         * rejects duplicates, at most one entry added through add can match.
         */
        public Page byStringRes(int stringRes)
        {
            for (Page p : this)
            {
                if (p.tagRes == stringRes)
                {
                    return p;
                }
            }
            return null;
        }

    }

    /**
     * Fields start at Java defaults: visible false, visibleFunc null, title null, iconRes 0, order
     * 0. Each Page builds its own MenuItem in its constructor.
     */
    public class MenuItem {
        public boolean visible;
        /**
         * Optional extra visibility check; null means no extra condition.
         */
        public Function<Void,Boolean> visibleFunc;

        public String title;
        public int iconRes;

        /**
         * Sort key for Page.compareTo, where lower values come first, e.g. 10 before 30. homePage
         * leaves it at 0.
         */
        public int order;
    }

    /**
     * Links a tag string resource to a fragment class and carries the menu, title and sub action
     * bar settings used for one screen. Ordering comes from menuItem.order alone, so two pages
     * with equal order compare as 0 even though they are different pages.
     */
    public class Page implements Comparable<Page>{

        /**
         * Private, with only a getter and no setter, so a page's tag is fixed at construction.
         * That keeps the Pages duplicate check valid after insertion.
         */
        private int tagRes;
        /**
         * Raw Class. The constructor limits it to Fragment subclasses, but setFragmentClass
         * accepts any Class, so whatever is set must be a Fragment with an accessible no-argument
         * constructor or newInstance fails.
         */
        private Class fragmentClass;

        /**
         * Set to true only by WebBrowserPage in this class; exposed through isUseDynamicTag.
         */
        protected boolean hasDynamicTag = false;

        public boolean enabled;
        public MenuItem menuItem;
        public String pageTitle;
        public String analyticsEventTag;
        public int informationStringRes;
        public boolean subActionBarVisibility;
        public String subActionBarText;
        public View.OnClickListener subActionbarOnBackClick;
        public int subActionBarActiveStepIndex;
        /**
         * A boxed Integer that starts null, unlike the int step index beside it, which starts at
         * 0. Unboxing it while null throws NullPointerException.
         */
        public Integer subActionBarStepCount;

        /**
         * The generic bound allows only Fragment subclasses at construction. The superclass
         * constructor runs before any anonymous double-brace block, so menuItem already exists
         * when those blocks assign menuItem.title and the other menu fields.
         */
        public <F extends Fragment> Page(int tagRes, Class<F> fragmentClass) {
            // Each page gets its own MenuItem, so menu settings of one page never affect another.
            menuItem = new MenuItem();
            informationStringRes = 0;
            analyticsEventTag = null;
            subActionBarVisibility = false;
            subActionBarText = "";
            subActionbarOnBackClick = null;
            this.tagRes = tagRes;
            this.fragmentClass = fragmentClass;
        }

        public int getTagRes() {
            return tagRes;
        }

        public boolean isUseDynamicTag() {
            return hasDynamicTag;
        }

        public void setFragmentClass(Class fragmentClass) {
            this.fragmentClass = fragmentClass;
        }

        /**
         * Short-circuit order: enabled, then menuItem.visible, then the optional function. For
         * example, orderPage with enabled left false returns false without calling the model,
         * while homePage returns false because its menu item is hidden.
         */
        public boolean isVisibleInMenu() {
            return enabled && menuItem.visible && (menuItem.visibleFunc == null || menuItem.visibleFunc.apply(null));
        }

        /**
         * Creates a fresh fragment on every call through the class's no-argument constructor. It
         * throws IllegalAccessException when that constructor is not accessible, and
         * InstantiationException when the class is abstract or has no such constructor.
         */
        public Fragment newInstance() throws IllegalAccessException, InstantiationException {
            return (Fragment)fragmentClass.newInstance();
        }

        @Override
        public int compareTo(Page other) {
            // Difference of the two menu orders. reportPickerPage (70) against newBulkLitterPage
            // (150) gives -80, so the picker sorts first; equal orders give 0.
            return this.menuItem.order - other.menuItem.order;
        }
    }

    /**
     * A page that opens WebBrowserFragment for a fixed URL and marks its tag as dynamic. This
     * class creates no instance of it, and none is in pages.
     */
    public class WebBrowserPage extends Page {
        public boolean external = false;
        public String alertText;
        private String url;

        /**
         * The URL is private and has only a getter, so it cannot change after construction. The
         * tag comes from the caller, so it must differ from every tag already in pages or
         * Pages.add throws.
         */
        public WebBrowserPage(int tagRes, String url) {
            super(tagRes, WebBrowserFragment.class);
            this.url = url;
            hasDynamicTag = true;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Declared after all page fields for the same reason as garbages, and it holds the same
     * objects. Order is insertion order until pages.sort() runs. Adding a page whose tag is
     * already present throws and aborts construction of the configurator.
     */
    public Pages pages = new Pages() {{
        add(homePage);
        add(calendarPage);
        add(containerLocationsPage);
        add(newContainerLocationsPage);
        add(newContainerLocationsWithClusteringPage);
        add(reportPage);
        add(report2Page);
        add(reportPickerPage);
        add(reportCategorySelectionPage);
        add(publicReportPage);
        add(orderPage);
        add(containerInfoPage);
        add(newContainerInfoPage);
        add(containerInfoGridPage);
        add(inboxPage);
        add(newsPage);
        add(bulkLitterPage);
        add(newBulkLitterPage);
        add(newBulkLitter2Page);
        add(textilePage);
        add(pointPage);
        add(cardRequestPage);
        add(changeContainerRequestPage);
        add(configurationPage);
        add(informationPage);
        add(dynamicInformationPage);
        add(reservationPage);
    }};

}
