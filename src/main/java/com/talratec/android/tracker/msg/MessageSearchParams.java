package com.talratec.android.tracker.msg;

import android.content.Context;

import com.talratec.android.tracker.TRSWApplication;

/**
 * Search parameters have two modes. Mode 1 is a free-text query. Mode 0 is "direct" and targets a
 * single address with a label.
 */
public final class MessageSearchParams {
    
    private final Context   context;
    private final int       mode;
    
    /**
     * Fields that do not belong to the active mode stay null.
     */
    private String          address         = null;
    private String          alias           = null;
    private String          query           = null;
    
    /**
     * The name, number, group and count fields are never assigned in this class, so they stay null
     * or 0.
     */
    private String          name            = null;
    private String          number          = null;
    private String          group           = null;
    private String          label           = null;
    
    private int             count;
    
    public MessageSearchParams(Context context, String query) {
        
        this.context = context;
        this.query = query;
        
        this.mode = 1;
    }

    public MessageSearchParams(Context context, String address, String label) {
        
        this.context = context;
        this.address = address;
        this.label = label;
        
        this.mode = 0;
    }
    
    public final String getQuery() {
        
        return this.query;
    }

    public final boolean isDirectMode() {

        return (this.mode == 0);
    }
    
    public final String getAddress() {

        return this.address;
    }
    
    public final String getLabel() {
        
        return this.label;
    }
    
    public final String getName() {

        return this.name;
    }
    
    public final String getNumber() {

        return this.number;
    }
    
    public final String getGroup() {

        return this.group;
    }
    
    public final int getCount() {
        
        return count;
    }
    
    /**
     * The array order is address, name, group, number, then the license result for the address.
     * Callers depend on these positions. The license manager is called each time this runs.
     */
    public final String[] getGroupValues() {
        
        return new String[] {
                this.address,
                this.name,
                this.group,
                this.number,
                TRSWApplication.getLicenseManager().checkLicense(this.address)
        };
    }
}
