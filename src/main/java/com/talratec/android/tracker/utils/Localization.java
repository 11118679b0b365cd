package com.talratec.android.tracker.utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public final class Localization {


    private Hashtable<String, String> strings;
    private ArrayList<String> orderedKeys;
    private boolean loaded = false;
    private Hashtable<String, String> valueTable;


    public final void setStrings(Hashtable<String, String> strings) {
        this.strings = strings;
    }


    public final void setLocalization(ArrayList<String> orderedKeys, Hashtable<String, String> valueTable) {
        this.orderedKeys = orderedKeys;
        this.valueTable = valueTable;
        this.loaded = true;
    }


    public final String getString(String key) {
        if (strings != null) {
            return strings.get(key);
        } else {
            return "<< LOCALISATION ERROR >>";
        }
    }


    public final String getStringAt(int index) {
        if (orderedKeys != null)
            return orderedKeys.get(index);
        else
            return null;
    }


    public final boolean isLoaded() {
        return loaded;
    }


    public final ArrayList<String> getValues() {
        ArrayList<String> list = null;
        if (valueTable != null) {
            Iterator it = valueTable.entrySet().iterator();
            list = new ArrayList<>();
            while (it.hasNext()) {
                String str = (String) ((Map.Entry) it.next()).getValue();
                list.add(str);
            }
        }
        return list;
    }
}
