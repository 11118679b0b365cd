/*
 * Builds and queries a registry of tracker target profiles, with one instance per integer id, held
 * in memory after loading. loadDevices must run first; until then every lookup misses, because the
 * constructor only creates empty collections. It fills three structures together: id to profile,
 * prefixed name to id, and an ordered list of tracking-device descriptions. Names carry the prefix
 * "A" for ids 1–19 and "L" for ids 20–47. idFromName turns a name into an id, deviceById turns
 * that id into a profile, and nameForModel goes the other way, from a description to a profile
 * name.
 */
package com.talratec.android.tracker.target;

import android.content.Context;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.target.profiles.TargetProfile;
import com.talratec.android.tracker.target.profiles.models.BbarkProfile;
import com.talratec.android.tracker.target.profiles.models.BenefonProfile;
import com.talratec.android.tracker.target.profiles.models.LocatorProfile;
import com.talratec.android.tracker.target.profiles.models.MobileTrackerProfile;
import com.talratec.android.tracker.target.profiles.models.MyWayNavigatorProfile;
import com.talratec.android.tracker.target.profiles.models.OtherMcProfile;
import com.talratec.android.tracker.target.profiles.models.Pointer2007Profile;
import com.talratec.android.tracker.target.profiles.models.PointerForAndroidProfile;
import com.talratec.android.tracker.target.profiles.models.PointerGps2008Profile;
import com.talratec.android.tracker.target.profiles.models.PointerMagnumProfile;
import com.talratec.android.tracker.target.profiles.models.TrackerHunterProfile;
import com.talratec.android.tracker.target.profiles.models.TrackerForAndroidProfile;
import com.talratec.android.tracker.target.profiles.models.TrackerForIphoneProfile;
import com.talratec.android.tracker.target.profiles.models.TrackerHunter3Profile;
import com.talratec.android.tracker.target.profiles.models.TrackerMyWayProfile;
import com.talratec.android.tracker.target.profiles.models.TrackerWebProfile;
import com.talratec.android.tracker.target.profiles.models.UltrapointMcProfile;
import com.talratec.android.tracker.target.devices.ArtemisProfile;
import com.talratec.android.tracker.target.devices.BbarkTdProfile;
import com.talratec.android.tracker.target.devices.BoazuProfile;
import com.talratec.android.tracker.target.devices.G1000Profile;
import com.talratec.android.tracker.target.devices.G400Profile;
import com.talratec.android.tracker.target.devices.G400fi2013Profile;
import com.talratec.android.tracker.target.devices.G400iProfile;
import com.talratec.android.tracker.target.devices.G500Profile;
import com.talratec.android.tracker.target.devices.G500Profile2013;
import com.talratec.android.tracker.target.devices.G500fi2013Profile;
import com.talratec.android.tracker.target.devices.P200Profile;
import com.talratec.android.tracker.target.devices.Pointer2005Profile;
import com.talratec.android.tracker.target.devices.Pointer2008Profile;
import com.talratec.android.tracker.target.devices.PointerPm2013Device;
import com.talratec.android.tracker.target.devices.PointerPmfi2013Device;
import com.talratec.android.tracker.target.devices.PointerProMagnumProfile;
import com.talratec.android.tracker.target.devices.TwigProtectorProfile;
import com.talratec.android.tracker.target.devices.UltrapointTdProfile;
import com.talratec.android.tracker.target.devices.OtherTdProfile;
import com.talratec.android.tracker.target.devices.PointerTta310xDevice;
import com.talratec.android.tracker.target.devices.SuperBoazuDevice;
import com.talratec.android.tracker.target.devices.SuperBoazuFi2013Device;
import com.talratec.android.tracker.target.devices.SupraDevice;
import com.talratec.android.tracker.target.devices.Tta310Device;
import com.talratec.android.tracker.target.devices.Tta310iDevice;
import com.talratec.android.tracker.target.devices.Tta310iaDevice;
import com.talratec.android.tracker.target.devices.Tta310vDevice;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Callers should build one instance, call loadDevices once, and then use the lookup methods.
 */
