/*
 * Collects live-tracking messages arriving on several transports and, on its own thread, turns
 * each into a LiveService intent, broadcast or direct call. Producers push complete strings
 * through the synchronized queue methods, which add to a per-transport queue and wake the thread.
 * run repeats drainQueues, which empties the raw buffer queue and then the UDP, router, Azure,
 * Azure location and notification queues in that order before blocking in waitForMessages.
 * readMessages splits character buffers into lines and carries unfinished lines across buffers.
 * dispatchMessage classifies each line as MPTP, TTP or a text command and starts the matching
 * handler.
 */
package com.talratec.android.tracker.live;

import android.content.Intent;

import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.live.intents.LogoutIntent;
import com.talratec.android.tracker.live.intents.SubscribeTargetsIntent;
import com.talratec.android.tracker.live.intents.SynchronizeTargetsIntent;
import com.talratec.android.tracker.live.intents.UpdateTargetConfDataIntent;
import com.talratec.android.tracker.msg.intents.AgpsProcessStateInfoIntent;
import com.talratec.android.tracker.msg.intents.IncomingChatIntent;
import com.talratec.android.tracker.msg.intents.IncomingDeviceInfoIntent;
import com.talratec.android.tracker.msg.intents.IncomingDeviceUpdateIntent;
import com.talratec.android.tracker.msg.intents.IncomingMediaAvailableIntent;
import com.talratec.android.tracker.msg.intents.TriggerMessageIntent;
import com.talratec.android.tracker.msg.intents.VoiceRecordProcessStateIntent;
import com.talratec.android.tracker.protocols.IncomingMessage;
import com.talratec.android.tracker.protocols.MPTP.MptpParser;
import com.talratec.android.tracker.protocols.TTP.TtpMessageParser;
import com.talratec.android.tracker.target.intents.ChangeObservationRightsIntent;
import com.talratec.android.tracker.target.intents.DeviceLoginIntent;
import com.talratec.android.tracker.target.intents.DeviceLogoutIntent;
import com.talratec.android.tracker.target.intents.DevicesOfflineIntent;
import com.talratec.android.tracker.target.intents.DevicesOnlineIntent;
import com.talratec.android.tracker.target.intents.ExternalDeviceIntent;
import com.talratec.android.tracker.target.intents.GroupDeviceSubscriptionChangedIntent;
import com.talratec.android.tracker.target.intents.HandleLiveLocationUpdateIntent;
import com.talratec.android.tracker.target.intents.IncomingGroupNotificationIntent;
import com.talratec.android.tracker.target.intents.PswdChangedIntent;
import com.talratec.android.tracker.target.intents.TrSimSaldosIntent;
import com.talratec.android.tracker.target.intents.UpdateTargetSubscriptionStatusIntent;

import java.nio.CharBuffer;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Reads queued live tracking messages and dispatches them to the services. */
final class LiveMessageReader extends Thread {
	
	private final Logger log = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("LiveTrackingMessageReader") : null;
	
	/**
	 * Holds raw TCP character buffers still in write mode; drainQueues flips each one before
	 * readMessages parses it. The synchronized block around read-and-remove keeps that pair atomic
	 * against other code locking the same Vector.
	 */
	private Vector<CharBuffer> bufferQueue = new Vector<CharBuffer>(5);
	
	/**
	 * Each string queue carries messages from one source, and drainQueues passes a fixed transport
	 * label with them: "UDP" here, "UDP2" for routerQueue, then "Azure", "AzureLoc" and
	 * "Notification". dispatchMessage stamps messages with the label and accepts some TTP types
	 * only from Azure or Notification.
	 */
	private Vector<String> udpQueue = new Vector<String>(5);

    private Vector<String> azureQueue = new Vector<String>(5);

    private Vector<String> azureLocQueue = new Vector<String>(5);

    private Vector<String> notificationQueue = new Vector<String>(5);

    private Vector<String> routerQueue = new Vector<String>(5);
	
	/**
	 * Set by stopReading from another thread; run checks it before each pass and drainQueues
	 * before waiting, so a stop lets the current pass finish and then ends the loop without
	 * blocking again.
	 */
	private boolean stopped = false;
	
	/**
	 * Guarded by this object's monitor. It is true from the moment a producer interrupts the
	 * thread until the thread leaves wait(), so producers arriving in that window call notify()
	 * instead of interrupting a second time.
	 */
	private boolean waiting = false;
	
