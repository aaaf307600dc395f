// Stand-in for AppCenter's AppCenterService: the type of the services AppCenter.start takes.
package com.microsoft.appcenter;

public interface AppCenterService {
}
