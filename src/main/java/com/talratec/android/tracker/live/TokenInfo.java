/*
 * Exposes the account id and token that a token holder supplies.
 */
package com.talratec.android.tracker.live;

public interface TokenInfo {
    public String getAccountId();
    public String getToken();
}