public final class DeviceRegistry implements TargetStatusCodes {
    /**
     * Key is the numeric id, value is the profile returned by that class's getInstance(); a second
     * put with the same id replaces the earlier profile.
     */
    private final Hashtable<Integer, TargetProfile> devicesById;
    /**
     * Keys are the name with a one-letter prefix, so the same bare name can map to two ids: "A" +
     * name for the mobile-client ids 1–19 and "L" + name for the tracking-device ids 20–47.
     */
    private final Hashtable<String, Integer> idsByName;
    protected ArrayList<String> extraNames;
    /**
     * Holds getDescription() of each "L" profile in the order loadDevices adds them, 26 of the 28;
     * Ultrapoint TD and Bbark TD are left out.
     */
    private final ArrayList<String> deviceNames;

    /**
     * Registers 18 "A" entries and 28 "L" entries. The result is true on every path, since no
     * branch returns anything else. A second call overwrites the same hashtable keys but appends
     * all 26 descriptions to deviceNames again.
     */
    public final boolean loadDevices(Context c) {
        TargetProfile t;
        // Sets the display names of the Other MC and Other TD profiles from the app's string
        // resources before the profiles are added to the tables below.
        OtherMcProfile otherMc = OtherMcProfile.getInstance();
        String otherMcName = c.getString(R.string.general_device_type_other_mc);
        if (otherMcName != null) {
            otherMc.setCustomName(otherMcName);
        }
        OtherTdProfile otherTd = OtherTdProfile.getInstance();
        String otherTdName = c.getString(R.string.general_device_type_other_td);
        if (otherTdName != null) {
            otherTd.setCustomName(otherTdName);
        }
        // Mobile client profiles, keyed by name with prefix "A"

        devicesById.put(Integer.valueOf(11),
                com.talratec.android.tracker.target.profiles.models.BoazuProfile.getInstance());
        // For example, idFromName("Tracker Boazu", false) looks up "ATracker Boazu" and returns
        // 11.
        idsByName.put("A" + "Tracker Boazu",
                Integer.valueOf(11));

        devicesById.put(Integer.valueOf(8), BenefonProfile.getInstance());
        idsByName.put("A" + "Benefon ESC!",
                Integer.valueOf(8));

        // Locator Device
        devicesById.put(Integer.valueOf(5), LocatorProfile.getInstance());
        idsByName.put("A" + "Locator",
                Integer.valueOf(5));

        devicesById.put(Integer.valueOf(4), MobileTrackerProfile.getInstance());
        idsByName.put("A" + "Mobile Tracker",
                Integer.valueOf(4));

        devicesById.put(Integer.valueOf(1), MyWayNavigatorProfile.getInstance());
        idsByName.put("A" + "MyWay Navigator Pro",
                Integer.valueOf(1));

        // The same profile is reached by id 13 and by the name key "AOther MC".
        devicesById.put(Integer.valueOf(13), OtherMcProfile.getInstance());

        idsByName.put("A" + "Other MC",
                Integer.valueOf(13));

        devicesById.put(Integer.valueOf(7), Pointer2007Profile.getInstance());
        idsByName.put("A" + "Pointer 2007",
                Integer.valueOf(7));

        devicesById.put(Integer.valueOf(6), PointerGps2008Profile.getInstance());
        idsByName.put("A" + "Pointer GPS 2008",
                Integer.valueOf(6));

        // This is the models PointerMagnumProfile. The devices class of the same simple name is
        // registered separately as id 27 under "LPointer Magnum Collar".
        devicesById.put(Integer.valueOf(10),
                PointerMagnumProfile.getInstance());
        idsByName.put("A" + "Pointer Magnum",
                Integer.valueOf(10));

        devicesById.put(Integer.valueOf(9),
                TrackerHunterProfile.getInstance());
        idsByName.put("A" + "Tracker Hunter",
                Integer.valueOf(9));

        devicesById.put(Integer.valueOf(12),
                TrackerHunter3Profile.getInstance());
        idsByName.put("A" + "Tracker Hunter 3",
                Integer.valueOf(12));

        devicesById.put(Integer.valueOf(14),
                TrackerForAndroidProfile.getInstance());
        idsByName.put("A" + "Tracker for Android",
                Integer.valueOf(14));

        devicesById.put(Integer.valueOf(15),
                PointerForAndroidProfile.getInstance());
        idsByName.put("A" + "Pointer for Android",
                Integer.valueOf(15));

        devicesById.put(Integer.valueOf(3),
                TrackerMyWayProfile.getInstance());
        idsByName.put("A" + "Tracker MyWay",
                Integer.valueOf(3));

        devicesById.put(Integer.valueOf(17),
                TrackerWebProfile.getInstance());
        idsByName.put("A" + "Tracker Webtracking",
                Integer.valueOf(17));

        devicesById.put(Integer.valueOf(18),
                TrackerForIphoneProfile.getInstance());
        idsByName.put("A" + "Tracker for iPhone",
                Integer.valueOf(18));

        devicesById.put(Integer.valueOf(16),
                UltrapointMcProfile.getInstance());
        idsByName.put("A" + "Ultrapoint MC",
                Integer.valueOf(16));

        devicesById.put(Integer.valueOf(19),
                BbarkProfile.getInstance());
        idsByName.put("A" + "Bbark MC",
                Integer.valueOf(19));

        // Tracking devices, keyed by name with prefix "L"; their descriptions are listed in deviceNames

        // Artemis
        {
            // Each tracking-device block follows the same pattern: take the profile, store it
            // under its id, map "L" + name to that id, then append its description. The block
            // order sets the order of deviceNames.
            t = ArtemisProfile.getInstance();
            devicesById.put(Integer.valueOf(45), t);
            idsByName.put("L" + "Artemis",
                    Integer.valueOf(45));
            // Since nameForModel compares descriptions from devicesById rather than this list,
            // dropping this line would only change what getDeviceNames returns.
            deviceNames.add(t.getDescription());
        }
        // Supra
        {
            t = SupraDevice.getInstance();
            devicesById.put(Integer.valueOf(44), t);
            idsByName.put("L" + "Supra",
                    Integer.valueOf(44));
            deviceNames.add(t.getDescription());
        }
        // G1000
        {
            t = G1000Profile.getInstance();
            devicesById.put(Integer.valueOf(42), t);
            idsByName.put("L" + "G1000",
                    Integer.valueOf(42));
            deviceNames.add(t.getDescription());
        }
        // G500FI 2013
        {
            t = G500fi2013Profile.getInstance();
            devicesById.put(Integer.valueOf(38), t);
            idsByName.put("L" + "G500FI 2013",
                    Integer.valueOf(38));
            deviceNames.add(t.getDescription());
        }

        // G500 2013
        {
            t = G500Profile2013.getInstance();
            devicesById.put(Integer.valueOf(37), t);
            idsByName.put("L" + "G500 2013",
                    Integer.valueOf(37));
            deviceNames.add(t.getDescription());
        }

        // G500
        {
            t = G500Profile.getInstance();
            devicesById.put(Integer.valueOf(32), t);
            idsByName.put("L" + "G500",
                    Integer.valueOf(32));
            deviceNames.add(t.getDescription());
        }
        // G400FI 2013
        {
            t = G400fi2013Profile.getInstance();
            devicesById.put(Integer.valueOf(39), t);
            idsByName.put("L" + "G400FI 2013",
                    Integer.valueOf(39));
            deviceNames.add(t.getDescription());
        }

        // G400i
        {
            t = G400iProfile.getInstance();
            devicesById.put(Integer.valueOf(35), t);
            idsByName.put("L" + "G400i",
                    Integer.valueOf(35));
            deviceNames.add(t.getDescription());
        }

        // G400
        {
            t = G400Profile.getInstance();
            devicesById.put(Integer.valueOf(26), t);
            idsByName.put("L" + "G400",
                    Integer.valueOf(26));
            deviceNames.add(t.getDescription());
        }

        // Super Boazu

        {
            t = SuperBoazuDevice.getInstance();
            devicesById.put(Integer.valueOf(34), t);
            idsByName.put("L" + "Super Boazu",
                    Integer.valueOf(34));
            deviceNames.add(t.getDescription());
        }

        // Super Boazu FI 2013
        {
            t = SuperBoazuFi2013Device.getInstance();
            devicesById.put(Integer.valueOf(43), t);
            idsByName.put("L" + "Super Boazu FI 2013",
                    Integer.valueOf(43));
            deviceNames.add(t.getDescription());
        }

        // Boazu
        {
            // This is the devices BoazuProfile, id 30. The models BoazuProfile of the same simple
            // name is id 11, under "ATracker Boazu".
            t = BoazuProfile.getInstance();
            devicesById.put(Integer.valueOf(30), t);
            idsByName.put("L" + "Boazu",
                    Integer.valueOf(30));
            deviceNames.add(t.getDescription());
        }

        // PMFI 2013
        {
            t = PointerPmfi2013Device.getInstance();
            devicesById.put(Integer.valueOf(40), t);
            idsByName.put("L"
                            + "Pointer PMFI 2013",
                    Integer.valueOf(40));
            deviceNames.add(t.getDescription());
        }

        // PM 2013
        {
            t = PointerPm2013Device.getInstance();
            devicesById.put(Integer.valueOf(41), t);
            idsByName.put("L"
                            + "Pointer PM 2013",
                    Integer.valueOf(41));
            deviceNames.add(t.getDescription());
        }

        // Pointer Pro Magnum
        {
            t = PointerProMagnumProfile.getInstance();
            devicesById.put(Integer.valueOf(33), t);
            idsByName.put("L"
                            + "Pointer Pro Magnum",
                    Integer.valueOf(33));
            deviceNames.add(t.getDescription());
        }

        // Other TD
        {
            t = OtherTdProfile.getInstance();
            devicesById.put(Integer.valueOf(31), t);
            idsByName.put("L" + "Other TD",
                    Integer.valueOf(31));
            deviceNames.add(t.getDescription());
        }

        // P200
        {
            t = P200Profile.getInstance();
            devicesById.put(Integer.valueOf(29), t);
            idsByName.put("L"
                            + "P200",
                    Integer.valueOf(29));
            deviceNames.add(t.getDescription());
        }

        // Pointer 2005
        {
            t = Pointer2005Profile.getInstance();
            devicesById.put(Integer.valueOf(25), t);
            idsByName.put("L"
                            + "Pointer 2005",
                    Integer.valueOf(25));
            deviceNames.add(t.getDescription());
        }

        // Twig protector
        {
            t = TwigProtectorProfile.getInstance();
            devicesById.put(Integer.valueOf(47), t);
            idsByName.put("L"
                            + "Twig protector",
                    Integer.valueOf(47));
            deviceNames.add(t.getDescription());
        }

        // Pointer 2008
        {
            t = Pointer2008Profile.getInstance();
            devicesById.put(Integer.valueOf(28), t);
            idsByName.put("L"
                            + "Pointer 2008",
                    Integer.valueOf(28));
            deviceNames.add(t.getDescription());
        }

        // Pointer Magnum Collar
        {
            // The fully qualified name selects the devices PointerMagnumProfile, not the imported
            // models class used for id 10.
            t = com.talratec.android.tracker.target.devices.PointerMagnumProfile.getInstance();
            devicesById.put(Integer.valueOf(27), t);
            idsByName.put("L"
                            + "Pointer Magnum Collar",
                    Integer.valueOf(27));
            deviceNames.add(t.getDescription());
        }

        // Pointer TTA310x
        {
            t = PointerTta310xDevice.getInstance();
            devicesById.put(Integer.valueOf(24), t);
            idsByName.put("L"
                            + "Pointer TTA310x",
                    Integer.valueOf(24));
            deviceNames.add(t.getDescription());
        }

        // TTA-310
        {
            t = Tta310Device.getInstance();
            devicesById.put(Integer.valueOf(20), t);
            idsByName.put("L"
                            + "TTA-310",
                    Integer.valueOf(20));
            deviceNames.add(t.getDescription());
        }

        // TTA310i
        {
            t = Tta310iDevice.getInstance();
            devicesById.put(Integer.valueOf(21), t);
            idsByName.put("L"
                            + "TTA310i",
                    Integer.valueOf(21));
            deviceNames.add(t.getDescription());
        }

        // TTA310ia
        {
            t = Tta310iaDevice.getInstance();
            devicesById.put(Integer.valueOf(22), t);
            idsByName.put("L"
                            + "TTA310ia",
                    Integer.valueOf(22));
            deviceNames.add(t.getDescription());
        }
        // TTA310v
        {
            t = Tta310vDevice.getInstance();
            devicesById.put(Integer.valueOf(23), t);
            idsByName.put("L"
                            + "TTA310v",
                    Integer.valueOf(23));
            deviceNames.add(t.getDescription());
        }

        // Registered without a description in deviceNames

        devicesById.put(Integer.valueOf(36),
                UltrapointTdProfile.getInstance());
        // With no deviceNames entry, these two are still found by idFromName, deviceById and
        // nameForModel, but are absent from getDeviceNames.
        idsByName.put("L" + "Ultrapoint TD",
                Integer.valueOf(36));

        devicesById.put(Integer.valueOf(46),
                BbarkTdProfile.getInstance());
        idsByName.put("L" + "Bbark TD",
                Integer.valueOf(46));

        // Returns true without checking any of the puts above.
        return true;
    }

