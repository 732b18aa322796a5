/*
 * Converts a Location to and from a fixed 48-byte control message: type 1, length 40, then
 * longitude, latitude, error and elevation as raw double bits, and the timestamp as a long. Either
 * constructor fills both the byte form and the Location. Parsing rejects any other size, type or
 * length value.
 */
package fi.sylevik.netlab.dtn.scampi.core.control;

import fi.sylevik.netlab.dtn.scampi.locationservices.Location;
import fi.sylevik.netlab.net.Util;

import java.io.IOException;

public final class LocationMessage implements ControlMessage {

    public static final int MSG_TYPE = 1;
    private final byte[] serialized;
    private final Location location;

    public LocationMessage(Location location) {
        this.serialized = this.serialize(location);
        this.location = location;
    }

    public LocationMessage(byte[] buffer) throws IOException {
        this.location = this.deserialize(buffer);
        this.serialized = buffer;
    }

    public Location getLocation() {
        return this.location;
    }

    @Override
    public final byte[] getBytes() {
        return this.serialized;
    }

    private byte[] serialize(Location loc) {
        // 8 header bytes plus five 8-byte fields give 48; the length field counts only the 40
        // bytes after the header.
        byte[] result = new byte[48];
        int i = 0;

        Util.write4Bytes(result, i, MSG_TYPE);
        i += 4;
        Util.write4Bytes(result, i, 40L);
        i += 4;

        // doubleToLongBits stores each double's exact bits, so values round-trip unchanged, except
        // that every NaN collapses to one canonical pattern.
        Util.write8Bytes(result, i, Double.doubleToLongBits(loc.getLon()));
        i += 8;
        Util.write8Bytes(result, i, Double.doubleToLongBits(loc.getLat()));
        i += 8;
        Util.write8Bytes(result, i, Double.doubleToLongBits(loc.getError()));
        i += 8;
        Util.write8Bytes(result, i, Double.doubleToLongBits(loc.getElevation()));
        i += 8;
        Util.write8Bytes(result, i, loc.getTimestamp());

        return result;
    }

    private Location deserialize(byte[] buffer) throws IOException {
        // The size is checked first so that the fixed offsets below stay in bounds.
        if (buffer.length != 48) {
            throw new IOException("Malformed buffer. Expected size: 48, found: " + buffer.length);
        }

        int i = 0;

        int type = Util.safeParseInt(buffer, i);
        i += 4;
        if (type != MSG_TYPE) {
            throw new IOException("Malformed message. Expected type: " + MSG_TYPE + ", found: " + type);
        }

        int length = Util.safeParseInt(buffer, i);
        i += 4;
        if (length != 40) {
            throw new IOException("Malformed message. Invalid length field value: " + length);
        }

        // Field order must match serialize: lon, lat, error, elevation, timestamp.
        double lon = Double.longBitsToDouble(Util.read8Bytes(buffer, i));
        i += 8;
        double lat = Double.longBitsToDouble(Util.read8Bytes(buffer, i));
        i += 8;
        double error = Double.longBitsToDouble(Util.read8Bytes(buffer, i));
        i += 8;
        double elevation = Double.longBitsToDouble(Util.read8Bytes(buffer, i));
        i += 8;
        long timestamp = Util.read8Bytes(buffer, i);

        // The result is a new Location, not the object that the sender passed in.
        Location loc = new Location();
        loc.setLon(lon);
        loc.setLat(lat);
        loc.setError(error);
        loc.setElevation(elevation);
        loc.setTimestamp(timestamp);

        return loc;
    }
}
