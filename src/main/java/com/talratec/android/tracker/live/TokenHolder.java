/*
 * Keeps the live login token with its expiry and level, plus the account id, extras and flags, in
 * memory; no setter checks its input. isValid compares the expiry, in seconds since the epoch,
 * against the clock.
 */
package com.talratec.android.tracker.live;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.talratec.android.tracker.TrackerConstants;

import org.slf4j.LoggerFactory;

/**
 * Holds the live service token and related account data.
 */
public final class TokenHolder implements TokenInfo {
    /**
     * Null when TrackerConstants.loggingEnabled is false.
     */
    private final org.slf4j.Logger logger = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("LiveTokenData") : null;

    private Bundle extras = null;
    private String token = null;
    /**
     * In seconds since the epoch; the default of 0 keeps isValid false until storeToken sets a
     * later time.
     */
    private long expiry = 0L;
    private int level = 0;
    private boolean flagged = false;
    private SharedPreferences prefs = null;
    private boolean enabled = false;
    private String accountId = null;

    public TokenHolder() {
        // nop
    }

    public final void setEnabled(boolean e) {
        enabled = e;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getAccountId() {
        return accountId;
    }

    public final void storeToken(String aToken, long anExpiry, int level) {
        token = aToken;
        expiry = anExpiry;
        this.level = level;
    }

    public final void setAccountId(String anAccountId) {
        accountId = anAccountId;
    }

    public final void setExtras(Bundle bundle) {
        extras = bundle;
    }

    public final void setFlagged(boolean flag) {
        flagged = flag;
    }

    public final boolean isValid() {
        // Example: with expiry set to the current second plus 3600, this returns true for one hour
        // and false from then on.
        return System.currentTimeMillis() / 1000L < expiry;
    }

    public final int getLevel() {
        return level;
    }

    @Override
    public final String getToken() {
        return token;
    }

    public final long getExpiry() {
        return expiry;
    }

    public final boolean isFlagged() {
        return flagged;
    }

    public final Bundle getExtras() {
        return extras;
    }
}
