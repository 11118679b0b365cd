/*
 * Singleton profile for the MyWay Navigator Pro target with type id 1. It differs from the base
 * only by enabling SMS support.
 */
package com.talratec.android.tracker.target.profiles.models;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * MyWay Navigator Pro target profile
 */
public final class MyWayNavigatorProfile extends TargetProfile {
    private static MyWayNavigatorProfile instance = null;

    private MyWayNavigatorProfile() {
        // legacy is already false in the base; smsSupported changes from false to true.
        legacy = false;
        smsSupported = true;
    }

    /**
     * @return Instance for this profile
     */
    public static MyWayNavigatorProfile getInstance() {
        // The instance is created on the first call and reused after that.
        if (instance == null) {
            instance = new MyWayNavigatorProfile();
        }

        return instance;
    }


    @Override
    public final String getProfileName() {
        return "MyWay Navigator Pro";
    }

    @Override
    public final String getDescription() {
        return "MyWay Navigator Pro";
    }

    @Override
    public final int getId() {
        return 1;
    }

    @Override
    public final String getHelpUrl() {
        return null;
    }
}
