/*
 * Holds one received tracker message and carries it between Android components as a Parcelable.
 * decode sorts raw text by its first character, passes it to the MPTP or TTP parser, and copies
 * the parsed message's fields into this object through copyFrom, then sets the caller's timestamp
 * and one-way flag. The device-info fields come from DeviceInfoMSG, which is written first by
 * writeToParcel and read first by the Parcel constructor, so the two field orders must stay
 * identical. getTypeLabel and getPartLabel turn the numeric type, subtype, extra code and part
 * numbers into display text, and getDisplayLabel joins them. Equality and hashing look only at
 * content and timestamp.
 */
package com.talratec.android.tracker.protocols;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.protocols.MPTP.MptpParser;
import com.talratec.android.tracker.protocols.TTP.TtpMessageParser;
import com.talratec.android.tracker.target.utils.DeviceInfoMSG;
import com.talratec.android.tracker.utils.GeoPointGPS;
import com.talratec.android.tracker.utils.MeasureUtils;

import java.util.ArrayList;

public class IncomingMessage extends DeviceInfoMSG
   {

   /*
   ** Constants
    */

   public static final Parcelable.Creator<IncomingMessage> CREATOR  = new Parcelable.Creator<IncomingMessage>() 
   {
      // Parcel calls this to rebuild a message; it delegates to the private Parcel constructor,
      // which reads fields in the order writeToParcel wrote them.
      public final IncomingMessage createFromParcel(Parcel parcel)
      {
         return new IncomingMessage(parcel);
      }

      public final IncomingMessage[] newArray(int size)
      {
         return new IncomingMessage[size];
      }
   };

   //
   // Message Fields
   //

   private String            content        = null;
   /**
    * The int fields start at -1; getPartLabel treats -1 in partNumber or partCount as unset, and a
    * value written to a Parcel comes back unchanged.
    */
   private int               sequence       = -1;
   private int               msgId2         = -1;
   private String            sender         = null;
   private int               type           = -1;
   private int               subType        = -1;
   private int            extraCode         = -1;
   private long            timestamp         = 0;
   private GeoPointGPS location             = null;
   /**
    * Created non-empty-capable up front because the Parcel constructor fills this existing list
    * with readTypedList instead of assigning a new one.
    */
   private ArrayList<GeoPointGPS> locations = new ArrayList<>();
   private String          data             = null;

   /**
    * Stays true until deactivate is called; it travels through a Parcel as 1 or 0 and is what
    * isActive reports.
    */
   private boolean         alive               = true;;

   //
   // Internal Usage
   //

   private boolean         notifyOnDelivery     = false;
   private boolean         ackRequired          = false;
   private int                counter           = -1;

   /**
    * Both partNumber and partCount must differ from -1 for getPartLabel to produce any text.
    */
   private int             partNumber           = -1;
   private int             partCount            = -1;
   private int             retryCount3              = -1;

   private int             mode                 = -1;

   /*
    * Communication path
     */

   private String        transport         = null;

   //
   // ------------------------
   // Constructors
   // ------------------------
   //

   /*
   ** Constructor.
    */

   public IncomingMessage()
      {
      super();
      }

   /*
   ** Constructor from content and type
    */

   public IncomingMessage( String   mstContent, int msgType)
      {
      super();

      content     = mstContent;
      type        = msgType;
      // A message built this way has no sender until setSender or decode supplies one.
      sender      = null;
      } // IncomingMessage.ctor

   public IncomingMessage( String msgSender, String msgContent, int msgType)
      {
      super();

      content     = msgContent;
      type        = msgType;
      sender      = msgSender;
      } // IncomingMessage.ctor

   /**
    * Overwrites this message with the parsed message's values; a null argument leaves everything
    * unchanged. extraCode and retryCount3 are not assigned here, so they keep whatever value this
    * object already had.
    */
   private void copyFrom(IncomingMessage newMsg)
      {
      if (newMsg != null)
         {
         // Superclass device-info fields are merged first through DeviceInfoMSG.mergeMsg, then the
         // fields declared here are copied.
         mergeMsg((DeviceInfoMSG)newMsg);

         content              = newMsg.getContent();
         sequence             = newMsg.getSequence();
         msgId2                = newMsg.getMsgId2();
         sender               = newMsg.getSender();
         type                 = newMsg.getType();
         timestamp            = newMsg.getTimestamp();

         // When the source has no location, the current location is kept rather than cleared.
         if (newMsg.getLocation() != null)
            {
            location = new GeoPointGPS();
            location.copyGpsFrom(newMsg.getLocation());
            }

         if (newMsg.getLocations() != null)
            {
            // A fresh list of new GeoPointGPS objects filled by copyGpsFrom, so this message does
            // not hold the source's list or point objects.
            locations = new ArrayList<>();
            for (int i=0; i < newMsg.getLocations().size(); i++)
               {
               GeoPointGPS m = newMsg.getLocations().get(i);

               GeoPointGPS nm = new GeoPointGPS();

               nm.copyGpsFrom(m);

               locations.add(nm);
               }
            }

         // Private fields are read directly, which Java allows between instances of the same
         // class.
         alive                = newMsg.alive;
         notifyOnDelivery     = newMsg.notifyOnDelivery;
         ackRequired          = newMsg.ackRequired;
         counter              = newMsg.counter;
         partNumber           = newMsg.partNumber;
         partCount            = newMsg.partCount;
         data                 = newMsg.data;
         mode                 = newMsg.getMode();
         transport            = newMsg.getTransport();
   } }

   
   /*
   ** Constructor from Parcel
    */

   private IncomingMessage(Parcel parcel)
      {
      // The superclass reads its part of the Parcel first, mirroring writeToParcel, so every later
      // read lines up with its matching write.
      super(parcel);

      content        = parcel.readString();
      sequence       = parcel.readInt();
      msgId2         = parcel.readInt();
      type           = parcel.readInt();
      timestamp      = parcel.readLong();
      location       = parcel.readParcelable(GeoPointGPS.class.getClassLoader());
      // Fills the list created by the field initializer, which has already run by the time this
      // constructor body executes.
      parcel.readTypedList(locations, GeoPointGPS.CREATOR);

      // Booleans are stored as ints, 1 for true; any other value reads back as false.
      alive          =  (parcel.readInt() == 1);

      notifyOnDelivery  =  (parcel.readInt() == 1);
      ackRequired       =  (parcel.readInt() == 1);
      counter           = parcel.readInt();
      partNumber        = parcel.readInt();
      partCount         = parcel.readInt();
      data              = parcel.readString();
      sender            = parcel.readString();

      // retryCount3 is not parcelled and comes back as -1.
      mode              = parcel.readInt();
      transport         = parcel.readString();
      subType           = parcel.readInt();
      extraCode         = parcel.readInt();

      }  // IncomingMessage.ctor


   /*
   ** Accessors
    */

   public final String  getContent()              { return content;                               }
   public final int     getSequence()             { return sequence;                              }
   public final int     getMsgId2()                { return msgId2;                                 }

   /**
    * Despite its name this sets msgId2, the value getMsgId2 returns.
    */
   public final void    setMsgId( int m )              { msgId2 = m;                                    }

   public final int     getType()                 { return type;                                  }
   public final long    getTimestamp()            { return timestamp;                             }
   public final GeoPointGPS getLocation()            { return location;                              }
   /**
    * Returns the field itself, so a caller adding or removing points changes this message.
    */
   public final ArrayList<GeoPointGPS> getLocations()            { return locations;                 }
   public final int     getCounter()              { return counter;                               }
   public final int     getPartNumber()           { return partNumber;                            }
   public final String  getSender()               { return sender;                                }
   public final boolean isActive()                { return alive;                                 }


   public final void   setSequence( int seq)                           { sequence = seq;                }
   public final void   setType( int msgType)                           { type     = msgType;            }
   public final void   setTimestamp( long ts)                          { timestamp = ts;                }
   public final void   setLocation( GeoPointGPS note)                      { location  = note;              }
   /**
    * Stores the caller's list as is; later changes the caller makes to it show up here.
    */
   public final void   setLocations( ArrayList<GeoPointGPS> lst)                { locations = lst;                        }

   public final  void   deactivate()                    { alive = false;                    }

   public final void   setAckRequired( boolean flag)    { ackRequired = flag;          }
   public final void   setCounter( int cnt)                    { counter     = cnt;           }
   public final void   setPartNumber( int partNo)              { partNumber  = partNo;        }
   public final void   setPartCount( int count)                { partCount   = count;        }
   public final void   setRetryCount2( int retry)               { retryCount3     = retry;        }

   public final void   setSubType( int sub)                    { subType  = sub;        }
   public final void   setExtraCode( int code)                 { extraCode = code;      }

   public final int     getRetryCount2()                { return retryCount3; }

   public final void   setMode( int newMode)                   { mode     = newMode;    }
   public final int    getMode()                               { return mode;           }

   public final void   setTransport( String path)              { transport = path;      }
   public final String getTransport()                          { return transport;      }

   /*
   ** True when the message came over one of the network transports
    */

   public final boolean isNetworkTransport()
      {
      // Only "UDP" is compared ignoring case: "udp" gives true, while "tcp" or "azure" give false
      // because those three names are matched exactly.
      return transport != null && (transport.equalsIgnoreCase("UDP") || transport.equals("TCP") || transport.equals("UDP2") || transport.equals("Azure"));
      }

   public final void setSender( String novi)
      {
      sender = novi;
      }

   @Override
   public int describeContents()
      {
      return 0;
      }

   public final String getPartLabel()
      {
      String text = "";

      // Example: partNumber 2 and partCount 5 give the padded forms of 2 and 5 joined by "/"; if
      // either is still -1 the result is the empty string.
      if (partNumber != -1 && partCount != -1)
         {
         text = new StringBuffer()
            .append(MeasureUtils.padTwoDigits(partNumber))
            .append("/")
            .append(MeasureUtils.padTwoDigits(partCount))
            .toString();
         }

      return text;
      } // IncomingMessage.getPartLabel

   @Override
   public int hashCode()
      {
      // Uses only content and timestamp, the same two fields equals compares, so equal messages
      // always share a hash code.
      final int prime = 31;
      int result = 1;
      result = prime * result
            + ((content == null) ? 0 : content.hashCode());
      // Folds the 64-bit timestamp into an int by XORing its high and low halves; a timestamp of 5
      // contributes 5.
      result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
      return result;
      }

   /**
    * Two messages with the same class, content and timestamp are equal even if sender, type or
    * location differ; null content equals only null content.
    */
   @Override
   public boolean equals(Object obj)
      {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      IncomingMessage other = (IncomingMessage) obj;
      if (content == null)
         {
         if (other.content != null)
            return false;
         }
      else if (!content.equals(other.content))
         return false;
      if (timestamp != other.timestamp)
         return false;
      return true;
      }

   //
   // ------------------------
   // Parcelable implementation
   // ------------------------
   //

   /*
   ** Write Self to Parcel
    */

   @Override
   public void writeToParcel( Parcel parcel, int flags )
      {
      // Superclass data goes first and the fields follow in exactly the order the Parcel
      // constructor reads them; adding a field means adding it at the same position in both
      // places.
      super.writeToParcel(parcel,  flags);

      parcel.writeString(content);
      parcel.writeInt(sequence);
      parcel.writeInt(msgId2);
      parcel.writeInt(type);
      parcel.writeLong(timestamp);
      parcel.writeParcelable(location, flags);
      parcel.writeTypedList(locations);

      // Booleans are written as 1 or 0 ints to match the readInt comparisons in the Parcel
      // constructor.
      parcel.writeInt(alive ? 1 : 0 );

      parcel.writeInt(notifyOnDelivery ? 1 : 0);
      parcel.writeInt(ackRequired      ? 1 : 0);
      parcel.writeInt(counter);
      parcel.writeInt(partNumber);
      parcel.writeInt(partCount);
      parcel.writeString(data);
      parcel.writeString(sender);

      parcel.writeInt(mode);
      parcel.writeString(transport);
      parcel.writeInt(subType);
      parcel.writeInt(extraCode);
      }  // IncomingMessage.writeToParcel

   public final String getTypeLabel( Context cx)
      {
      String text = "";

      // Maps the numeric type to a display string, mostly from string resources; any type not
      // listed falls through to the invalid label.
      switch (type)
         {
         // This label is a fixed English string, not a resource, so it is not translated with the
         // others.
         case 113:
            {
            text = "Configuration Reply";
            break;
            }

         case 110:
            {
            text = cx.getString (R.string.msgtype_interval_tracking_reply);
            break;
            }

         case 100:
            {
            text = cx.getString (R.string.msgtype_location_reply);
            break;
            }

         case 101:
            {
            text = cx.getString (R.string.msgtype_tracking_reply);
            break;
            }


         case 105:
            {
            text = cx.getString (R.string.msgtype_geofency_reply);
            break;
            }

         case 104:
            {
            text = cx.getString (R.string.msgtype_emergency_reply);
            break;
            }

         // For type 301 the label comes from subType, which is not copied by copyFrom, so after a
         // decode it keeps its earlier value.
         case 301:
            {
            switch ( subType)
               {
               case 3:
                  {
                  text = cx.getString(R.string.msgtype_battery_low);
                  break;
                  }

               case 4:
                  {
                  text = cx.getString(R.string.msgtype_device_shutdown);
                  break;
                  }

               case 5:
                  {
                  text = cx.getString(R.string.msgtype_device_startup);
                  break;
                  }

               default:
                  {
                  text = cx.getString(R.string.msgtype_invalid);
                  break;
                  }
               }
            break;
            }

         case 106:
            {
            text = cx.getString (R.string.msgtype_bark_alarm_reply);
            break;
            }

         case 114:
            {
            text = cx.getString (R.string.msg_type_basic_tracking_reply);
            break;
            }

         case 115:
            {
            text = cx.getString (R.string.msgtype_voice_record_reply);
            break;
            }

         case 107:
            {
            text = cx.getString (R.string.msgtype_power_reply);
            break;
            }

         case 108:
            {
            text = cx.getString (R.string.msgtype_bark_volume_reply);
            break;
            }

         case 200:
            {
            text = cx.getString (R.string.msgtype_location_request);
            break;
            }
         case 201:
            {
            text = cx.getString (R.string.msgtype_tracking_request);
            break;
            }

         case 202:
            {
            text = cx.getString (R.string.msgtype_tracking_request_cancel);
            break;
            }

         case 203:
            {
            text = cx.getString(R.string.general_device_sw_version_reply);
            break;
            }

         // The label here depends on two things: extraCode 10028 or 10029 picks the
         // software-update label, any other code the invalid label, but that choice is used only
         // when at least one bark gain or scale value from DeviceInfoMSG is -1.
         case 109:
            {
            String extraLabel;
            switch ( extraCode)
               {
               case 10028:
               case 10029:
                  {
                  extraLabel = cx.getString(R.string.general_device_sw_update);
                  break;
                  }

               default:
                  {
                  extraLabel = cx.getString(R.string.msgtype_invalid);
                  break;
                  }
               }

            // Example: with all four bark values set to anything but -1, the bark gain/scale
            // request label is shown whatever extraCode holds.
            if (( getBarkGainLow() == -1) ||
                  ( getBarkGainHigh() == -1) ||
                  ( getBarkScaleLow() == -1) ||
                  ( getBarkScaleHigh() == -1))
               {
               text = extraLabel;
               }
            else
               {
               text = cx.getString(R.string.general_bark_gain_scale_request);
               }
            break;
            }

         case 205:
            {
            text = cx.getString(R.string.general_bark_gain_scale_reply);
            break;
            }

         case 206:
            {
            text = cx.getString(R.string.general_point_alarm);
            break;
            }

         // Picks the online acknowledgement label only when msgType is 2; 1 and every other value
         // give the plain acknowledgement label.
         case 111:
            {
            switch ( msgType)
               {
               case 2:
                  {
                  text = cx.getString(R.string.msgtype_agps_online_ack_reply);
                  break;
                  }

               case 1:
               default:
                  {
                  text = cx.getString(R.string.msgtype_agps_ack_reply);
                  break;
                  }
               }
               break;
            }

         default:
            {
            text = cx.getString(R.string.msgtype_invalid);
            break;
            }

         }
      return text;
      } // IncomingMessage.getTypeLabel

   public final String getDisplayLabel( Context cx)
      {
      // No separator is added, and for a single-part message the part label is empty, so only the
      // type label is returned.
      return getTypeLabel(cx) + getPartLabel();
      }

   /**
    * Parses raw incoming text into this object. Null content is ignored entirely, and text that
    * matches neither protocol returns early without touching timestamp or notifyOnDelivery.
    */
   public final void decode( String pContent, String pSenderId, long pTimestamp, boolean pIsOneWay)
      {
      if (pContent != null)
         {
         IncomingMessage newMsg = null;

            {
            // Text of at least four characters beginning with '!' or '?' goes to the MPTP parser;
            // for example "!AB" has only three characters and is not parsed here.
            if ((pContent.length() >= 4) && ((pContent.charAt(0) == '!') || (pContent.charAt(0) == '?')))
               {
               MptpParser mptp = MptpParser.getInstance();
               newMsg = mptp.parseMessage(pSenderId, pContent);
               }
            else if ( pContent.length() >= 2 && pContent.charAt(0) == '$')
               {
               // This reads the second character; shorter text is ignored below.
               if ( pContent.charAt(1) == '#')
                  {
                  // "$#" text is kept as raw content without parsing; newMsg stays null, so
                  // copyFrom below changes nothing else.
                  this.content = pContent;
                  }
               else
                  {
                  // Any other '$' text goes to the TTP parser, which also receives the sender id.
                  TtpMessageParser ttp = TtpMessageParser.getInstance();
                  newMsg = ttp.parseTypedMessage(pSenderId, pContent);
                  }
               }
            else
               {
               // Reached for text such as "!A" or "hello", which start with neither protocol
               // prefix at the required length.
               return;
               }

               {
               // If the parser returned null, copyFrom does nothing and the existing fields
               // remain, though the timestamp and one-way flag below are still set.
               copyFrom( newMsg);
               }

            // Set after copyFrom so the caller's timestamp replaces whatever timestamp the parsed
            // message carried.
            timestamp           = pTimestamp;
            notifyOnDelivery    = pIsOneWay;
            }
         }
      }
   }
