package com.talratec.android.tracker.utils;

public interface ConnectionChecker {


    boolean isConnected();

}