	private IncomingMessage msg = null;
	
	private LiveService service = null;
	
	/**
	 * pollCount and requested drive the force-logout handling in dispatchMessage: up to 15 such
	 * responses are tolerated with one relogin request, and both reset when a pending subscription
	 * is confirmed.
	 */
	private int pollCount = 0;
	
	private boolean requested = false;
	
		/**
		 * Reader-thread scratch state: buf builds the current line, remainder carries an
		 * unfinished line into the next iteration or buffer, and chbuf, txtbuf and msg hold the
		 * item currently being handled.
		 */
		private final StringBuffer buf = new StringBuffer();
		private String remainder = null;
		private CharBuffer chbuf = null;
		private String txtbuf = null;

	/**
	 * The thread is started as the last step, after service is assigned, so the running loop
	 * always sees the service.
	 */
	public LiveMessageReader(LiveService service) {
		super();
		
		this.service = service;
		
		start();
	}
	
	/** Ends the thread once the messages already queued are handled. */
	public final void stopReading() {
		stopped = true;
		// The interrupt breaks a wait() already in progress; if the thread is draining instead,
		// the stopped check at the end of the pass skips the next wait.
		interrupt();
	}
	
	/**
	 * Callable from any thread. The add happens under the same monitor that waitForMessages uses,
	 * so the reader cannot miss the message between finishing a pass and starting to wait.
	 */
	public final synchronized void queueUdpMsg(String str) {
		udpQueue.add(str);
		
		try {
			if(!waiting) {
				// With no wake-up pending, the interrupt either breaks the reader's wait() or, if
				// it is still draining, leaves the interrupt flag set so its next wait() returns
				// at once; either way the message is read on the next pass.
				this.interrupt();
				
				waiting = true;
			}
			else { // waiting to read messages
				// A wake-up is already pending, so the reader will run another pass and find this
				// message even when notify() has no waiting thread to wake.
				notify();
			}
		}
		catch(Exception e) {
			if(TrackerConstants.loggingEnabled)
				log.debug("queueMsg", e);
		}
	}

    /**
     * Same wake-up handling as queueUdpMsg; these messages are dispatched under the "AzureLoc"
     * label.
     */
    public final synchronized void queueAzureLocMsg(String str) {
        azureLocQueue.add(str);

        try {
            if(!waiting) {
                this.interrupt();

                waiting = true;
            }
            else { // waiting to read messages
                notify();
            }
        }
        catch(Exception e) {
            if(TrackerConstants.loggingEnabled)
                log.debug("queueAzLocMsg", e);
        }
    }

    /**
     * Same wake-up handling as queueUdpMsg; dispatched under the "Azure" label.
     */
    public final synchronized void queueAzureMsg(String str) {
        azureQueue.add(str);

        try {
            if(!waiting) {
                this.interrupt();

                waiting = true;
            }
            else { // waiting to read messages
                notify();
            }
        }
        catch(Exception e) {
            if(TrackerConstants.loggingEnabled)
                log.debug("queueAzMsg", e);
        }
    }

    /**
     * Same wake-up handling as queueUdpMsg; dispatched under the "Notification" label.
     */
    public final synchronized void queueNotificationMsg(String str) {
        notificationQueue.add(str);

        try {
            if(!waiting) {
                this.interrupt();

                waiting = true;
            }
            else { // waiting to read messages
                notify();
            }
        }
        catch(Exception e) {
            if(TrackerConstants.loggingEnabled)
                log.debug("queueNotifMsg", e);
        }
    }

    /**
     * Same wake-up handling as queueUdpMsg; dispatched under the "UDP2" label, after the UDP queue
     * and before the Azure queues.
     */
    public final synchronized void queueRouterMsg(String str) {
        routerQueue.add(str);

        try {
            if(!waiting) {
                this.interrupt();

                waiting = true;
            }
            else { // waiting to read messages
                notify();
            }
        }
        catch(Exception e) {
            if(TrackerConstants.loggingEnabled)
                log.debug("queueRouterMsg", e);
        }
    }
	
