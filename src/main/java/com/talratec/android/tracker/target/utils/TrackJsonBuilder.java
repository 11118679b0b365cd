/*
 * Turns tracker model objects into org.json objects. Located targets become GeoJSON point
 * features, observation books become line or polygon features, trackers become flat device
 * records, and a target id string becomes a one-key object. All four object builders share the
 * static counter nextTempId. An object whose sync targetId is -1 receives the counter's current
 * value as tempId, both in the JSON and back on its sync record, and the counter then advances.
 * The three feature builders return null when a JSONException stops them, while the device and
 * target-id builders return whatever keys were put before it.
 */
package com.talratec.android.tracker.target.utils;

import com.talratec.android.tracker.target.model.LocatedTarget;
import com.talratec.android.tracker.target.model.ObservationBook2;
import com.talratec.android.tracker.target.model.TrackerBase;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.geojson.Feature;
import com.talratec.android.tracker.target.utils.geojson.LineString;
import com.talratec.android.tracker.target.utils.geojson.Point;
import com.talratec.android.tracker.target.utils.geojson.Polygon;
import com.talratec.android.tracker.target.utils.geojson.Position;
import com.talratec.android.tracker.target.utils.geojson.Ring;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrackJsonBuilder {
    /**
     * Next temporary id to hand out, shared by every builder and kept across calls for the life of
     * the class. Each object built while its targetId is -1 uses up one value. So building the
     * same unsynced object twice gives it two tempIds, and the second setTempId replaces the first
     * on its sync record.
     */
    public static int nextTempId = 1;

    /**
     * Builds a Point from the target's latitude and longitude, wraps it in a Feature, fills a
     * fresh properties object and returns feature.toJson(), or null if any put throws.
     */
    public static JSONObject toPointFeature(final LocatedTarget src, final int groupId) {
        String icon;
        org.json.JSONObject pointJson = null;
        final Point polPoint = new Point(src.getLocation().getLatitude(), src.getLocation().getLongitude());
        final Feature feature = new Feature(polPoint);

        // Add my own properties
        feature.setProperties(new JSONObject());

        // Icon number is zero-padded to three digits
        if (src.getIconIndex() != -1) {
            icon = String.valueOf(src.getIconIndex());
            // Pads only the range 1 to 99. For example, 7 becomes "007", 42 becomes "042" and 150
            // stays "150". Index 0 or a negative other than -1 is left as String.valueOf gives it,
            // such as "0" or "-5", and -1 falls back to "1".
            if (src.getIconIndex() > 0 && src.getIconIndex() < 10)
                icon = "00" + String.valueOf(icon);
            else if (src.getIconIndex() >= 10 && src.getIconIndex() < 100)
                icon = "0" + String.valueOf(icon);
        } else icon = "1";

        // pointJson is assigned only at the end of this block, so a JSONException from any put
        // skips toJson and the method returns null.
        try {
            feature.getProperties().put("category", groupId);
            feature.getProperties().put("icon", icon); // Icon
            feature.getProperties().put("name", src.getDisplayLabel());
            // The data type is written as the string "7", the same value the line and polygon
            // builders use; devices use "2".
            feature.getProperties().put("dataTypeId", "7");
            // Exactly one of tempId or targetId is written. The temp path also records the id on
            // the object and bumps the shared counter, while a known targetId leaves the counter
            // untouched.
            if (src.getSync().getTargetId() == -1) {
                feature.getProperties().put("tempId", nextTempId);
                src.getSync().setTempId(nextTempId);
                nextTempId++;
            }
            else
                feature.getProperties().put("targetId", src.getSync().getTargetId());
            // The address goes out as the description; the line builder writes no description key.
            feature.getProperties().put("description", src.getAddress());

            pointJson = feature.toJson();
        } catch (final JSONException je) {
        }
        return pointJson;
    }

    /**
     * Builds an empty LineString feature, sets category, name, type, line style, id and route
     * flag, then fills the geometry from the track and serializes it. It returns null if any put
     * throws.
     */
    public static JSONObject toLineFeature(final ObservationBook2 src ,final int groupId) {
        org.json.JSONObject lineJson = null;
        final LineString lPoint = new LineString();
        final Feature feature = new Feature(lPoint);

        // Add my own properties
        feature.setProperties(new JSONObject());

        try {
            feature.getProperties().put("category", groupId);
            feature.getProperties().put("name", src.getDisplayLabel());
            feature.getProperties().put("dataTypeId", "7");
            // Maps draw flags to lineStyle. Flags 2 and 3 swap, giving 3 and 2, while 0, 1 and 10
            // to 22 pass through unchanged. Any other flag, for example 5, writes lineStyle 0.
            switch (src.getDrawFlags()) {
                case 0:
                    feature.getProperties().put("lineStyle", 0);
                    break;
                case 1:
                    feature.getProperties().put("lineStyle", 1);
                    break;
                case 2:
                    feature.getProperties().put("lineStyle", 3);
                    break;
                case 3:
                    feature.getProperties().put("lineStyle", 2);
                    break;
                case 10:
                    feature.getProperties().put("lineStyle", 10);
                    break;
                case 11:
                    feature.getProperties().put("lineStyle", 11);
                    break;
                case 12:
                    feature.getProperties().put("lineStyle", 12);
                    break;
                case 13:
                    feature.getProperties().put("lineStyle", 13);
                    break;
                case 14:
                    feature.getProperties().put("lineStyle", 14);
                    break;
                case 15:
                    feature.getProperties().put("lineStyle", 15);
                    break;
                case 16:
                    feature.getProperties().put("lineStyle", 16);
                    break;
                case 17:
                    feature.getProperties().put("lineStyle", 17);
                    break;
                case 18:
                    feature.getProperties().put("lineStyle", 18);
                    break;
                case 19:
                    feature.getProperties().put("lineStyle", 19);
                    break;
                case 20:
                    feature.getProperties().put("lineStyle", 20);
                    break;
                case 21:
                    feature.getProperties().put("lineStyle", 21);
                    break;
                case 22:
                    feature.getProperties().put("lineStyle", 22);
                    break;
                default:
                    feature.getProperties().put("lineStyle", 0);
                    break;
            }
            if (src.getSync().getTargetId() == -1) {
                feature.getProperties().put("tempId", nextTempId);
                src.getSync().setTempId(nextTempId);
                nextTempId++;
            }
            else
                feature.getProperties().put("targetId", src.getSync().getTargetId());
            // Kind 6 is sent with asRoute "0" and every other kind with "1", both as strings.
            if (src.getKind() ==  6)
                feature.getProperties().put("asRoute", "0");
            else feature.getProperties().put("asRoute", "1");

            final List<TrackPoint> list = src.getTrack().getPoints();
            // Walks the track from its last point to its first, so stored points [A, B, C] become
            // the positions [C, B, A]. An empty track leaves the LineString with no positions, yet
            // a feature is still returned.
            for (int i = list.size() - 1; i >= 0; i--) {
                final TrackPoint trackPoint = list.get(i);
                final Position lPos = new Position(trackPoint.getLatitude(), trackPoint.getLongitude());
                lPoint.addPosition(lPos);
            }
            lineJson = feature.toJson();
        } catch (final JSONException je) {
        }
        return lineJson;
    }

    /**
     * Follows the same steps as the line builder but writes a description, has no asRoute key, and
     * puts all track points into one ring of a Polygon.
     */
    public static JSONObject toPolygonFeature(final ObservationBook2 src, final int groupId) {
        org.json.JSONObject polJson = null;
        final Polygon polygon = new Polygon();
        final Feature feature = new Feature(polygon);

        // Add my own properties
        feature.setProperties(new JSONObject());

        try {
            feature.getProperties().put("category", groupId);
            feature.getProperties().put("name", src.getDisplayLabel());
            feature.getProperties().put("description", src.getAddress());
            feature.getProperties().put("dataTypeId", "7");
            switch (src.getDrawFlags()) {
                case 0:
                    feature.getProperties().put("lineStyle", 0);
                    break;
                case 1:
                    feature.getProperties().put("lineStyle", 1);
                    break;
                case 2:
                    feature.getProperties().put("lineStyle", 3);
                    break;
                case 3:
                    feature.getProperties().put("lineStyle", 2);
                    break;
                case 10:
                    feature.getProperties().put("lineStyle", 10);
                    break;
                case 11:
                    feature.getProperties().put("lineStyle", 11);
                    break;
                case 12:
                    feature.getProperties().put("lineStyle", 12);
                    break;
                case 13:
                    feature.getProperties().put("lineStyle", 13);
                    break;
                case 14:
                    feature.getProperties().put("lineStyle", 14);
                    break;
                case 15:
                    feature.getProperties().put("lineStyle", 15);
                    break;
                case 16:
                    feature.getProperties().put("lineStyle", 16);
                    break;
                case 17:
                    feature.getProperties().put("lineStyle", 17);
                    break;
                case 18:
                    feature.getProperties().put("lineStyle", 18);
                    break;
                case 19:
                    feature.getProperties().put("lineStyle", 19);
                    break;
                case 20:
                    feature.getProperties().put("lineStyle", 20);
                    break;
                case 21:
                    feature.getProperties().put("lineStyle", 21);
                    break;
                case 22:
                    feature.getProperties().put("lineStyle", 22);
                    break;
                // Unlike the line builder, an unlisted draw flag writes no lineStyle key at all,
                // so the feature goes out without one.
                default:
                    break;
            }
            if (src.getSync().getTargetId() == -1) {
                feature.getProperties().put("tempId", nextTempId);
                src.getSync().setTempId(nextTempId);
                nextTempId++;
            }
            else
                feature.getProperties().put("targetId", src.getSync().getTargetId());

            final List<TrackPoint> list = src.getTrack().getPoints();
            final Ring lRing = new Ring();

            // Reverses the order as in the line builder, adding one ring position per track point
            // with none added or dropped here.
            for (int i = list.size() - 1; i >= 0; i--) {
                final TrackPoint trackPoint = list.get(i);
                final Position lPos = new Position(trackPoint.getLatitude(), trackPoint.getLongitude());
                lRing.addPosition(lPos);
            }
            // The ring is attached only after it holds every position, and toJson on the next line
            // reads the polygon with this single ring.
            polygon.addRing(lRing);
            polJson = feature.toJson();
        } catch (final JSONException je) {
        }
        return polJson;
    }

    /**
     * Produces a flat JSON object with no geometry. The object is created before the try, so a
     * JSONException returns it with only the keys put so far instead of null.
     */
    public static JSONObject toDeviceJson(final TrackerBase src, final int groupId) {
        final JSONObject jsonDevice = new JSONObject();

        String icon;
        // Icon number is zero-padded to three digits
        if (src.getIconIndex() != -1) {
            icon = String.valueOf(src.getIconIndex());
            if (src.getIconIndex() > 0 && src.getIconIndex() < 10)
                icon = "00" + String.valueOf(icon);
            else if (src.getIconIndex() >= 10 && src.getIconIndex() < 100)
                icon = "0" + String.valueOf(icon);
        } else icon = "1";

        try {
            jsonDevice.put("category", groupId);
            jsonDevice.put("regStatus", src.getLiveData().getRegStatus());
            jsonDevice.put("deviceType", src.getDeviceType());
            jsonDevice.put("name", src.getLabel());
            jsonDevice.put("icon", icon); // Icon
            jsonDevice.put("dataTypeId", "2");
            // Starts as true and turns false only when the live data's deviceId is -1. That flag
            // then gates publishName, obsPswd, obsAllowed and, outside the listed device types,
            // ownPswd.
            boolean deviceRegistered = true;

            if (src.getSync().getTargetId() == -1) {
                jsonDevice.put("tempId", nextTempId);
                src.getSync().setTempId(nextTempId);
                nextTempId++;
            }
            else
                jsonDevice.put("targetId", src.getSync().getTargetId());

            // deviceId is written only when it is not -1; for an unregistered device the key is
            // absent rather than sent as -1.
            if (src.getLiveData().getDeviceId() != -1)
                jsonDevice.put("deviceId", src.getLiveData().getDeviceId());
            else
                deviceRegistered = false;

            if (deviceRegistered) {
                if (src.getLiveData().getPublishName() != null)
                    jsonDevice.put("publishName", src.getLiveData().getPublishName());
            }

            // The tracker's title is sent under phoneNumber and left out when null.
            if (src.getTitle() != null)
                jsonDevice.put("phoneNumber", src.getTitle());

            // Some device types send the owner password even when not registered
            if ((deviceRegistered && src.getLiveData().getOwnerPassword() != null) ||
                    ((src.getDeviceType() == 36 ||
                            src.getDeviceType() == 16 ||
                            src.getDeviceType() == 46 ||
                            src.getDeviceType() == 19) &&
                            src.getLiveData().getOwnerPassword() != null))
                jsonDevice.put("ownPswd", src.getLiveData().getOwnerPassword());

            // For example, an unregistered type-16 device with both passwords set gets ownPswd
            // through the device-type branch above but no obsPswd.
            if (deviceRegistered && src.getLiveData().getObserverPassword() != null)
                jsonDevice.put("obsPswd", src.getLiveData().getObserverPassword());

            // obsAllowed is always present: "1" only when the device is registered and observation
            // is allowed, otherwise "0".
            if (deviceRegistered && src.getLiveData().isObservationAllowed())
                jsonDevice.put("obsAllowed", "1");
            else jsonDevice.put("obsAllowed", "0");

            } catch (final JSONException je){}
            return jsonDevice;
    }

    /**
     * Wraps the given id string under the key targetId. The value stays a string here, whereas the
     * other builders put targetId as the number from the sync record.
     */
    public static JSONObject toTargetIdJson(final String targetId) {
        final JSONObject jsonSerialNum = new JSONObject();

        try {
            jsonSerialNum.put("targetId", targetId);
        }catch (final JSONException je){}
        return jsonSerialNum;
    }

}
