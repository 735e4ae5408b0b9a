/*
 * Holds a snapshot of battery state: status, health, plug type, temperature, level and scale,
 * icon, technology, voltage and presence. It can pass through a Parcel, overwrite an existing
 * instance, and be compared field by field. writeToParcel and readFromParcel share one field
 * order, and both the Parcel constructor and CREATOR rebuild objects through readFromParcel.
 */
package com.evvovia.coolme.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BatteryInfo implements Parcelable {

    public int status;

    public int health;

    public int plugged;

    public float temperature;

    public int level;

    public int scale;

    public int icon_small;

    public String technology;

    public float voltage;

    public boolean present;

    public BatteryInfo() {

    }

    /**
     * The parameter order differs from both the declaration order and the parcel order.
     * Temperature comes first, and status, health and plugged come last, so callers must match
     * each argument to its parameter name.
     */
    public BatteryInfo(float temperature, String technology, float voltage, int level, int scale, int iconSmall, boolean present,  int status,  int health, int plugged) {
        this.technology = technology;
        this.voltage = voltage;
        this.level = level;
        this.scale = scale;
        this.temperature = temperature;
        this.icon_small = iconSmall;
        this.present = present;
        this.health = health;
        this.plugged = plugged;
        this.status = status;
    }

    public BatteryInfo(Parcel source) {
        readFromParcel(source);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.status);
        dest.writeInt(this.health);
        dest.writeInt(this.plugged);
        dest.writeFloat(this.temperature);
        dest.writeInt(this.level);
        dest.writeInt(this.scale);
        dest.writeInt(this.icon_small);
        dest.writeString(this.technology);
        dest.writeFloat(this.voltage);
        dest.writeInt(this.present ? 1 : 0);
    }

    /**
     * Public, so an existing object can be refilled in place as well as built from a Parcel. It
     * must mirror writeToParcel's order exactly, and present is true only when the stored int is
     * 1.
     */
    public void readFromParcel(Parcel source) {
        this.status = source.readInt();
        this.health = source.readInt();
        this.plugged = source.readInt();
        this.temperature = source.readFloat();
        this.level = source.readInt();
        this.scale = source.readInt();
        this.icon_small = source.readInt();
        this.technology = source.readString();
        this.voltage =  source.readFloat();
        this.present = source.readInt() == 1;
    }

    /**
     * Overwrites all ten fields with other's values and returns this, so the call can be chained.
     * The technology string is shared by reference, and a null other throws NullPointerException.
     */
    public BatteryInfo copyFrom(BatteryInfo other) {
        this.status = other.status;
        this.health = other.health;
        this.plugged = other.plugged;
        this.temperature = other.temperature;
        this.level = other.level;
        this.scale = other.scale;
        this.icon_small = other.icon_small;
        this.technology = other.technology;
        this.voltage = other.voltage;
        this.present = other.present;
        return this;
    }

    public static final Parcelable.Creator<BatteryInfo> CREATOR = new Parcelable.Creator<BatteryInfo>() {
        public BatteryInfo createFromParcel(Parcel source) {
            return new BatteryInfo(source);
        }

        public BatteryInfo[] newArray(int size) {
            return new BatteryInfo[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses exact class equality, so an instance of a subclass never equals a plain
        // BatteryInfo.
        if (o == null || getClass() != o.getClass()) return false;

        BatteryInfo that = (BatteryInfo) o;

        if (health != that.health) return false;
        if (plugged != that.plugged) return false;
        if (status != that.status) return false;
        if (icon_small != that.icon_small) return false;
        if (level != that.level) return false;
        if (present != that.present) return false;
        if (scale != that.scale) return false;
        if (temperature != that.temperature) return false;
        if (Float.compare(that.voltage, voltage) != 0) return false;
        // A null technology on both sides counts as equal, and null on only one side does not.
        return !(technology != null ? !technology.equals(that.technology) : that.technology != null);

    }
}
