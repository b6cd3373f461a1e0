/*
 * Holds one circular geofence as an immutable value: an integer id, a name, a centre latitude and
 * longitude, and a radius. toJson writes it under the keys id, name, latitude, longitude and
 * radius, which are the keys GeofenceParseCoroutine reads back. Equality covers all five fields,
 * which lets GeofenceManager diff sets of geofences, so a geofence whose radius or position
 * changes counts as a different one.
 */
package app.geofence;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class CircularGeofence {
    public final int geofenceId;
    public final String geofenceName;
    public final double latitude;
    public final double longitude;
    public final int radius;

    public CircularGeofence(int id, String name, double latitude, double longitude, int radius) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.geofenceId = id;
        this.geofenceName = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    /**
     * JSONObject.put declares a checked JSONException, for example on a NaN or infinite
     * coordinate. sneakyThrow rethrows it unchecked, so toJson declares no exception.
     */
    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", this.geofenceId);
            json.put("name", this.geofenceName);
            json.put("latitude", this.latitude);
            json.put("longitude", this.longitude);
            json.put("radius", this.radius);
            return json;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CircularGeofence)) {
            return false;
        }
        CircularGeofence circularGeofence = (CircularGeofence) other;
        // Coordinates are compared with Double.compare, so NaN equals NaN while 0.0 and -0.0
        // differ. hashCode uses Double.hashCode, which agrees with this.
        if (this.geofenceId != circularGeofence.geofenceId || !Intrinsics.areEqual(this.geofenceName, circularGeofence.geofenceName) || Double.compare(this.latitude, circularGeofence.latitude) != 0 || Double.compare(this.longitude, circularGeofence.longitude) != 0 || this.radius != circularGeofence.radius) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return Integer.hashCode(this.radius) + ((Double.hashCode(this.longitude) + ((Double.hashCode(this.latitude) + ((this.geofenceName.hashCode() + (Integer.hashCode(this.geofenceId) * 31)) * 31)) * 31)) * 31);
    }

    public String toString() {
        return "CircularGeofence(id=" + this.geofenceId + ", name=" + this.geofenceName + ", latitude=" + this.latitude + ", longitude=" + this.longitude + ", radius=" + this.radius + ")";
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
