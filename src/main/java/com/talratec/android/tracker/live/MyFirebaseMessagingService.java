/*
 * Routes incoming Firebase data messages to the live service as text commands, choosing the path
 * by the sender string. For senders containing "sys" or "groups", a LiveMessage is passed on, with
 * the UDP token added for a new connection; without one, the data becomes a :MSG_CHAT line.
 * Senders containing "res" get the resource device id and hash appended. All others go to
 * handlePushMessage instead of handleLiveMessage. In the chat and resource paths, messages the
 * running TargetService identifies as its own are dropped, and nothing is delivered when no
 * LiveService is running.
 */
package com.talratec.android.tracker.live;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.target.TargetService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	/**
	 * The logger is created only when logging is enabled; each use also checks it for null.
	 */
	private final Logger logger = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("MyFirebaseMsgService") : null;

	@Override
	public final void onMessageReceived(RemoteMessage message) {
		if (logger != null && TrackerConstants.loggingEnabled)
			logger.debug("FROM: " + message.getFrom());
		String messageString = null;
		if (message.getData().size() > 0) {
			// This test runs first, so a sender matching both it and "res" takes this branch.
			if (message.getFrom().contains("sys") || message.getFrom().contains("groups")) {
				if (message.getData().get("LiveMessage") != null && !message.getData().get("LiveMessage").isEmpty()) {

					if (logger != null && TrackerConstants.loggingEnabled)
						logger.debug("MyFirebaseMsgServiceMessage data payload: " + message.getData());

					String toParse = message.getData().get("LiveMessage").trim();

					// For ":SYS_NEWCON" the token is sent alone first, then the event itself as
					// ":SYS_NEWCON,<token>"; any other message is sent once, trimmed.
					switch (toParse) {
						case ":SYS_NEWCON":
							// Handle sys event
							String token = message.getData().get("Udptoken");
							sendToLiveService(token);

							toParse = toParse + "," + token;
					}
					sendToLiveService(toParse);
				} else {
					// chat message, possibly sent to a group
					String groupName = null;
					TargetService targetService = TRSWApplication.getTargetService();
					if (targetService != null) {
						// ignore own messages
						if (message.getData().get("senderPublishname").equals(targetService.getTargetLiveData().getPublishName())) {
							return;
						}
						if (message.getFrom().contains("group")) {
							// The group id is the third underscore-separated part of the sender,
							// so "x_groups_17" gives 17; if getGroup throws for that id, the
							// message is dropped.
							int groupId = Integer.parseInt(message.getFrom().toString().split("_")[2]);
							try {
								groupName = targetService.getGroup(groupId).getName();
							} catch (Exception e) {
								return;
							}
						}
					}
					String body = message.getData().get("Body");
					String senderPublishName = message.getData().get("senderPublishname");
					String title = message.getData().get("Title");
					// Sent time is in milliseconds; dividing by 1000 gives the seconds that
					// formatTime receives.
					String sentAt = TRSWApplication.formatTime((int) (message.getSentTime() / 1000L));
					StringBuilder builder = new StringBuilder();
					// Produces :MSG_CHAT,"time","body","sender","title","group",0, with an empty
					// group field for direct chats.
					builder.append(":MSG_CHAT,\"").append(sentAt).append("\",\"").append(body)
							.append("\",\"").append(senderPublishName).append("\",\"").append(title).append("\",\"");
					if (groupName != null) {
						builder.append(groupName);
					}
					sendToLiveService(builder.append("\",0").toString());
				}
			}
			else if (message.getFrom().contains("res")) {
				if (message.getData().get("LiveMessage") != null && !message.getData().get("LiveMessage").isEmpty()) {

					if (logger != null && TrackerConstants.loggingEnabled)
						logger.debug("MyFirebaseMsgServiceMessage data payload: " + message.getData());

					String toParse = null;
					String resourceDeviceId = null;
					String hashCode = null;

					TargetService targetService = TRSWApplication.getTargetService();
					if (targetService != null) {
						String senderDeviceId = message.getData().get("senderDeviceId");
						// The device id is compared as a string, so echoes of this device's own
						// resource changes are ignored.
						if (senderDeviceId != null && senderDeviceId.equals(String.valueOf(targetService.getTargetLiveData().getDeviceId()))) {
							return;
						}
					}

					if(message.getData().get("resourceDeviceId") != null && !message.getData().get("resourceDeviceId").isEmpty()) {
						resourceDeviceId = message.getData().get("resourceDeviceId");
					}
					if(message.getData().get("hashCode") != null && !message.getData().get("hashCode").isEmpty()) {
						hashCode = message.getData().get("hashCode");
					}
					// For LiveMessage "upd", device "12" and hash "ab" this gives "upd_12_ab"; the
					// hash is appended only when a device id is present.
					if (resourceDeviceId != null) {
						if (hashCode != null) {
							toParse = message.getData().get("LiveMessage").trim() + "_" + resourceDeviceId + "_" + hashCode;
						} else {
							toParse = message.getData().get("LiveMessage").trim() + "_" + resourceDeviceId;
						}
					} else {
						toParse = message.getData().get("LiveMessage").trim();
					}

					if (toParse != null) {
						sendToLiveService(toParse);
					}
				}
			} else {
				if (message.getData().size() > 0) {

					if (logger != null && TrackerConstants.loggingEnabled)
						logger.debug("MyFirebaseMsgServiceMessage data payload: " + message.getData());

					if (message.getData().get("Title") != null) {
						if (message.getData().get("Title").equals("Tracker Live Admin")) {
							// The admin title builds a chat line with sender LiveAdmin, an empty
							// group field and a final 1 instead of 0; any other title uses the
							// "message" field, trimmed.
							messageString = ":MSG_CHAT,\"" + message.getData().get("sentAt") + "\",\"" + message.getData().get("Body") + "\",\"LiveAdmin\",\"" + message.getData().get("Title") + "\",\"\",1";
						}
					}
					if (messageString == null) {// other title
						messageString = message.getData().get("message").trim();
					}

					LiveService liveService = TRSWApplication.getLiveService();
					if (liveService != null) {
						liveService.handlePushMessage(messageString);
					}
				}
			}
			// Notification payloads are only logged; routing uses the data map alone.
			if (message.getNotification() != null) {
				if (logger != null && TrackerConstants.loggingEnabled)
					logger.debug("MyFirebaseMsgServiceMessage Notification Body: " + message.getNotification().getBody());
			}
		}
	}

	/**
	 * Silently drops the message when no LiveService instance is available.
	 */
	private static void sendToLiveService(String messageString) {
		LiveService liveService = TRSWApplication.getLiveService();
		if (liveService != null) {
			liveService.handleLiveMessage(messageString);
		}
	}
}
