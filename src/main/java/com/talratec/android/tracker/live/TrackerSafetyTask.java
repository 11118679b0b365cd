/*
 * Runs in the background to share the device's own last position and then pull nearby people into
 * the local target list. It does this in three steps, run one after another by updateLocation.
 * First it posts the own target's last track point to a location endpoint. Then it makes two
 * nearby queries, each with a "people" filter of radius 2000, and merges the answers into
 * TargetService. Known targets get their point moved or a first point added, unknown ids become
 * PinTarget entries if recent, and existing pins are repositioned. Each step needs the live
 * service, the target service and an own last point, and it quietly does nothing when any of them
 * is missing.
 */
package com.talratec.android.tracker.live;

import android.content.Context;
import android.os.AsyncTask;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.protocols.ProtocolUtils;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.PinTarget;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.utils.ConnectionChecker;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.HashUtil;
import com.talratec.android.tracker.utils.JwtTokenUtils;
import com.talratec.android.tracker.utils.NetworkConnectivity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * doInBackground expects params[0] to be a Context. The task does not use the Progress or Result
 * types, and its result is always null.
 */
public final class TrackerSafetyTask extends AsyncTask {
   /**
    * Holds null when logging is disabled. Every log call in this class is guarded by the same
    * TrackerConstants.loggingEnabled flag, so the null is never dereferenced.
    */
   private final Logger log;
   private ConnectionChecker connectionChecker;
   /**
    * Filled in by updateLocation from the task parameter. Both nearby methods read it to label new
    * pins, so they must run after updateLocation has stored it, which the call order at the end of
    * updateLocation ensures.
    */
   private Context context;

   public TrackerSafetyTask() {
      this.log = TrackerConstants.loggingEnabled?LoggerFactory.getLogger("TrackerSafetyTask"):null;
      this.context = null;
   }

   @Override
   protected final Object doInBackground(Object[] params) {
      // Hands the raw parameter array to updateLocation; its Void result is always null.
      return this.updateLocation(params);
   }

   private Void updateLocation(Object... params) {
      // A first parameter that is not a Context throws ClassCastException here, on the worker
      // thread, before any request is made.
      this.context = (Context)params[0];
      this.connectionChecker = new NetworkConnectivity(this.context);
      if(TrackerConstants.loggingEnabled) {
         this.log.debug("updateLocation() >>");
      }

      LiveService liveService = TRSWApplication.getLiveService();
      TargetService targetService = TRSWApplication.getTargetService();
      if(liveService != null) {
         // A device id of 0 is the default when none is stored. In that case no token is created
         // and the header below is given a null value. Each of the three methods re-reads this
         // preference and builds its own token.
         int deviceId = liveService.getSharedPreferences("GeneralPreferences", 0).getInt("livetokendeviceid", 0);
         String token = null;
         if(deviceId != 0) {
            token = JwtTokenUtils.createToken(deviceId);
         }

         // Without a target service or an own last point the upload is skipped. The two nearby
         // lookups still run afterwards, but they repeat the same checks and also skip.
         TrackPoint point = targetService != null ? targetService.getOwnTarget().getLastPoint() : null;
         if(point != null) {
            JSONObject body = new JSONObject();
            JSONArray location = new JSONArray();
            double heading = point.getHeading();
            double speed = point.getSpeed();
            // The track point keeps seconds and the server gets milliseconds; for example, 1234 s
            // is sent as 1,234,000.
            long timestamp = point.timestamp * 1000L;

            try {
               location.put(point.getLongitude());
               location.put(point.getLatitude());
               body.put("loc", location);
               body.put("ts", timestamp);
               // A value of -1 marks "unknown", and the key is then omitted. A point with speed -1
               // and heading 90 sends loc, ts and heading only.
               if(speed != -1.0D) {
                  body.put("speed", point.getSpeed());
               }

               if(heading != -1.0D) {
                  body.put("heading", point.getHeading());
               }
            } catch (JSONException e) {
               // A JSON failure is only printed, and the request still goes out with whatever
               // fields were added before the exception.
               e.printStackTrace();
            }

            try {
               // loc is ordered longitude first, then latitude, and the response body is never
               // read on success.
               HttpsURLConnection connection = (HttpsURLConnection)new URL("https://api.example/api/location").openConnection();

               try {
                  connection.setDoOutput(true);
                  connection.setRequestMethod("POST");
                  connection.setRequestProperty("Content-Type", "application/json");
                  connection.setRequestProperty("x-access-token", token);
                  connection.setDoInput(true);
                  // Declaring the length up front makes the connection stream the body with a
                  // fixed Content-Length instead of buffering it; the same serialized string is
                  // written below.
                  connection.setFixedLengthStreamingMode(body.toString().length());
                  connection.connect();
                  BufferedOutputStream output = new BufferedOutputStream(connection.getOutputStream());
                  output.write(body.toString().getBytes());
                  output.flush();
                  // Reading the response code completes the exchange. Both 200 and 201 count as
                  // success, and the body is then ignored.
                  int responseCode = connection.getResponseCode();
                  // A failed post is only logged, together with the error body; nothing is
                  // retried. If the server gives no error stream, the failure passes silently.
                  if(responseCode != 200 && responseCode != 201 && connection.getErrorStream() != null) {
                     BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                     StringBuilder message = new StringBuilder("Send Notification returned " + responseCode + " : ");

                     String line;
                     while((line = reader.readLine()) != null) {
                        message.append(line);
                     }

                     if(TrackerConstants.loggingEnabled) {
                        this.log.debug(">> ERROR: sendFollowToAzure: " + responseCode + ": " + message.toString());
                     }
                  }
               } finally {
                  // Runs on success and when an IOException escapes the block, so the connection
                  // is released on both paths.
                  connection.disconnect();
               }
            } catch (IOException e) {
               // Network failures end the upload step without retry; the nearby lookups below
               // still run.
               if(TrackerConstants.loggingEnabled) {
                  this.log.debug("updateLocation(): " + e);
               }
            }
         }
      }

      if(TrackerConstants.loggingEnabled) {
         this.log.debug("updateLocation() <<");
      }

      // The two lookups always run after the upload attempt, whether it succeeded, failed or was
      // skipped. They run sequentially on this same background thread.
      this.findNearbyObjects();
      this.findNearbyPartnerObjects();
      return null;
   }

