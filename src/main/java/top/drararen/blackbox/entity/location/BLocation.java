package top.drararen.blackbox.entity.location;

public final class BLocation {
    private final double latitude;
    private final double longitude;

    public BLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
