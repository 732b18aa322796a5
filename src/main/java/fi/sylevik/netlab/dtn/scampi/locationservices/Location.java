package fi.sylevik.netlab.dtn.scampi.locationservices;

/**
 * A position fix: longitude and latitude in degrees, the error estimate and elevation, and the
 * time of the fix in milliseconds.
 */
public class Location {
    private double lon;
    private double lat;
    private double error;
    private double elevation;
    private long timestamp;

    public double getLon() { return lon; }
    public void setLon(double lon) { this.lon = lon; }

    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }

    public double getError() { return error; }
    public void setError(double error) { this.error = error; }

    public double getElevation() { return elevation; }
    public void setElevation(double elevation) { this.elevation = elevation; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    @Override
    public String toString() {
        return "(lon " + lon + ", lat " + lat + ", error " + error + ", elevation " + elevation
                + ", time " + timestamp + ")";
    }
}
