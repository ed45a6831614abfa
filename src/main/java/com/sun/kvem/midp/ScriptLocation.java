package com.sun.kvem.midp;

/**
 * Class which stores values for a single time point of script for its event.<br>
 * 类，用于存储事件脚本的单个时间点的值。<br>
 * 
 */
public class ScriptLocation {
    protected long time;
    protected float course;
    protected double latitude;
    protected double longitude;
    protected float altitude;

    /**
     * Creates value set for a single time point.<br>
     * 为单个时间点创建值集。<br>
     * time <br>
     * course <br>
     * latitude <br>
     * longitude <br>
     * altitude <br>
     */
    public
    ScriptLocation(long time, float course, double latitude, double longitude, float altitude) {
        this.time = time;
        this.course = course;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public long getTime() {
        return time;
    }

    public float getCourse() {
        return course;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }

    public String toString() {
        return "time: " + time + " course: " + course + " latitude: " +
            latitude + " longitude: " + longitude + " altitude: " + altitude;
    }
    /**
     * Every field is compared with ==, so a NaN field makes two locations unequal unless they are
     * the same object, while 0.0 and -0.0 count as equal.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof ScriptLocation) {
            ScriptLocation scLoc = (ScriptLocation)obj;
            if (this.time == scLoc.time &&
                this.course == scLoc.course &&
                this.latitude == scLoc.latitude &&
                this.longitude == scLoc.longitude &&
                this.altitude == scLoc.altitude)
                return true;
        }
        return false;
    }
}
