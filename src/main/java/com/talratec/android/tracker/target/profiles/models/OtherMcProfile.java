/*
 * Singleton profile for the Other MC target with type id 13. Its description can be replaced at
 * runtime, while getProfileName stays fixed.
 */
package com.talratec.android.tracker.target.profiles.models;

import com.talratec.android.tracker.target.profiles.TargetProfile;

/**
 * Other MC target profile
 * <p/>
 * The description can be overwritten with a custom name.
 */
public final class OtherMcProfile extends TargetProfile {
    private static OtherMcProfile instance = null;
    /**
     * Null means the default label is used. The instance is shared, so a name set through
     * setCustomName applies to every caller.
     */
    private String customName = null;

    private OtherMcProfile() {
    }

    /**
     * @return Instance for this profile
     */
    public static OtherMcProfile getInstance() {
        if (instance == null) {
            instance = new OtherMcProfile();
        }

        return instance;
    }


    @Override
    public final String getDescription() {
        // While no custom name has been set, the fixed label "Other MC" is returned.
        if (customName == null) {
            return "Other MC";
        } else {
            return customName;
        }
    }

    /**
     * Passing null restores the default description.
     */
    public final void setCustomName(String name) {
        customName = name;
    }

    @Override
    public final String getProfileName() {
        return "Other MC";
    }

    @Override
    public final int getId() {
        return 13;
    }

    @Override
    public final String getHelpUrl() {
        return null;
    }
}
