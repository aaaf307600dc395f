package com.taldania.meerlanden;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;

/**
 * The client's configuration: portal, tokens, region, links, waste types shown and the pages of
 * the menu.
 */
public class Configurator extends AbstractConfigurator {

    @Override
    public void createInstance() {
        instance = this;

        USE_PORTAL = WEBSERVICE_URL.PROD;
        REST_TOKEN_TEST = "token-test";
        REST_TOKEN_ACCP = "token-accp";
        REST_TOKEN_LIVE = "token-live";

        PACKAGE_NAME = BuildConfig.APPLICATION_ID;
        ACTIONBAR_TITLE = "Afvalwijzer";
        PUSH_MESSAGE_HEADER = "Bericht van " + ACTIONBAR_TITLE;
        PHONENUMBER_HELPDESK = "0900-1234567";
        REPORT_MAIN_COMMUNITY_ID = "1";
        DEFAULT_LAT_1E6 = 52260000;
        DEFAULT_LONG_1E6 = 5170000;

        COMMON_INFO_LINK = "https://www.afvalregio.example/informatie";
        COMMON_PRIVACY_LINK = "https://www.afvalregio.example/privacy";
        PRIVACY_POLICY_LINK = "https://www.afvalregio.example/privacyverklaring";
        reservationPage.reservationLinkUrl = "https://www.afvalregio.example/reserveren";
        containerInfoGridPage.headerText = "Welk afval hoort waar?";
        // The municipal desk the information page shows for addresses in its community.
        communityInfos.add(new CommunityInfo() {{
            key = "Heidebeek";
            title = "Gemeentehuis Heidebeek";
            address = "Raadhuisplein 1, 1234 AA Heidebeek";
            openingHours = "Maandag tot en met vrijdag van 09:00 tot 17:00 uur";
            tel = "0321-654 321";
        }});

        ALLOW_PHOTO_GALLERY = true;
        ALLOW_MANUAL_LOCATION = true;
        DATABASE_NAME = "Afvalwijzer.db";
        APPCENTER_SECRET = "afvalwijzer-appcenter";
        SEND_EVENTS = true;
        SEND_DEBUG_LOGS_AS_EVENTS = true;
        USE_SEARCH_AND_SELECTION_FRACTIONS_IN_NEW_CONTAINER_INFORMATION_SCREEN = true;
        // The neighbourhood-maintenance page is on, so its categories are fetched.
        USE_PUBLIC_SPACE_REPORTS = true;
        VIEW_PRIVCY_POLICY_CHECK_BOX_IN_CONTROL_ADDRESS_SCREEN = true;
        USE_MARKETING_MESSAGE = true;
        USE_FIREBASE_ANALYTICS_IN_ALL_APP = true;
        CHECK_PRICE_IN_BULKLITTER_REPORT = true;
        ENABLE_MAP_ON_CALENDAR_PAGE = true;
        ENABLE_NAVIGATE_TO_CONTAINERS = true;
        SHOW_HOME_ADDRESS_ON_MAP = true;
        // ACTIVATE_SERVER_NOTIFICATION_WITH_REMINDER stays off: the reminders are the local ones.

        // Types with an icon are offered in the guide, types with a marker on the maps. The
        // configuration from the server hides the ones it does not describe.
        for (GarbageDefinition garbage : garbages) {
            garbage.showInfo = garbage.drawableRes != 0;
            garbage.showOnMap = garbage.markerDrawableRes != 0;
        }

        // Every page with its own fragment; the deprecated pages share a fragment with their
        // successor and stay off.
        for (Page page : pages) {
            page.enabled = true;
        }
        reportPage.enabled = false;
        bulkLitterPage.enabled = false;
        containerInfoPage.enabled = false;

        // The start and the tests point the app at a local web service.
        WEBSERVICE_URL_LIVE = System.getProperty("webservice.url", WEBSERVICE_URL_LIVE);
        GEOCODE_URL = System.getProperty("geocode.url", GEOCODE_URL);

        // Shown only while the neighbourhood check accepts the address.
        pages.add(new WebBrowserPage(R.string.tag_neighborhood_page, getWebServiceBaseURL() + "neighbourhood") {{
            enabled = true;
            pageTitle = "EIGEN STEK";
            menuItem.visible = true;
            menuItem.title = "Eigen stek";
            menuItem.iconRes = R.drawable.sidebar_publicreport;
            menuItem.order = 225;
        }});
    }

    @Override
    public int getNotificationIcon() {
        return R.drawable.ic_notification;
    }

    @Override
    public int getSplashBackgroundResource() {
        return R.drawable.splash_background;
    }

    @Override
    public int getAppBackgroundResource() {
        return R.drawable.app_background;
    }

    @Override
    public int getCalHeaderBackgroundResource() {
        return R.drawable.cal_header_background;
    }

    @Override
    public int getCalenderHeaderBackgroundResource() {
        return R.drawable.cal_header_background;
    }
}