    /**
     * All four collections start empty, so lookups return -1 or null until loadDevices fills them.
     */
    public DeviceRegistry() {
        // Device by id dictionary
        this.devicesById = new Hashtable<Integer, TargetProfile>();

        // Device id by name dictionary
        this.idsByName = new Hashtable<String, Integer>();

        //Extra names
        this.extraNames = new ArrayList<String>();

        deviceNames = new ArrayList<String>();
    }

    /**
     * The profileName argument must not be null, because indexOf would throw. For example,
     * ("G500_2", true) is cut to "G500", looked up as "LG500", and returns 32; ("G500", false)
     * looks up "AG500", which is not registered, and returns -1.
     */
    public final int idFromName(String profileName, boolean isCollar) {
        // Only the text before the first underscore counts, so anything after it is ignored; "_x"
        // becomes an empty name, which matches no key.
        int p = profileName.indexOf('_');
        if (p != -1) {
            profileName = profileName.substring(0, p);
        }

        // The flag only picks the prefix, so a name registered under one prefix is not found under
        // the other.
        if (isCollar) {
            Integer id = this.idsByName.get("L" + profileName);
            if (id != null) {
                return id.intValue();
            }
        } else {
            Integer id = this.idsByName.get("A" + profileName);
            if (id != null) {
                return id.intValue();
            }
        }
        // -1 lies outside both id ranges used here, so a caller passing it to deviceById gets
        // null.
        return -1;
    }