	@Override
	public final void run() {
		while(!stopped) {
			// Any exception escaping a pass is logged and the loop goes on, so only the stopped
			// flag ends the thread.
			try {
				drainQueues();
				
				continue;
			}
			catch(Exception e) {
				if(TrackerConstants.loggingEnabled)
					log.debug("MsgReader Exception", e);
				
				continue;
			}
		}
		
		bufferQueue = null;
		udpQueue = null;
        azureQueue = null;
        routerQueue = null;
		notificationQueue = null;
        azureLocQueue = null;
		
		if(TrackerConstants.loggingEnabled)
			log.debug("exiting MsgReader thread");
	}
	
	/**
	 * Empties each queue front to back in a fixed order, then blocks until a producer wakes the
	 * thread; a message that lands in a queue already drained in this pass is handled on the next
	 * pass.
	 */
	private void drainQueues() {
		// Within this class only the reader thread removes elements, so a non-zero size read
		// outside the lock still means index 0 exists when it is taken inside the lock.
		while(bufferQueue.size() > 0) {
			synchronized(bufferQueue) {
				this.chbuf = bufferQueue.elementAt(0);
				bufferQueue.removeElementAt(0);
			}
			
			if(this.chbuf != null) {
				try {
					// flip switches the buffer from writing to reading, from position 0 up to the
					// last written char; a failure in one buffer is logged and the next buffer is
					// still processed.
					this.chbuf.flip();
					readMessages();
				}
				catch(Exception e) {
					if(TrackerConstants.loggingEnabled)
						log.debug("Exception", e);
				}
				
				// Clearing the scratch fields after each item keeps them from holding on to the
				// message between passes.
				msg = null;
				this.chbuf = null;
			}
		}
		
		// Shrinks the backing array back to the current size after a burst; the same is done for
		// each queue below.
		bufferQueue.trimToSize();
		
		while(udpQueue.size() > 0) {
			synchronized(udpQueue) {
				this.txtbuf = udpQueue.elementAt(0);
				udpQueue.removeElementAt(0);
			}
			
			if(this.txtbuf != null) {
				try {
					// A failure in one message is logged and the rest of the queue is still
					// dispatched.
					dispatchMessage(txtbuf, "UDP");
				}
				catch(Exception e) {
					if(TrackerConstants.loggingEnabled)
						log.debug("Exception", e);
				}
				
				msg = null;
				this.txtbuf = null;
			}
		}
		
		udpQueue.trimToSize();

        while(routerQueue.size() > 0) {
            synchronized(routerQueue) {
                this.txtbuf = routerQueue.elementAt(0);
                routerQueue.removeElementAt(0);
            }

            if(this.txtbuf != null) {
                try {
                    dispatchMessage(txtbuf, "UDP2");
                }
                catch(Exception e) {
                    if(TrackerConstants.loggingEnabled)
                        log.debug("Exception", e);
                }

                msg = null;
                this.txtbuf = null;
            }
        }

        routerQueue.trimToSize();

        while(azureQueue.size() > 0) {
            synchronized(azureQueue) {
                this.txtbuf = azureQueue.elementAt(0);
                azureQueue.removeElementAt(0);
            }

            if(this.txtbuf != null) {
                try {
                    dispatchMessage(txtbuf, "Azure");
                }
                catch(Exception e) {
                    if(TrackerConstants.loggingEnabled)
                        log.debug("Exception", e);
                }

                msg = null;
                this.txtbuf = null;
            }
        }

        azureQueue.trimToSize();

        while(azureLocQueue.size() > 0) {
            synchronized(azureLocQueue) {
                this.txtbuf = azureLocQueue.elementAt(0);
                azureLocQueue.removeElementAt(0);
            }

            if(this.txtbuf != null) {
                try {
                    dispatchMessage(txtbuf, "AzureLoc");
                }
                catch(Exception e) {
                    if(TrackerConstants.loggingEnabled)
                        log.debug("Exception", e);
                }

                msg = null;
                this.txtbuf = null;
            }
        }

        azureLocQueue.trimToSize();

        while(notificationQueue.size() > 0) {
            synchronized(notificationQueue) {
                this.txtbuf = notificationQueue.elementAt(0);
                notificationQueue.removeElementAt(0);
            }

            if(this.txtbuf != null) {
                try {
                    dispatchMessage(txtbuf, "Notification");
                }
                catch(Exception e) {
                    if(TrackerConstants.loggingEnabled)
                        log.debug("Exception", e);
                }

                msg = null;
                this.txtbuf = null;
            }
        }

        notificationQueue.trimToSize();
		
		if(!stopped)
			waitForMessages();
	}
	
