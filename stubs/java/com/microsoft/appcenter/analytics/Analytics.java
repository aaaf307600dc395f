// Stand-in for AppCenter Analytics: only named as a service to AppCenter.start.
package com.microsoft.appcenter.analytics;

import com.microsoft.appcenter.AppCenterService;

public class Analytics implements AppCenterService {
}