    /**
     * Returns null for any id that loadDevices did not register, including -1 from a failed
     * idFromName.
     */
    public final TargetProfile deviceById(int id) {
        if (this.devicesById.containsKey(Integer.valueOf(id))) {
            return this.devicesById.get(Integer.valueOf(id));
        }
        return null;
    }

    /**
     * Matches only profiles whose getId() is in 20–47, comparing getDescription() to
     * devDescription without regard to case, and returns that profile's getProfileName(). It
     * returns null when nothing matches.
     */
    public final String nameForModel(String devDescription) {
        String type = null;
        // Hashtable enumeration order is not defined, so if two tracking profiles had descriptions
        // equal ignoring case, either one could be returned.
        Enumeration e = this.devicesById.elements();
        while (e != null && e.hasMoreElements()) {
            TargetProfile p = (TargetProfile)e.nextElement();
            // The type comes from the profile's own getId(), not from its key in devicesById. IDs
            // 1–19 give "MC" and are skipped; 20–47 give "TD"; anything else gives null and is
            // skipped.
            if (p.getId() > 0 && p.getId() <= 19) {
                type = "MC";
            } else if (p.getId() >= 20 && p.getId() <= 47) {
                type = "TD";
            } else {
                type = null;
            }
            // For example, a profile with getId() 32 is "TD", so it is returned when its
            // description equals devDescription, even if the letters differ in case.
            if (p != null && type != null && type.equalsIgnoreCase("TD") && p.getDescription().equalsIgnoreCase(devDescription)) {
                return p.getProfileName();
            }

        }
        return null;
    }

    /**
     * Returns the registry's own list rather than a copy, so a caller that adds or removes entries
     * changes what later callers see.
     */
    public final ArrayList<String> getDeviceNames() {
        return deviceNames;
    }
}