	/**
	 * Blocks until notify() or an interrupt from a producer or stopReading. The
	 * InterruptedException is the usual wake-up path and is swallowed, and clearing waiting
	 * afterwards makes the next producer interrupt again.
	 */
	private synchronized void waitForMessages() {
		try {
			wait();
		}
		catch(Exception e) {}
		
		waiting = false;
	}
	
	/** all the incoming messages eventually end up here */
	private void dispatchMessage(String str, String transport) {
		// Null and empty strings are dropped. Every other string enters exactly one of three
		// branches, tried in order, and most handled cases return once their intent is started.
		if(str == null || str.length() == 0)
			return;
		
		/* ##### MPTP messages ##### */
		
		if(str.startsWith("")) {
			// Strings caught by this first test go straight to service.handleIncomingMessage. From
			// the AzureLoc queue they skip every later branch and are not handled at all.
			if(!transport.equals("AzureLoc")) {
				service.handleIncomingMessage(str);
				
				return;
			}
		}
		else if(str.length() >= 4 && (str.charAt(0) == '!' || str.charAt(0) == '?') && (!str.startsWith(""))) {
			// MPTP needs at least four chars starting with '!' or '?'. Types 112, 100 and 101
			// start a location update; type 104 starts both a location update and the trigger
			// intent.
			msg = MptpParser.getInstance().parseMessageById(str);
			
			if(msg.getType() == 112 || msg.getType() == 100 || msg.getType() == 101) {
				service.startService(new HandleLiveLocationUpdateIntent(service, msg));
			}
			
			/* trigger alarm */
			if(msg.getType() == 104) {
				service.startService(new HandleLiveLocationUpdateIntent(service, msg));
				service.startService(new TriggerMessageIntent(service, msg));
				
				return;
			}
		}
		
		/* ##### TTP messages ##### */
		
		else {
			// TTP is recognised when the string starts with '$' or has '$' as its seventh char, as
			// in "ABCDEF$..."; a null parse result is dropped. Types 206, 105 and 106 are acted on
			// only from the Azure or Notification queues and ignored otherwise, while 114 is
			// handled from any transport.
			if(str.charAt(0) == '$' || (str.length() > 6 && str.charAt(6) == '$')) {
				msg = TtpMessageParser.getInstance().parseMessage(str);
				
				if(msg != null) {
					/* received location */
					if(msg.getType() == 112 && msg.getLocation() != null) {
						/* add transport channel */
						msg.setTransport(transport);
						service.startService(new HandleLiveLocationUpdateIntent(service, msg));

						return;
					}
					else if(msg.getType() == 109) {
						/* device update */
						if(msg.getDeviceUpdateId() != -1) {
							service.startService(new IncomingDeviceUpdateIntent(service, msg.getDeviceUpdateId(), msg.getDeviceUpdateValue(), msg.getDeviceUpdateExtra(), msg.getType(), msg.getTimestamp(), msg.getContent(), msg.getLocalizedText(service), msg.getSequence()));
						}
						/* other settings */
						else {
                            /*
                             * check for individual settings received from device
                             * (some devices might not send all of these)
                             */
							if(msg.getConfValue1() != -1 || msg.getConfValue2() != -1 || msg.getConfValue3() != -1 || msg.getConfValue4() != -1 ||
									msg.getConfValue5() != -1 || msg.getConfValue6() != -1 || msg.getConfValue7() != -1 || msg.getConfValue8() != -1) {
								// Reached only when the device update id is -1; the message is
								// forwarded as configuration data when at least one of the eight
								// values is not -1, and otherwise dropped.
								service.startService(new UpdateTargetConfDataIntent(service, msg));
							}
						}
						
						return;
					}
					/* received agps status message */
					else if(msg.getType() == 111) {
						// Stamping the transport before the intent starts lets its handler see
						// which channel delivered the message.
						msg.setTransport(transport);
						service.startService(new AgpsProcessStateInfoIntent(service, msg));
						
						return;
					}
					else if(msg.getType() == 115) {
						msg.setTransport(transport);
						service.startService(new VoiceRecordProcessStateIntent(service, msg));
						
						return;
					}
					else if(msg.getType() == 116) {
						msg.setTransport(transport);
						service.startService(new IncomingMediaAvailableIntent(service, msg));
						
						return;
					}
					else if((msg.getType() == 206) && (transport.equals("Azure") || transport.equals("Notification"))) {
						msg.setTransport(transport);
						
						service.startService(new HandleLiveLocationUpdateIntent(service, msg));
						service.startService(new TriggerMessageIntent(service, msg));
						
						return;
					}
					else if((msg.getType() == 114)) {
						msg.setTransport(transport);
						
						service.startService(new HandleLiveLocationUpdateIntent(service, msg));
						service.startService(new TriggerMessageIntent(service, msg));
						
						return;
					}
					else if((msg.getType() == 105) && (transport.equals("Azure") || transport.equals("Notification"))) {
						msg.setTransport(transport);
						
						service.startService(new HandleLiveLocationUpdateIntent(service, msg));
						service.startService(new TriggerMessageIntent(service, msg));
						
						return;
					}
					else if((msg.getType() == 106) && (transport.equals("Azure") || transport.equals("Notification"))) {
						msg.setTransport(transport);
						
						service.startService(new HandleLiveLocationUpdateIntent(service, msg));
						service.startService(new TriggerMessageIntent(service, msg));
						
						return;
					}
				}
			}
			else {
				// Plain text commands: the first branch whose prefix matches handles the string
				// and, except for the final fallback, returns.
				if(TrackerConstants.loggingEnabled) {
					log.debug("readMsg() " + str);
				}
				
				/* ##### group notification ##### */
				
				if(str.startsWith("")) {
					service.startService(new IncomingGroupNotificationIntent(service, str));
					
					return;
				}
				/* update targets (don't forcibly update positions, just the targets list) */
				else if(str.startsWith(":TRG_UPDATE")) {
					// :TRG_UPDATE sets the subscribe, aSync and requestAsync extras to false,
					// while :TRG_ASYNC below sets only aSync to true.
					service.startService(new SynchronizeTargetsIntent(service).putExtra("subscribe", false).putExtra("aSync", false).putExtra("requestAsync", false));
					
					return;
				}
				/* asynchronous update of targets */
				else if(str.startsWith(":TRG_ASYNC")) {
					service.startService(new SynchronizeTargetsIntent(service).putExtra("aSync", true));
					
					return;
				}
				/* device info */
				else if(str.startsWith(":GET_DEVICEINFO")) {
					service.startService(new IncomingDeviceInfoIntent(service, str));
					
					return;
				}
				else if(str.startsWith(":MSG_CHAT")) {
					service.startService(new IncomingChatIntent(service, str));
					
					return;
				}
				
				if(str.startsWith(":DEV_LOGIN")) {
					service.startService(new DeviceLoginIntent(service, str));
					
					return;
				}
				else if(str.startsWith(":DEV_LOGOUT")) {
					service.startService(new DeviceLogoutIntent(service, str));
					
					return;
				}
				
				/* ##### target user management ##### */
				
				if(str.startsWith("")) {
					service.startService(new ExternalDeviceIntent(service, str));
					
					return;
				}
				/* subscription changed */
				else if(str.startsWith(":DEV_SUB")) {
					service.startService(new GroupDeviceSubscriptionChangedIntent(service, str));
					
					return;
				}
				/* check if found contacts are trsw enabled targets */
				if (str.startsWith("")) {
					String numbers = str.replace("", "").toString();
					System.out.println(numbers);
					Intent brint = new Intent("com.talratec.android.target.ACTION_TARGET_IS_MSISDN");
					brint.putExtra("numbers", numbers);
					service.sendBroadcast(brint);
					
					return;
				}
				
				else if (str.startsWith(":GET_BALANCES")) {
					// Strips the keyword and its comma, so ":GET_BALANCES,12,34" forwards "12,34".
					String balances = str.replace(":GET_BALANCES,", "").toString();
					service.startService(new TrSimSaldosIntent(service, balances));
					
					return;
				}
				/* subscription and logout was forced with another device */
				else if(str.startsWith(":SYS_NEWCON")) {
					// The second comma field is compared with this account's id.
					// ":SYS_NEWCON,other" on account "mine" disconnects, starts a LogoutIntent
					// with true and shows alert 17, while a matching id is ignored; a missing
					// field throws, and the caller logs it.
					String[] temp = str.split(",");
					if(!temp[1].equals(service.getCredentials().getAccountId())) {
						service.disconnect();
						service.startService(new LogoutIntent(service, true));
						
						service.startActivity(new AlertIntent(service, 17));
					}
					
					return;
				}
				else if (str.startsWith("")) {
					// Fields are taken by underscore position (2 device id, 3 MSISDN, 4 new PUK)
					// and forwarded as MSISDN_PUK_deviceId; fewer than five fields throws, which
					// the caller logs.
					String[] data = str.split("_");
					String msisdn = data[3];
					String newpuk = data[4];
					String devid = data[2];
					
					if (msisdn == null ||  newpuk == null || devid == null) return;
					
					service.startService(new PswdChangedIntent(service, msisdn+"_"+newpuk+"_"+devid));
					return;
				}
				/* observation changed for a device */
				else if(str.startsWith(":RES_OBSERVATION")) {
					// The keyword itself contains an underscore, so ":RES_OBSERVATION_0_42" splits
					// into ":RES", "OBSERVATION", "0", "42": device "42" with value false, while
					// any value other than "0" gives true.
					String split[] = str.split("_");
					String deviceId = split[3];
					boolean value = !split[2].equals("0");
					
					service.startService(new ChangeObservationRightsIntent(service, deviceId, value));
					
					return;
				}
				/* refresh subscriptions */
				else if(str.startsWith(":SUBSCRIBEMANY")) {
					// The flag is cleared before subscriptions are requested again; the Date only
					// feeds the log line.
					service.clearFlagBd();
					service.startService(new SubscribeTargetsIntent(service));
					Date date = new Date(System.currentTimeMillis());
					if(TrackerConstants.loggingEnabled)
						log.debug("SUBSCRIBEMANY:" + date);
					
					return;
				}
				else if(str.startsWith("")) {
					Date date = new Date(System.currentTimeMillis());
					if(TrackerConstants.loggingEnabled)
						log.debug("DEV_ONLINE:" + date);
					
					service.startService(new DevicesOnlineIntent(service, str));
					
					return;
				}
				else if(str.startsWith("")) {
					Date date = new Date(System.currentTimeMillis());
					if(TrackerConstants.loggingEnabled)
						log.debug("DEV_OFFLINE:" + date);
					
					service.startService(new DevicesOfflineIntent(service, str));
					
					return;
				}
				/* forced logout */
				else if(str.startsWith(":DEV_FORCE")) {
					// Unlike :SYS_NEWCON, this logs out without checking any account id and passes
					// false to LogoutIntent.
					service.disconnect();
					service.startService(new LogoutIntent(service, false));
					
					service.startActivity(new AlertIntent(service, 17));
					
					return;
				}
				else if (str.startsWith("")){
					// Pipe-separated. With field 2 equal to "0", the subscriptionMap entry whose
					// value equals field 3 is found. Its key is a pipe-separated list of
					// "phone,deviceId" pairs, so key "123,7|456,8" sends UNSUBSCRIBE broadcasts
					// for "123" and "456" before the entry is removed. Field 2 equal to "1" does
					// nothing.
					String[] command = str.split("\\|");
					if(command.length > 2){
						switch(command[2]) {
							case "0"://unsubscribed
								// The containsValue check ensures the loop below finds a matching
								// key, so token is non-null when it is split.
								if (!service.subscriptionMap.containsValue(command[3]))
									break;
								String token = null;
								for (Map.Entry<String, String> entry : service.subscriptionMap.entrySet()) {
									if (command[3].equals(entry.getValue())) {
										token = String.valueOf(entry.getKey());
										break;
									}
								}
								String[] phoneAndStatus = token.split("\\|");
								for(String elem : phoneAndStatus){
									String[] phoneDeviceid = elem.split(",");
									String targetNumber = phoneDeviceid[0];
									Intent i = new Intent("com.talratec.android.live.UNSUBSCRIBE");
									i.putExtra("phonenumber", targetNumber);
									i.putExtra("success", true);
									i.putExtra("errorReason", 0);
									service.sendBroadcast(i);
								}
								
								service.subscriptionMap.remove(token);
								break;
							case "1"://subscribed
								
						}
					}
					return;
				}
				else if(service.getCredentials().getAccountId() != null && str.startsWith(service.getCredentials().getAccountId())) {
					int code = -1;
					String[] command = str.split("\\|");
					
					if(command.length > 1) {
						switch(command[1]) {
							case "0": // timeout
								code = 2;
								break;
							case "1": // subscribed
								code = 0;
								break;
							case "2": // unsubscribed
								code = 1;
								break;
							case "3": // force logout
								code = 3;
								break;
							case "4": // set heartbeat timeout value
								code = 4;
								break;
						}
						
						switch(code) {
							case 0: // subscribed
								/* command was sent by this application */
								if(service.pendingMessages.contains(str)) {
									service.commandPending = true;
									service.pendingMessages.remove(str);
									service.startService(new UpdateTargetSubscriptionStatusIntent(service, str));
									
									pollCount = 0;
									requested = false;
								}
								
								break;
							case 1: // unsubscribed
								service.refreshSubscriptions();
								
								break;
							case 2: // timeout
								if(service.pendingItems.contains(str)) {
									String splittedMsg[] = str.split("\\|");
									// Field 2 is the device id, so a pending "acc|0|42" broadcasts
									// UNSUBSCRIBE with deviceid 42 and is removed from
									// pendingItems.
									String deviceId = splittedMsg[2];
									Intent i = new Intent("com.talratec.android.live.UNSUBSCRIBE");
									i.putExtra("deviceid", Integer.parseInt(deviceId));
									i.putExtra("success", true);
									i.putExtra("errorReason", 0);
									service.sendBroadcast(i);
									service.pendingItems.remove(str);
								}
								break;
							case 3: // force logout
								// The first 15 force-logout responses only increment pollCount,
								// with one relogin requested on the first. The 16th and every
								// later one call logout(true), until a confirmed pending
								// subscription resets the count.
								if(pollCount < 15) {
									if(!requested) {
										requested = true;
										service.relogin();
									}
									
									pollCount++;
								}
								else {
									service.logout(true);
								}
								
								break;
							case 4: // set timeout value
								/* update heartbeat timeout value */
								String data = str.split("\\|")[2]; // heartbeat timeout value in seconds
								if(data != null) {
									int timeoutSeconds = Integer.valueOf(data);
									LiveService.setTimeoutMillis((long) (timeoutSeconds * 1000));
								}
								
								break;
						}
					}
					
					return;
				}
				
				/* logout session */
				if(service.getCredentials().getAccountId() == null)
					service.relogin();
			}
		}
	}
	
