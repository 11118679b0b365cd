/*
 * Builds an explicit LiveService intent that asks for a device's user name, choosing the action
 * from the device type.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

public class GetDeviceUserNameIntent extends Intent{

    public GetDeviceUserNameIntent(Context context, String deviceID,String password, String type){
        super(context, LiveService.class);
        // "MC" or "TD" in any letter case selects the matching action.
        if(type.equalsIgnoreCase("MC")){
            setAction("com.talratec.android.live.GET_USERNAME_MC");
        }else if(type.equalsIgnoreCase("TD")){
            setAction("com.talratec.android.live.GET_USERNAME_TD");
        }
        putExtra("phonenumber",deviceID);        
        // The password is stored under "productcode" and the device id under "phonenumber".
        putExtra("productcode",password);  
        putExtra("devicetype",type);
    }
}