   private final void findNearbyObjects() {
      if(TrackerConstants.loggingEnabled) {
         this.log.debug("nearbyObjects() >>");
      }

      LiveService liveService = TRSWApplication.getLiveService();
      TargetService targetService = TRSWApplication.getTargetService();
      String token = null;
      if(liveService != null) {
         int deviceId = liveService.getSharedPreferences("GeneralPreferences", 0).getInt("livetokendeviceid", 0);
         if(deviceId != 0) {
            token = JwtTokenUtils.createToken(deviceId);
         }

         if(targetService != null) {
            TrackPoint point = targetService.getOwnTarget().getLastPoint();
            if(point != null) {
               JSONObject body = new JSONObject();
               JSONArray location = new JSONArray();
               JSONArray filters = new JSONArray();
               JSONObject filter = new JSONObject();
               new JSONObject();

               try {
                  location.put(point.getLongitude());
                  location.put(point.getLatitude());
                  body.put("loc", location);
                  filter.put("type", "people");
                  // Requests only objects of type "people" around the own last point, within
                  // radius 2000.
                  filter.put("radius", 2000);
                  filters.put(filter);
                  body.put("filters", filters);
               } catch (JSONException e) {
                  e.printStackTrace();
               }

               try {
                  HttpsURLConnection connection = (HttpsURLConnection)new URL("https://api.example/api/nearby").openConnection();

                  try {
                     connection.setDoOutput(true);
                     connection.setRequestMethod("POST");
                     connection.setRequestProperty("Content-Type", "application/json");
                     connection.setRequestProperty("x-access-token", token);
                     connection.setDoInput(true);
                     connection.setFixedLengthStreamingMode(body.toString().length());
                     connection.connect();
                     BufferedOutputStream output = new BufferedOutputStream(connection.getOutputStream());
                     output.write(body.toString().getBytes());
                     output.flush();
                     int responseCode = connection.getResponseCode();
                     // 201 is accepted as a success code but falls into neither branch, so only a
                     // 200 response has its body merged.
                     if(responseCode != 200 && responseCode != 201) {
                        if(connection.getErrorStream() != null) {
                           BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                           StringBuilder message = new StringBuilder("Send Notification returned " + responseCode + " : ");

                           String line;
                           while((line = reader.readLine()) != null) {
                              message.append(line);
                           }

                           if(TrackerConstants.loggingEnabled) {
                              this.log.debug(">> ERROR: sendFollowToAzure: " + responseCode + ": " + message.toString());
                           }
                        }
                     } else if(responseCode == 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder response = new StringBuilder();
                        ArrayList items = new ArrayList();

                        String line;
                        while((line = reader.readLine()) != null) {
                           response.append(line);
                        }

                        try {
                           // The response must be a top-level array of groups, each with a "type"
                           // string and an "objects" array. Anything else throws JSONException and
                           // skips the whole merge.
                           JSONArray groups = new JSONArray(response.toString());

                           for(int i = 0; i < groups.length(); ++i) {
                              JSONObject group = groups.getJSONObject(i);
                              JSONArray objects = group.getJSONArray("objects");
                              // Collar groups and all other groups differ only in how the id text
                              // is handed to ProtocolUtils.parseId before it is stored back.
                              if(group.getString("type").equals("collar")) {
                                 for(int j = 0; j < objects.length(); ++j) {
                                    JSONObject object = objects.getJSONObject(j);
                                    // collar ids carry a three-character prefix
                                    object.put("id", ProtocolUtils.parseId(object.getString("id").substring(3)));
                                    // Adds the same object whose "id" was just replaced, so the
                                    // merge loop reads the parsed id rather than the server text.
                                    items.add(objects.getJSONObject(j));
                                 }
                              } else {
                                 for(int j = 0; j < objects.length(); ++j) {
                                    JSONObject object = objects.getJSONObject(j);
                                    // Ids of non-collar groups are parsed as a whole. The result
                                    // replaces the string so that getInt can read it below.
                                    object.put("id", ProtocolUtils.parseId(object.getString("id")));
                                    items.add(objects.getJSONObject(j));
                                 }
                              }
                           }

                           if(!items.isEmpty()) {
                              for(Object item : items) {
                                 if(!(item instanceof JSONObject)) {
                                    continue;
                                 }

                                 JSONObject entry = (JSONObject)item;
                                 // Any missing "id", "loc" or "ts" throws JSONException. Because
                                 // the catch sits outside the loop, the remaining items are
                                 // skipped, while the updates already applied stay.
                                 int id = entry.getInt("id");
                                 JSONArray loc = entry.getJSONArray("loc");
                                 // Milliseconds back to seconds by integer division; for example,
                                 // 1,234,567 becomes 1234.
                                 long time = entry.getLong("ts") / 1000L;
                                 double longitude;
                                 double latitude;
                                 // -1 in both coordinates serves as the "no location" sentinel.
                                 // The pin branches below test for it, but the target branch does
                                 // not.
                                 if(loc != null) {
                                    longitude = loc.getDouble(0);
                                    latitude = loc.getDouble(1);
                                 } else {
                                    latitude = -1.0D;
                                    longitude = -1.0D;
                                 }

                                 // The id is first looked up among known targets and only then
                                 // among pins, so an id found as a target never creates or moves a
                                 // pin.
                                 BaseTarget target = targetService.findTarget(id);
                                 if(target != null) {
                                    // Locked targets are left untouched.
                                    if(!target.isLocked()) {
                                       if(target.getLastPoint() != null) {
                                          // The existing point is changed in place, and only when
                                          // the server time is newer; its timestamp keeps its old
                                          // value. With a point at 100 and an item at 120 the
                                          // coordinates move; with an item at 90 they stay.
                                          if(target.getLastPoint().timestamp < time) {
                                             target.getLastPoint().setLatitude(latitude);
                                             target.getLastPoint().setLongitude(longitude);
                                          }
                                       } else {
                                          // A target with no track yet gets a first point built
                                          // from the server position and time.
                                          TrackPoint trackPoint = new TrackPoint(256, new GeoPoint(latitude, longitude), (int)time);
                                          target.getTrack().addPoint(trackPoint);
                                       }
                                    }
                                 } else {
                                    BaseTarget pin = targetService.findPin(id);
                                    if(pin == null) {
                                       // Sentinel coordinates never create a pin.
                                       if(longitude != -1.0D && latitude != -1.0D) {
                                          int seconds = (int)time;
                                          // Only recent sightings become pins. With a server time
                                          // of 5000, a ts of 4500 gives 500 and is added, while a
                                          // ts of 4300 gives 700 and is dropped.
                                          if(TRSWApplication.getServerTime() - seconds < 600) {
                                             // The label comes from a string resource, which is
                                             // why context must already be set by updateLocation.
                                             PinTarget newPin = new PinTarget(this.context.getString(R.string.general_person), new GeoPoint(latitude, longitude), seconds);
                                             newPin.setId(id);
                                             targetService.addPin(newPin);
                                          }
                                       }
                                    } else if(longitude != -1.0D && latitude != -1.0D) {
                                       // An existing pin is moved and re-timed whatever its age;
                                       // the 600 limit applies only to creating one.
                                       pin.getPosition().setLatitude(latitude);
                                       pin.getPosition().setLongitude(longitude);
                                       ((PinTarget)pin).setTime((int)time);
                                    }
                                 }
                              }
                           }
                        } catch (JSONException e) {
                           e.printStackTrace();
                        }
                     }
                  } finally {
                     connection.disconnect();
                  }
               } catch (IOException e) {
                  if(TrackerConstants.loggingEnabled) {
                     this.log.debug("nearbyObjects(): " + e);
                  }
               }
            }
         }
      }

      if(TrackerConstants.loggingEnabled) {
         this.log.debug("nearbyObjects() <<");
      }
   }

