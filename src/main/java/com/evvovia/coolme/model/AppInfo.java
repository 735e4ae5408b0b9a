/*
 * Holds one application's package name, label, size, and system, running and whitelist flags, and
 * carries them between Android components as a Parcelable. writeToParcel writes the fields in a
 * fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order. Each boolean travels as an int of 1 or 0.
 */
package com.evvovia.coolme.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AppInfo implements Parcelable {


    public AppInfo() {

    }

    /**
     * Must read in exactly the order writeToParcel writes: packName, appName, useSize, then the
     * three flags. Any int other than 1 reads back as false.
     */
    public AppInfo(Parcel in) {
        this.packName = in.readString();
        this.appName = in.readString();
        this.useSize = in.readLong();
        this.systemApp = in.readInt() == 1;
        this.running = in.readInt() == 1;
        this.isInWhiteList = in.readInt() == 1;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setPackName(String packName) {

        this.packName = packName;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackName() {
        return packName;
    }

    private String appName;

    public boolean isSystemApp() {
        return systemApp;
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp = systemApp;
    }

    private boolean systemApp;
    private String packName;

    public long getUseSize() {
        return useSize;
    }

    public void setUseSize(long useSize) {
        this.useSize = useSize;
    }

    private long useSize;

    private boolean running;

    public boolean isInWhiteList() {
        return isInWhiteList;
    }

    public void setInWhiteList(boolean inWhiteList) {
        isInWhiteList = inWhiteList;
    }

    private boolean isInWhiteList;

    @Override
    public String toString() {
        return "AppInfo{" +
                "appName='" + appName + '\'' +
                ", packName='" + packName + '\'' +
                ", systemApp=" + systemApp +
                ", useSize=" + useSize +
                ", running=" + running +
                ", isInWhiteList=" + isInWhiteList +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor or other special object.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Adding, removing or reordering a write here needs the same change in the Parcel
        // constructor. Otherwise every later value lands in the wrong field.
        dest.writeString(packName);
        dest.writeString(appName);
        dest.writeLong(useSize);
        dest.writeInt(systemApp ? 1 : 0);
        dest.writeInt(running ? 1 : 0);
        dest.writeInt(isInWhiteList ? 1 : 0);
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances. Each one is
     * built through the Parcel constructor.
     */
    public static final Creator<AppInfo> CREATOR = new AppInfoCreator();

    public static class AppInfoCreator implements Creator<AppInfo> {

        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    }
}
