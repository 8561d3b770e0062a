// Stand-in for the ralnevan location SDK's SdkSettings: the SDK settings PersistentLocationManager
// keeps in memory, with the defaults used when "AppPreferences" holds no value.
package com.ralnevan.android.sdk;

public class SdkSettings {
    private boolean deliveringNotifications = true;
    private boolean trackingLocation = true;
    private int locationUpdatesFrequency = 15;
    private boolean usingGps = false;
    private int gpsProviderFrequency = 60;
    private boolean sendingAppStatistics = true;
    private int notificationIcon = 0;
    private int notificationDetailsIcon = 0;

    public boolean isDeliveringNotifications() {
        return deliveringNotifications;
    }

    public void setDeliveringNotifications(boolean deliveringNotifications) {
        this.deliveringNotifications = deliveringNotifications;
    }

    public boolean isTrackingLocation() {
        return trackingLocation;
    }

    public void setTrackingLocation(boolean trackingLocation) {
        this.trackingLocation = trackingLocation;
    }

    public int getLocationUpdatesFrequency() {
        return locationUpdatesFrequency;
    }

    public void setLocationUpdatesFrequency(int locationUpdatesFrequency) {
        this.locationUpdatesFrequency = locationUpdatesFrequency;
    }

    public boolean isUsingGps() {
        return usingGps;
    }

    public void setUsingGps(boolean usingGps) {
        this.usingGps = usingGps;
    }

    public int getGpsProviderFrequency() {
        return gpsProviderFrequency;
    }

    public void setGpsProviderFrequency(int gpsProviderFrequency) {
        this.gpsProviderFrequency = gpsProviderFrequency;
    }

    public boolean isSendingAppStatistics() {
        return sendingAppStatistics;
    }

    public void setSendingAppStatistics(boolean sendingAppStatistics) {
        this.sendingAppStatistics = sendingAppStatistics;
    }

    public int getNotificationIcon() {
        return notificationIcon;
    }

    public void setNotificationIcon(int notificationIcon) {
        this.notificationIcon = notificationIcon;
    }

    public int getNotificationDetailsIcon() {
        return notificationDetailsIcon;
    }

    public void setNotificationDetailsIcon(int notificationDetailsIcon) {
        this.notificationDetailsIcon = notificationDetailsIcon;
    }
}
