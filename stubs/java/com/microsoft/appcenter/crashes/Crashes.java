// Stand-in for AppCenter Crashes: only named as a service to AppCenter.start.
package com.microsoft.appcenter.crashes;

import com.microsoft.appcenter.AppCenterService;

public class Crashes implements AppCenterService {
}
