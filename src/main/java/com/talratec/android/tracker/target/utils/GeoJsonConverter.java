/*
 * Turns parsed GeoJSON features and server JSON objects into the app's target models: line tracks,
 * area tracks, polygon tracks, point markers and tracker devices, plus lists of id pairs. Each
 * feature converter first reads the shared sync fields through parseSyncData and then reads its
 * own string-valued properties. It then builds the model, copies the sync data into it and adds
 * points taken from the geometry. Property values are expected as JSON strings, and numbers are
 * parsed from that text. Point timestamps are the server time plus a running counter, so the
 * points keep their input order.
 */
package com.talratec.android.tracker.target.utils;

import android.content.Context;
import android.os.Bundle;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.target.TargetStatusCodes;
import com.talratec.android.tracker.target.model.BasicTracker;
import com.talratec.android.tracker.target.model.LegacyTracker;
import com.talratec.android.tracker.target.model.ObservationBook2;
import com.talratec.android.tracker.target.model.LocatedTarget;
import com.talratec.android.tracker.target.model.TrackerBase;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.geojson.Feature;
import com.talratec.android.tracker.target.utils.geojson.Geometry;
import com.talratec.android.tracker.target.utils.geojson.LineString;
import com.talratec.android.tracker.target.utils.geojson.MultiLineString;
import com.talratec.android.tracker.target.utils.geojson.MultiPolygon;
import com.talratec.android.tracker.target.utils.geojson.Point;
import com.talratec.android.tracker.target.utils.geojson.Polygon;
import com.talratec.android.tracker.target.utils.geojson.Position;
import com.talratec.android.tracker.target.utils.geojson.Ring;
import com.talratec.android.tracker.utils.GeoPoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All converters are static and read no instance state; getInstance only hands out one shared
 * object.
 */
public final class GeoJsonConverter implements TargetStatusCodes {

	private static GeoJsonConverter singleton;
	