   private final void findNearbyPartnerObjects() {
      if(TrackerConstants.loggingEnabled) {
         this.log.debug("nearbyPartnerObjects() >>");
      }

      LiveService liveService = TRSWApplication.getLiveService();
      TargetService targetService = TRSWApplication.getTargetService();
      if(liveService != null) {
         int deviceId = liveService.getSharedPreferences("GeneralPreferences", 0).getInt("livetokendeviceid", 0);
         String token = null;
         if(deviceId != 0) {
            token = JwtTokenUtils.createToken(deviceId);
         }

         if(targetService != null) {
            TrackPoint point = targetService.getOwnTarget().getLastPoint();
            if(point != null) {
               JSONObject body = new JSONObject();
               JSONArray location = new JSONArray();
               JSONArray filters = new JSONArray();
               JSONObject filter = new JSONObject();
               new JSONObject();

               try {
                  location.put(point.getLongitude());
                  location.put(point.getLatitude());
                  body.put("loc", location);
                  filter.put("type", "people");
                  filter.put("radius", 2000);
                  filters.put(filter);
                  body.put("filters", filters);
               } catch (JSONException e) {
                  e.printStackTrace();
               }

               try {
                  // Sends the same location and "people" filter body to a second service, whose
                  // ids are matched by serial hash instead of being parsed.
                  HttpsURLConnection connection = (HttpsURLConnection)new URL("https://partner.example/api/v3/safety/at").openConnection();

                  try {
                     connection.setDoOutput(true);
                     connection.setRequestMethod("POST");
                     connection.setRequestProperty("Content-Type", "application/json");
                     connection.setRequestProperty("x-access-token", token);
                     connection.setDoInput(true);
                     connection.setFixedLengthStreamingMode(body.toString().length());
                     connection.connect();
                     BufferedOutputStream output = new BufferedOutputStream(connection.getOutputStream());
                     output.write(body.toString().getBytes());
                     output.flush();
                     int responseCode = connection.getResponseCode();
                     if(responseCode != 200 && responseCode != 201) {
                        // Leaving here skips the closing debug log, but the finally block still
                        // disconnects.
                        if(connection == null || connection.getErrorStream() == null) {
                           return;
                        }

                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                        StringBuilder message = new StringBuilder("Send Notification returned " + responseCode + " : ");

                        String line;
                        while((line = reader.readLine()) != null) {
                           message.append(line);
                        }

                        if(TrackerConstants.loggingEnabled) {
                           this.log.debug(">> ERROR: sendFollowToAzure: " + responseCode + ": " + message.toString());
                        }
                     } else if(responseCode == 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder response = new StringBuilder();
                        ArrayList items = new ArrayList();

                        String line;
                        while((line = reader.readLine()) != null) {
                           response.append(line);
                        }

                        try {
                           JSONArray groups = new JSONArray(response.toString());

                           for(int i = 0; i < groups.length(); ++i) {
                              JSONObject group = groups.getJSONObject(i);
                              JSONArray objects = group.getJSONArray("objects");
                              if(group.getString("type").equals("collar")) {
                                 for(int j = 0; j < objects.length(); ++j) {
                                    JSONObject object = objects.getJSONObject(j);
                                    // Both group types store the id back in its string form, so
                                    // the partner results are handled the same whatever their
                                    // type.
                                    object.put("id", object.getString("id"));
                                    items.add(objects.getJSONObject(j));
                                 }
                              } else {
                                 for(int j = 0; j < objects.length(); ++j) {
                                    JSONObject object = objects.getJSONObject(j);
                                    object.put("id", object.getString("id"));
                                    items.add(objects.getJSONObject(j));
                                 }
                              }
                           }

                           if(!items.isEmpty()) {
                              for(Object item : items) {
                                 if(!(item instanceof JSONObject)) {
                                    continue;
                                 }

                                 JSONObject entry = (JSONObject)item;
                                 // Unlike findNearbyObjects, the id stays a string and is compared
                                 // with hashed serials rather than parsed.
                                 String id = entry.getString("id");
                                 JSONArray loc = entry.getJSONArray("loc");
                                 long time = entry.getLong("ts") / 1000L;
                                 double longitude;
                                 double latitude;
                                 if(loc != null) {
                                    longitude = loc.getDouble(0);
                                    latitude = loc.getDouble(1);
                                 } else {
                                    latitude = -1.0D;
                                    longitude = -1.0D;
                                 }

                                 // the server identifies known targets by the hash of their serial; the last match wins
                                 BaseTarget target;
                                 if(targetService != null) {
                                    // Every item rehashes every target's serial, so the work grows
                                    // with the number of items times the number of targets.
                                    Iterator<BaseTarget> targets = targetService.getTargets().iterator();
                                    target = null;
                                    while(targets.hasNext()) {
                                       BaseTarget candidate = targets.next();
                                       if(HashUtil.hash(candidate.getSerial()).equals(id)) {
                                          target = candidate;
                                       }
                                    }
                                 } else {
                                    target = null;
                                 }

                                 if(target != null) {
                                    if(TrackerConstants.loggingEnabled) {
                                       this.log.debug("SAFETY_BB_1: " + target.getName());
                                    }

                                    // A matched target that is locked or not shared is skipped
                                    // entirely; the continue below keeps it from falling through
                                    // to the pin handling.
                                    if(!target.isLocked() && target.isShared()) {
                                       if(target.getLastPoint() != null) {
                                          if(target.getLastPoint().timestamp < time) {
                                             target.getLastPoint().setLatitude(latitude);
                                             target.getLastPoint().setLongitude(longitude);
                                          }
                                          // The in-place update follows the same newer-time rule
                                          // as in findNearbyObjects.
                                          continue;
                                       }

                                       TrackPoint trackPoint = new TrackPoint(256, new GeoPoint(latitude, longitude), (int)time);
                                       target.getTrack().addPoint(trackPoint);
                                    }
                                    continue;
                                 }

                                 // Pins from this service are keyed by the String hashCode of the
                                 // server id. The same id maps to the same key on every run, but
                                 // two different ids can share a key.
                                 BaseTarget pin = targetService.findPin(id.hashCode());
                                 if(pin == null) {
                                    if(longitude != -1.0D && latitude != -1.0D) {
                                       int seconds = (int)time;
                                       if(TRSWApplication.getServerTime() - seconds < 600) {
                                          PinTarget newPin = new PinTarget(this.context.getString(R.string.general_person), new GeoPoint(latitude, longitude), seconds);
                                          newPin.setId(id.hashCode());
                                          targetService.addPin(newPin);
                                       }
                                    }
                                    continue;
                                 }

                                 // Besides valid coordinates, an existing pin must report
                                 // isSafetyVisible to be moved. Otherwise it keeps its old
                                 // position and time.
                                 if(longitude != -1.0D && latitude != -1.0D && pin.isSafetyVisible()) {
                                    if(TrackerConstants.loggingEnabled) {
                                       this.log.debug("SAFETY_BB_2: " + pin.getName());
                                    }

                                    pin.getPosition().setLatitude(latitude);
                                    pin.getPosition().setLongitude(longitude);
                                    ((PinTarget)pin).setTime((int)time);
                                 }
                              }
                           }
                        } catch (JSONException e) {
                           e.printStackTrace();
                        } catch (NoSuchAlgorithmException e) {
                           e.printStackTrace();
                        }
                     }
                  } finally {
                     connection.disconnect();
                  }
               } catch (IOException e) {
                  if(TrackerConstants.loggingEnabled) {
                     // Uses the same log label as findNearbyObjects, so the two lookups' failures
                     // read alike in the log.
                     this.log.debug("nearbyObjects(): " + e);
                  }
               }
            }
         }
      }

      if(TrackerConstants.loggingEnabled) {
         this.log.debug("nearbyObjects() <<");
      }
   }
}