	/**
	 * Splits chbuf into newline-terminated lines and dispatches each with the "TCP" label. It
	 * holds this object's monitor, so producers calling the queue methods block until the buffer
	 * is parsed.
	 */
	private synchronized void readMessages() {
		final StringBuffer buf = this.buf;
		char b = '\0';
		
		try {
			while(true) {
				buf.setLength(0);
				String readTxt = null;
				
				// Continues an unfinished line saved by a previous iteration or a previous buffer.
				if(remainder != null) {
					buf.append(this.remainder);
					remainder = null;
				}
				
				while(chbuf.hasRemaining() && (b = chbuf.get()) != '\n') {
					// Since char is unsigned, only a NUL char fails this test. It ends the call,
					// keeping any text gathered so far as remainder and skipping the rest of the
					// buffer.
					if(b > 0) {
						buf.append(b);
					}
					else {
						if(buf.toString().length() > 0) {
							this.remainder = buf.toString();
							
							if(TrackerConstants.loggingEnabled)
								log.debug("remaining: " + this.remainder);
						}
						
						return;
					}
				}
				
				// A buffer ending without a newline still dispatches its last text as a full line.
				// An empty line yields null and ends the call just as the buffer's end does, so
				// text after a blank line in the same buffer is not read.
				if (buf.length() == 0) readTxt = null;
				else readTxt = new String(buf);
				
				/* check for incomplete chat message or rights content */
				if(readTxt != null && readTxt.startsWith(":MSG_CHAT") && chbuf.hasRemaining() && remainder == null) {
					// A chat line lacking its closing "\",0" or "\",1" while more data follows is
					// taken to contain a newline in its text. The newline is put back and the text
					// kept as remainder, and readTxt "" is dispatched and ignored, so the next
					// line is joined onto it into one message.
					if(!readTxt.endsWith("\",0") && !readTxt.endsWith("\",1")) {
						buf.append(b);
						remainder = buf.toString();
						readTxt = "";
					}
				}
				if (readTxt != null) {
					dispatchMessage(readTxt, "TCP");
				}
				else return;
			}
		}
		catch (Exception e) {
			if(TrackerConstants.loggingEnabled)
				log.debug("readMessages Exception:" + e.toString());
		}
	}
}
