/*
 * Runs on the Handler's thread and turns numeric message codes into calls on the shared MapView:
 * redraws, recentering, zoom steps and scale updates. After each code is handled, the bundle's
 * "longNote" text is shown as a toast unless that case cleared showNote, so each case only decides
 * whether the note is suppressed.
 */
package com.talratec.android.tracker.map.draw;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talratec.android.tracker.map.MapConstants;
import com.talratec.android.tracker.views.MapView;

final public class MapViewHandler extends Handler implements MapConstants
{

    private final MapView mapView;

    public MapViewHandler(MapView mapView)
    {
        super();
        this.mapView = mapView;
    }

    /**
     * When showOnMap is true the map is only notified of a change and msg itself is not shown;
     * otherwise msg goes to a toast.
     */
    public final void showMessage(String msg, boolean showOnMap)
    {
        if (showOnMap)
        {
            mapView.notifyMapChanged();
        }
        else
        {
            mapView.showToast(msg);
        }
    }

    @Override
    public final void handleMessage(Message msg)
    {
        Bundle params = msg.getData();
        // A case clears this to suppress the trailing "longNote" toast; codes not listed in the
        // switch keep it true.
        boolean showNote = true;

        switch(msg.what)
        {
            case 4:
            {
                if (params != null)
                {
                    boolean changeLevel = params.getBoolean("zoomToNextLevel", true);
                    boolean showOnMap = params.getBoolean("showError", false);
                    // The zoom is tried whenever the flag is set, even when showError is true;
                    // only a successful zoom without showError hides the note.
                    if (changeLevel && mapView.zoomToNextLevel() && !showOnMap)
                        showNote = false;
                }
                break;
            }
            case 2:
            case 5:
            {
                mapView.invalidate();
                break;
            }
            case 10:
            {
                mapView.invalidate();
                mapView.centerOnMap();
                break;
            }
            case 6:
            case 12:
            {
                showNote = false;
                break;
            }
            case 8:
            {
                boolean changeLevel = params.getBoolean("zoomToNextLevel", true);
                // Unlike code 4, the zoom is not even attempted when showError is set, so the note
                // is then shown.
                if (!params.getBoolean("showError", false) && changeLevel)
                {
                    if (mapView.zoomToNextLevel())
                        showNote = false;
                }
                break;
            }
            case 9:
            {
                // The note is still shown after this zoom, whether or not the zoom succeeds.
                if (params != null && params.getBoolean("zoomToNextLevel", true))
                    mapView.zoomToNextLevel();  
                break;
            }
            case 3:
            {
                mapView.onScaleChanged();
                break;
            }

        }
        if (showNote && params != null)
        {
            String msgLong = params.getString("longNote");
            if (msgLong != null)
            {
                mapView.showToast(msgLong);
            }
        }
    }
}