	private GeoJsonConverter() {
		super();
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static GeoJsonConverter getInstance() {
		if (singleton == null) singleton = new GeoJsonConverter();
	    return singleton;
	}
    
    
    /**
     * Builds an {ownerId, targetId} pair for every element of the array, and a null array gives an
     * empty list. An element that is not a JSON object is skipped by the catch. A pair whose keys
     * are missing is still added, with null in the missing slots.
     */
    public static ArrayList<String[]> parseOwnerTargetPairs(final JSONArray jsonArray) {
    	final ArrayList<String[]> retval = new ArrayList<>();
       	if (jsonArray != null) {
       		for (int i = 0; i < jsonArray.length(); i++)
       		try {
       			retval.add(parseOwnerTarget(jsonArray.getJSONObject(i)));
			} catch (JSONException e) {			}
       	}
		return retval;
    }
    
    /**
     * Works like parseOwnerTargetPairs but pairs tempId with targetId, so slot 0 holds the
     * temporary id.
     */
    public static ArrayList<String[]> parseTempTargetPairs(final JSONArray jsonArray) {
    	final ArrayList<String[]> retval = new ArrayList<>();
       	if (jsonArray != null) {
       		for (int i = 0; i < jsonArray.length(); i++)
       		try {
       			retval.add(parseTempTarget(jsonArray.getJSONObject(i)));
			} catch (JSONException e) {			}
       	}
		return retval;
    }
    
    /**
     * Converts a line feature into a track. A LineString becomes one continuous point list. A
     * MultiLineString becomes one TrackData segment per line string. Any other geometry, or none,
     * gives a track without points.
     */
    public static ObservationBook2 toTrack(final Feature source) {
        final Geometry geometry = source.getGeometry();
        final JSONObject jsonObject = source.getProperties();
        
        String name = null, description = null;
        int lineStyle = -1;
        boolean isClosed = false;
        boolean isRoute = false;
        SyncData sync = null;

        // Both catches swallow the error, so a bad value stops reading at that property and keeps
        // the earlier ones. For example, lineStyle "x" keeps name, but description, closedLine and
        // asRoute are left unread.
        if (jsonObject != null)
        try {
        	sync = parseSyncData(jsonObject);
        	try {
        		if (jsonObject.has("name") && jsonObject.get("name") instanceof String)
        			name = jsonObject.getString("name");
        		if (jsonObject.has("lineStyle") && jsonObject.get("lineStyle") instanceof String)
        			lineStyle = Integer.parseInt(jsonObject.getString("lineStyle"));
            	if (jsonObject.has("description") && jsonObject.get("description") instanceof String)
            		description = jsonObject.getString("description");
                if (jsonObject.has("closedLine") && jsonObject.get("closedLine") instanceof String) {
                	String closedLine = jsonObject.getString("closedLine");
                	// Only the exact text "1" counts as true; "true" or "yes" leave the flag
                	// false.
                	isClosed = closedLine != null && closedLine.equalsIgnoreCase("1") ? true : false;
                }
                if (jsonObject.has("asRoute") && jsonObject.get("asRoute") instanceof String) {
                	String asRoute = jsonObject.getString("asRoute");
                	isRoute = asRoute != null && asRoute.equalsIgnoreCase("1") ? true : false;
                }
            } catch (NumberFormatException e) {        		
            } catch (JSONException e) {        			
            }            	
		} catch (NumberFormatException e) {        		
		}

        ObservationBook2 newTrack = null;
        final boolean isMultiLine = geometry != null && geometry.getType() == "MultiLineString" ? true : false; 
        // Chooses the kind for the constructor: closedLine "1" or any lineStyle of 10 or more
        // gives 7, otherwise asRoute "1" gives 5, and everything else gives 6. For example,
        // lineStyle 12 with closedLine "0" still gives 7.
        if (isClosed || lineStyle >= 10)
			newTrack = new ObservationBook2(7, name, isMultiLine);
        else
			if (isRoute)
				newTrack = new ObservationBook2(5, name, isMultiLine);
        	else
        		newTrack = new ObservationBook2(6, name, isMultiLine);
        	
        if (description != null) newTrack.setAddress(description);
        // sync is only assigned inside the guarded block, so copyFrom receives null when the
        // feature has no properties.
        newTrack.getSync().copyFrom(sync);
        // Maps lineStyle to the kind passed to onKindChanged. Styles 0 and 1 pass through, 2 and 3
        // are swapped, and 10 to 22 pass through. Anything else, including the default -1, becomes
        // 0.
        switch (lineStyle) {
	        case 0:
	        	newTrack.onKindChanged(0);
	        	break;
	        case 1:
	        	newTrack.onKindChanged(1);
	        	break;
	        case 2:
	        	newTrack.onKindChanged(3);
	        	break;
	        case 3:
	        	newTrack.onKindChanged(2);
	        	break;
	        default:
	        	switch (lineStyle) {
	    	        case 10:
	    	        	newTrack.onKindChanged(10);
	    	        	break;
	    	        case 11:
	    	        	newTrack.onKindChanged(11);
	    	        	break;
	    	        case 12:
	    	        	newTrack.onKindChanged(12);
	    	        	break;
	    	        case 13:
	    	        	newTrack.onKindChanged(13);
	    	        	break;
	    	        case 14:
	    	        	newTrack.onKindChanged(14);
	    	        	break;
	    	        case 15:
	    	        	newTrack.onKindChanged(15);
	    	        	break;
	    	        case 16:
	    	        	newTrack.onKindChanged(16);
	    	        	break;	    	        
	    	        case 17:
	    	        	newTrack.onKindChanged(17);
	    	        	break;
	    	        case 18:
	    	        	newTrack.onKindChanged(18);
	    	        	break;
	    	        case 19:
	    	        	newTrack.onKindChanged(19);
	    	        	break;
	    	        case 20:
	    	        	newTrack.onKindChanged(20);
	    	        	break;
	    	        case 21:
	    	        	newTrack.onKindChanged(21);
	    	        	break;
	    	        case 22:
	    	        	newTrack.onKindChanged(22);
	    	        	break;
	    	        default:
	    	        	newTrack.onKindChanged(0);
	    	        	break;
	    	        }
	        }
                
        if (geometry != null) {
            if (geometry.getType() == "LineString") {
                final java.util.List<Position> positions = ((LineString)geometry).getPositions();
                int index = 0;
	            for (int i = 0; i < positions.size(); i++) {
	            	final GeoPoint geopoint = new GeoPoint(positions.get(i).getLatitude(), positions.get(i).getLongitude());
    	            // Offsets run 1, 2, 3 and so on, so each point gets its own increasing time in
    	            // input order.
    	            final TrackPoint tPoint = new TrackPoint(256, geopoint, (TRSWApplication.getServerTime()+(++index)));
    	            newTrack.addPoint(tPoint);
	            }
            } else if (geometry.getType() == "MultiLineString") {
                final java.util.List<LineString> lineStrings = ((MultiLineString)geometry).getLineStrings();
                // The counter runs across all line strings, so timestamps keep rising from segment
                // to segment. For example, two strings of 3 points get offsets 1 to 3 and 4 to 6.
                int index = 0;
                TrackData trackData = new TrackData();
                boolean ended = false;
                for(int j = 0; j < lineStrings.size(); j++) {
                    java.util.List<Position> positions2 = lineStrings.get(j).getPositions();
		            for (int i = 0; i < positions2.size(); i++) {
		            	// A fresh TrackData is made at the first point after a segment ended, so
		            	// an empty trailing line string adds no segment.
		            	if (ended) {
			                trackData = new TrackData();
			                ended = false;
		            	}
		            	index++;
		            	// The last point of each line string is flagged true, and its segment is
		            	// then added to the track; every other point is flagged false.
		            	if (positions2.size() - 1 == i) {
			            	final GeoPoint geopoint = new GeoPoint(positions2.get(i).getLatitude(), positions2.get(i).getLongitude());
		            		final TrackPoint tPoint = new TrackPoint(256, geopoint, (TRSWApplication.getServerTime()+index), true);
		            		trackData.addPoint(tPoint);
			                newTrack.addTrackData(trackData);
			                ended = true;
		            	} else {		            			
			            	final GeoPoint geopoint = new GeoPoint(positions2.get(i).getLatitude(), positions2.get(i).getLongitude());
		            		final TrackPoint tPoint = new TrackPoint(256, geopoint, (TRSWApplication.getServerTime()+index), false);
		            		trackData.addPoint(tPoint);
		            	}
		            }
                }
            }
        }
        
        return newTrack;
    }

    /**
     * Builds an area track that has a single anchor point, the first position of the first ring.
     * The area properties are kept in a separate JSON object that goes to the constructor, and the
     * colours come from the resources of the given context. Returns null when the feature has no
     * properties or when a property read or number parse fails.
     */
    public static ObservationBook2 toAreaTrack(final Feature source, final Context context) {
        final Geometry geometry = source.getGeometry();
        final JSONObject jsonObject = source.getProperties();
        
        String name = null;
        ObservationBook2 newTrack = null;
        int lineStyle = 22;
        SyncData sync = null;
        JSONObject additional = new JSONObject();

        if (jsonObject != null) {
	        try {
	        	sync = parseSyncData(jsonObject);
	        	// Any JSONException from these reads makes the whole conversion return null, so
	        	// the properties must be readable as strings.
	        	if (source.getProperties().has("extId"))
	        		additional.put("areaId", source.getProperties().getString("extId"));
	        	if (source.getProperties().has("areaName")) {
	        		name = source.getProperties().getString("areaName");
	        		additional.put("areaName", name);
	        	}
	        	if (source.getProperties().has("clubName"))
	        		additional.put("clubName", source.getProperties().getString("clubName"));
	        	if (source.getProperties().has("saveDate"))
	        		additional.put("saveDate", source.getProperties().getString("saveDate"));
	        	if (source.getProperties().has("waterAreaSize"))
	        		additional.put("waterAreaSize", source.getProperties().getString("waterAreaSize"));
	        	if (source.getProperties().has("areaSize"))
	        		additional.put("areaSize", source.getProperties().getString("areaSize"));
	        	if (source.getProperties().has("huntingYear"))
	        		additional.put("huntingYear", source.getProperties().getString("huntingYear"));

		        final ArrayList<TrackPoint> points = new ArrayList<>();
		        
		        // only the first position of the first ring is taken
		        String geoType = geometry != null ? geometry.getType() : "";
		        // For any other geometry type the point list stays empty and the track is built
		        // without points.
		        if (geoType.equals("MultiPolygon")) {
			        	final List<Polygon> polygons = ((MultiPolygon)geometry).getPolygons();
			        	final TrackPoint tPoint = new TrackPoint(256, 
						    			    new GeoPoint(polygons.get(0).getRings().get(0).getPositions().get(0).getLatitude(),
							    			             polygons.get(0).getRings().get(0).getPositions().get(0).getLongitude()), 
									        TRSWApplication.getServerTime()+1);
			        	points.add(tPoint);
				} else if (geoType.equals("Polygon")) {
			        	final TrackPoint tPoint = new TrackPoint(256, 
			    			    new GeoPoint(((Polygon)geometry).getRings().get(0).getPositions().get(0).getLatitude(),
			        			             ((Polygon)geometry).getRings().get(0).getPositions().get(0).getLongitude()), 
			        			        TRSWApplication.getServerTime()+1);
			        	points.add(tPoint);
				}

		        // areaStyle falls back to 22 when the key is missing. A value of -1 is ignored, so
		        // lineStyle stays 22. Non-numeric text returns null through the outer
		        // NumberFormatException catch.
		        int extStyle = 22;
		        try {
		        	extStyle = Integer.parseInt(source.getProperties().getString("areaStyle"));
		        } catch (JSONException e) {        			
		        }
		        if (extStyle != -1) lineStyle = extStyle;

			    newTrack = new ObservationBook2(points, name, lineStyle, context.getResources().getColor(R.color.drawTrackInline), 
			    		           context.getResources().getColor(R.color.drawTrackOutline), additional);
			} catch (NumberFormatException e) {        		
				return null;
			} catch (JSONException e) {        			
				return null;
			}
      
		    // Sync data is applied only after construction; a NumberFormatException here is
		    // swallowed, so the track is still returned.
		    try {
				newTrack.setSync(sync);
			} catch (NumberFormatException e) {
			}
        }
                
        return newTrack;
    }
    
    /**
     * Builds a kind-7 polygon track whose points are the polygon vertices. A Polygon uses only its
     * first ring. A MultiPolygon appends every ring of every polygon, one after another, into the
     * same point list.
     */
    public static ObservationBook2 toPolygonTrack(final Feature source) {
        final Geometry geometry = source.getGeometry();
        final JSONObject jsonObject = source.getProperties();
        
        String name = null, description = null;
        int lineStyle = -1;
        SyncData sync = null;

        if (jsonObject != null)
        try {            
        	sync = parseSyncData(jsonObject);
        	try {
        		if (jsonObject.has("name") && jsonObject.get("name") instanceof String)
        			name = jsonObject.getString("name");
        		if (jsonObject.has("lineStyle") && jsonObject.get("lineStyle") instanceof String)
        			lineStyle = Integer.parseInt(jsonObject.getString("lineStyle"));
            	if (jsonObject.has("description") && jsonObject.get("description") instanceof String)
            		description = jsonObject.getString("description");
            } catch (NumberFormatException e) {        		
            } catch (JSONException e) {        			
            }            	
		} catch (NumberFormatException e) {        		
		}

        ObservationBook2 newTrack = null;
        // The track kind is always 7 here, whatever closedLine or asRoute say, because those
        // properties are not read.
        newTrack = new ObservationBook2(7, name, -1, -1);
        if (description != null)
        	newTrack.setAddress(description);
        newTrack.getSync().copyFrom(sync);
        // Same style mapping as in toTrack, except that unknown styles, including the default -1,
        // become -1 instead of 0.
        switch (lineStyle) {
	        case 0:
	        	newTrack.onKindChanged(0);
	        	break;
	        case 1:
		        newTrack.onKindChanged(1);
	        	break;
	        case 2:
		        newTrack.onKindChanged(3);
	        	break;
	        case 3:
		        newTrack.onKindChanged(2);
	        	break;
	        default:
	        	switch (lineStyle) {
	    	        case 10:
	 	                newTrack.onKindChanged(10);
	    	        	break;
	    	        case 11:
	    	            newTrack.onKindChanged(11);
	    	        	break;
	    	        case 12:
	    		        newTrack.onKindChanged(12);
	    	        	break;
	    	        case 13:
	    		        newTrack.onKindChanged(13);
	    	        	break;
	    	        case 14:
	    		        newTrack.onKindChanged(14);
	    	        	break;
	    	        case 15:
	    		        newTrack.onKindChanged(15);
	    	        	break;
	    	        case 16:
	    		        newTrack.onKindChanged(16);
	    	        	break;	    	        
	    	        case 17:
	    		        newTrack.onKindChanged(17);
	    	        	break;
	    	        case 18:
	    		        newTrack.onKindChanged(18);
	    	        	break;
	    	        case 19:
	    		        newTrack.onKindChanged(19);
	    	        	break;
	    	        case 20:
	    		        newTrack.onKindChanged(20);
	    	        	break;
	    	        case 21:
	    		        newTrack.onKindChanged(21);
	    	        	break;
	    	        case 22:
	    		        newTrack.onKindChanged(22);
	    	        	break;
	    	        default:
	    		        newTrack.onKindChanged(-1);
	    	        	break;
	    	        }
	        }
                
        if (geometry != null) {
            if (geometry.getType() == "Polygon") {
                final java.util.List<Position> positions =((Polygon)geometry).getRings().get(0).getPositions(); // we completely ignore here all rings after the first one
                int index = 0;
	            for (int i = 0; i < positions.size(); i++) {
		            	final GeoPoint geopoint = new GeoPoint(positions.get(i).getLatitude(), positions.get(i).getLongitude());
		                    final TrackPoint tPoint = new TrackPoint(256, geopoint, (TRSWApplication.getServerTime()+(++index)));
		                    newTrack.addPoint(tPoint);
	            }
            } else if (geometry.getType().equals("MultiPolygon")) {
                final java.util.List<Polygon> polygons = ((MultiPolygon)geometry).getPolygons();
                int index = 0;
                for(int i = 0; i < polygons.size(); i++) {
		            final java.util.List<Ring> rings = polygons.get(i).getRings();
		            for(int j = 0; j < rings.size(); j++) {
		            	final java.util.List<Position> positions = rings.get(j).getPositions();
		            	// The counter keeps rising across rings and polygons, so the combined list
		            	// keeps one increasing timestamp order.
		            	for(int k = 0; k < positions.size(); k++) {
		            		final GeoPoint geopoint = new GeoPoint(positions.get(k).getLatitude(), positions.get(k).getLongitude());
		            		final TrackPoint tPoint = new TrackPoint(256, geopoint, (TRSWApplication.getServerTime()+(++index)));
		            		newTrack.addPoint(tPoint);
		                }
                    }
                }
            }
        }
        
        return newTrack;
    }
    
    /**
     * Builds a located marker from a Point feature. It returns null when there is no geometry,
     * because the coordinates then stay NaN.
     */
    public static LocatedTarget toMarker(final Feature source) {
        final Geometry geometry = source.getGeometry();
        final JSONObject jsonObject = source.getProperties();
        
        String name = null, iconValue = null, description = null;
        SyncData sync = null;
        double lng = Double.NaN, lat = Double.NaN, west = Double.NaN;
        if (geometry != null) {
			lng = ((Point)geometry).getPosition().getLatitude();
			lat = ((Point)geometry).getPosition().getLongitude();
			west = ((Point)geometry).getPosition().getAltitude();
		}
        if (jsonObject != null)
        try {            
        	sync = parseSyncData(jsonObject);
        	try {
        		if (jsonObject.has("icon") && jsonObject.get("icon") instanceof String)
        			iconValue = jsonObject.getString("icon");
        		if (jsonObject.has("name") && jsonObject.get("name") instanceof String)
        			name = jsonObject.getString("name");
            	if (jsonObject.has("description") && jsonObject.get("description") instanceof String)
            		description = jsonObject.getString("description");
            } catch (NumberFormatException e) {        		
            } catch (JSONException e) {        			
            }            	
		} catch (NumberFormatException e) {        		
		}
        LocatedTarget newMarker = null;
        // All three components must be real numbers, so an altitude of NaN also drops the marker.
        if (!Double.isNaN(lng) && !Double.isNaN(lat) && !Double.isNaN(west) ) {
        	final GeoPoint center = new GeoPoint(lng, lat, west);
	        newMarker = new LocatedTarget(name, center);
	        newMarker.getSync().copyFrom(sync);
	        // Icon text "1" keeps the default icon. Otherwise up to two leading zeros are stripped
	        // before parsing: "007" gives 7 and "05" gives 5.
	        if (iconValue != null && !iconValue.equals("1")) {
	        	if (iconValue.startsWith("00")) iconValue = iconValue.substring(2);
	        	else if (iconValue.startsWith("0")) iconValue = iconValue.substring(1);
		        // parseInt is outside any catch, so non-numeric icon text throws
		        // NumberFormatException to the caller.
		        newMarker.setIconIndex(Integer.parseInt(iconValue));
	        }
	        if (description != null) newMarker.setAddress(description);
		}
        return newMarker;
    }
    
    /**
     * Collects the shared sync fields from string-valued properties, skipping keys that are absent
     * or not strings. A failed number parse stops reading there, so earlier fields keep their
     * values and later ones keep the SyncData defaults. A SyncData object is always returned,
     * never null.
     */
    private static SyncData parseSyncData(final JSONObject object) {
    	SyncData retval = new SyncData();
    	        
        try {
        	if (object.has("category") && object.get("category") instanceof String)
        		retval.setMode(Integer.parseInt(object.getString("category")));
        	if (object.has("targetId") && object.get("targetId") instanceof String)
        		retval.setServerId(Integer.parseInt(object.getString("targetId")));
        	if (object.has("ownerId") && object.get("ownerId") instanceof String)
        		retval.setInterval(Integer.parseInt(object.getString("ownerId")));
        	if (object.has("groups") && object.get("groups") instanceof String)
        		retval.setIdList(object.getString("groups"));
        	if (object.has("shares") && object.get("shares") instanceof String)
        		retval.setPairIdList(object.getString("shares"));
        	// timestamps come in milliseconds and do not fit into an int
        	if (object.has("created") && object.get("created") instanceof String)
        		retval.setMinTime((int) (Long.parseLong(object.getString("created")) / 1000));
        	if (object.has("modified") && object.get("modified") instanceof String)
        		retval.setMaxTime((int) (Long.parseLong(object.getString("modified")) / 1000));
        } catch (NumberFormatException e) {
        } catch (JSONException e) {
        }
        
    	return retval;    	
    }

    /**
     * Both slots stay null when ownerId is missing. When only targetId is missing, the owner id is
     * kept and slot 1 stays null.
     */
    private static String[] parseOwnerTarget(final JSONObject object) {
    	final String[] retval = new String[2];
    	        
        try {
        	retval[0] = object.getString("ownerId");
        	retval[1] = object.getString("targetId");
        } catch (JSONException e) {
        }
        
    	return retval;    	
    }
    
    private static String[] parseTempTarget(final JSONObject object) {
    	final String[] retval = new String[2];
    	        
        try {
        	retval[0] = object.getString("tempId");
        	retval[1] = object.getString("targetId");
        } catch (JSONException e) {
        }
        
    	return retval;    	
    }

	/**
	 * Builds a tracker from a user object by walking every key once, using only string values and
	 * ignoring unknown keys. Sync fields go into a SyncData. Device settings go into a Bundle
	 * under lower-case keys, which the tracker's live data loads. deviceType 1 to 19 gives a
	 * LegacyTracker, 20 to 47 gives a BasicTracker, and anything else gives null.
	 */
	public static TrackerBase parseUser(JSONObject object) {
    	SyncData sync = new SyncData();
    	Bundle addInfo = new Bundle();
    	        
    	int deviceType = -1;
    	String displayName = null, phoneNum = null, iconValue = null;

        Iterator<String> features;
		// A failed number parse ends the walk early, so the keys visited after it are dropped. If
		// deviceType was not reached, it stays -1 and the method returns null.
		try {
			features = object.keys();
    		while (features.hasNext()) {
    			String key = features.next();
    			Object value = object.get(key);
    			if (value instanceof String) {
    				if (key.equals("category")) sync.setMode(Integer.parseInt((String) value));
                	else if (key.equals("ownerId")) sync.setInterval(Integer.parseInt((String) value));
                	else if (key.equals("groups")) sync.setIdList((String) value);
                	else if (key.equals("targetId")) sync.setServerId(Integer.parseInt((String) value));
                	else if (key.equals("created")) sync.setMinTime((int) (Long.parseLong((String) value) / 1000));
                	else if (key.equals("modified")) sync.setMaxTime((int) (Long.parseLong((String) value) / 1000));
                	else if (key.equals("deviceId")) addInfo.putInt("deviceid", Integer.parseInt((String) value));
                	else if (key.equals("deviceType")) deviceType = Integer.parseInt((String) value);
                	else if (key.equals("publishName")) addInfo.putString("publishname", (String) value);
                	else if (key.equals("name")) {
                		displayName = (String) value;
                    	addInfo.putString("displayname", displayName);
                	}
                	else if (key.equals("phoneNumber")) phoneNum = (String) value;
                	else if (key.equals("icon")) iconValue = (String) value;
                	else if (key.equals("ownPswd")) addInfo.putString("ownpasswd", (String) value);
                	else if (key.equals("obsPswd")) addInfo.putString("obspasswd", (String) value);
                	else if (key.equals("regStatus")) addInfo.putInt("regstatus", Integer.parseInt((String) value));
                	else if (key.equals("obsAllowed")) {
                		// Only the number 1 enables observing; any other number stores false.
                		if (Integer.parseInt((String) value) == 1) addInfo.putBoolean("allowobserving", true);
                		else addInfo.putBoolean("allowobserving", false);
                	}
                	else if (key.equals("shares")) sync.setPairIdList((String) value);
                }
    		}
		} catch (NumberFormatException e) {
		} catch (JSONException e) {
		}
		
    	TrackerBase newTracker = null;
    	if (deviceType > 0 && deviceType <= 19) {
			newTracker = new LegacyTracker(deviceType, displayName, phoneNum);
	        newTracker.getSync().copyFrom(sync);
	        newTracker.getLiveData().loadFromBundle(addInfo);
    	} else if (deviceType >= 20 && deviceType <= 47) {
			newTracker = new BasicTracker(deviceType, displayName, phoneNum);
	        newTracker.getSync().copyFrom(sync);
	        newTracker.getLiveData().loadFromBundle(addInfo);
    	}
    	// Strips leading zeros the same way as toMarker, and the icon is set only when a tracker
    	// was built.
    	if (newTracker != null && iconValue != null && !iconValue.equals("1")) {
        	if (iconValue.startsWith("00")) iconValue = iconValue.substring(2);
        	else if (iconValue.startsWith("0")) iconValue = iconValue.substring(1);
    		// A non-numeric icon value throws NumberFormatException out of the method, because
    		// this parse is outside the try block.
    		newTracker.setIconIndex(Integer.parseInt(iconValue)); 
    	}
        return newTracker;    	
	}
}
