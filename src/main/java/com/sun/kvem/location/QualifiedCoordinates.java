package com.sun.kvem.location;

/**
 * The coordinates of a landmark, with their accuracy, on the toolkit's side
 * (the device has its own JSR-179 copy): latitude and longitude in degrees,
 * altitude and accuracies in meters, NaN where not known.
 */
public class QualifiedCoordinates {

    private final double latitude;
    private final double longitude;
    private final float altitude;
    private final float horizontalAccuracy;
    private final float verticalAccuracy;

    public QualifiedCoordinates(double latitude, double longitude, float altitude,
                                float horizontalAccuracy, float verticalAccuracy) {
        // Only latitude and longitude go through a range check, and both run before any field is
        // assigned. Altitude and the two accuracies are stored exactly as passed, so NaN or a
        // negative accuracy is kept.
        Util.checkRange(latitude, -90, 90, "Latitude out of range: ");
        Util.checkRange(longitude, -180, 180, "Longitude out of range: ");
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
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

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public float getVerticalAccuracy() {
        return verticalAccuracy;
    }
}
