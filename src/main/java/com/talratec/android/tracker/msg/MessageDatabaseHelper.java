package com.talratec.android.tracker.msg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.msg.a.ChatMessage;
import com.talratec.android.tracker.msg.a.LocationMessageHandler;
import com.talratec.android.tracker.msg.a.Message2;
import com.talratec.android.tracker.msg.a.NoticeMessage;
import com.talratec.android.tracker.msg.a.OutgoingMessage;
import com.talratec.android.tracker.msg.a.PhoneMessage;
import com.talratec.android.tracker.msg.a.PositionMessageHandler;
import com.talratec.android.tracker.msg.a.SmsMessage2;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQLite helper for the single "messages" table. Every message kind shares this table and is told
 * apart by the integer "type" column. The row id is handed back to each message through setStatus.
 */
public final class MessageDatabaseHelper extends SQLiteOpenHelper {

    private final Logger                       log         = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("MessageSQLHelper") : null;
    private SQLiteDatabase                  database    = null;
    
    public MessageDatabaseHelper(Context context, String dbName) {
        // Schema version 4. Raising it makes onUpgrade run on existing installs, so every new
        // column needs a matching step there.
        super(context, dbName, null, 4);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade and the drop-all path in deleteMessagesByType call this
        // again without failing on an existing table.
        db.execSQL("CREATE TABLE IF NOT EXISTS messages(id INTEGER PRIMARY KEY,type INTEGER,is_read INTEGER,received STRING,header TEXT,content TEXT,sender_user_name TEXT,sent_date_time TEXT,sender_display_name TEXT,to_groups TEXT,original_message TEXT,phonenumber TEXT,msg_relayed INTEGER,instant_msg_type INTEGER,instant_msg_delivery_status INTEGER)");
    }
    
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
        // Each step uses "<", not equality, so a database several versions behind gets every
        // missing column in turn. For example, oldVersion 2 runs both the version 3 and the
        // version 4 steps.
        if (oldVersion < 3) {
            
            // An exception here is logged and then ignored. This way a column that already exists,
            // or a table that was never created, does not stop the remaining steps or the onCreate
            // call below.
            try {
                db.execSQL("ALTER TABLE messages ADD COLUMN instant_msg_type INTEGER DEFAULT 0");
            }
            catch (Exception e) {
                if (TrackerConstants.loggingEnabled) {
                    log.debug("onUpgrade() oldVersion < 3 version "+e);
                }
            }
        }
        
        if (oldVersion < 4) {
            
            try {
                // Existing rows get -1 as their delivery status, while rows created fresh by
                // onCreate get NULL. getInt reads NULL as 0, so readers see 0 for those rows.
                db.execSQL("ALTER TABLE messages ADD COLUMN instant_msg_delivery_status INTEGER DEFAULT -1");
            }
            catch (Exception e) {
                if (TrackerConstants.loggingEnabled) {
                    log.debug("onUpgrade() oldVersion < 4 version "+e);
                }
            }
        }
        
        // Makes sure the table exists when there was no table to alter, for example when both
        // ALTER statements above failed.
        onCreate(db);
    }
    
    /**
     * This must be called before any read or write method. They all use the cached database handle
     * and do not open it themselves.
     */
    public final void open() {

        if (database == null) {
            database = getWritableDatabase();
        }
    }

    /**
     * The cached handle is cleared after closing, so a later open() will reopen it.
     */
    public final void closeDatabase() {

        if (database != null) {
            database.close();
            database = null;
        }
    }

    @Override
    public final synchronized void close() {
        
        closeDatabase();
        super.close();
    }
    
    /**
     * Only types 2, 4, 5 and 7 fill in any columns. Any other type inserts a row with no values
     * set.
     */
    private final int insertMessage(SmsMessage2 message) {

        ContentValues vals = new ContentValues();
        switch (message.getType()) {
        
            case 2:
            case 4:
            case 5:
            case 7: {
                vals.put("type", Integer.valueOf(message.getType()));
                // "received" is declared STRING. The readers parse it back with Long.valueOf, so
                // it must always hold a decimal number; a NULL or non-numeric value makes those
                // reads throw.
                vals.put("received", Long.valueOf(message.getTimestamp()));
                vals.put("phonenumber", message.getPhoneNumber());
                vals.put("original_message", message.getText());
                vals.put("header", message.getSender());
                vals.put("sender_display_name", message.getBody());
            }
        }
       
        // Only priorities 114 and 111 are checked for duplicates. A message is treated as a
        // duplicate when any stored row has the same original_message text, whatever its type.
        if (message.getPriority() == 114 || message.getPriority() == 111) {
            
            // skip duplicates of an already stored original message
            Cursor count = null;
            String sql = "SELECT * FROM messages WHERE original_message = ?";
            try {
                // String.valueOf turns a null text into the literal "null", so a null-text message
                // only matches rows that stored that exact word.
                count = database.rawQuery(sql, new String[] { String.valueOf(message.getText()) });
                int num = count.getCount();
                count.close();
                // -1 is returned for a skipped duplicate. In that case the message's status is
                // left unchanged.
                if (num != 0) return -1;
                
                // SQLiteDatabase.insert returns -1 on failure, so -1 can also end up as the
                // status. deleteMessage treats -1 as "not stored".
                int id = (int)database.insert("messages", null, vals);
                message.setStatus(id);
                
                return id;
            }
            finally {
                if (count != null) count.close();
            }
        }
        else {
            
            int id = (int)database.insert("messages", null, vals);
            message.setStatus(id);
            
            return id;
        }
    }
    
    /**
     * The row is matched by the id that earlier inserts stored as the message status. An unknown
     * id updates nothing and raises no error.
     */
    public final void updateDeliveryStatus(final int id, final int status) {
        
        ContentValues vals = new ContentValues();
        vals.put("instant_msg_delivery_status", Integer.valueOf(status));
        
        String[] params = { Integer.toString(id) };
        
        database.update("messages", vals, "id=?", params);
    }
    
    /**
     * Marks a stored device SMS as relayed to the live server or not. Rows never marked (the
     * messages that came over live, the outgoing ones) are not relayed.
     */
    public final void setRelayed(final int id, final boolean relayed) {
        
        ContentValues vals = new ContentValues();
        vals.put("msg_relayed", Integer.valueOf(relayed ? 1 : 0));
        
        database.update("messages", vals, "id=?", new String[] { Integer.toString(id) });
    }
    
    /**
     * The device SMS marked as not relayed, oldest first. Only their number and text are relayed,
     * so each comes back as a PhoneMessage whatever its type.
     */
    public final Collection<SmsMessage2> getUnrelayedMessages() {
        
        java.util.List<SmsMessage2> messages = new ArrayList<SmsMessage2>();
        
        Cursor listCursor = database.query("messages",
                new String[] { "id", "received", "phonenumber", "original_message", "header", "sender_display_name" },
                "msg_relayed=?", new String[] { "0" }, null, null, "id ASC", null);
        
        if (listCursor != null) {
            
            while (listCursor.moveToNext()) {
                
                SmsMessage2 message = new PhoneMessage(Long.valueOf(listCursor.getString(1)).longValue(), listCursor.getString(2),
                        listCursor.getString(3), listCursor.getString(4), listCursor.getString(5));
                message.setStatus(listCursor.getInt(0));
                messages.add(message);
            }
            listCursor.close();
        }
        
        return messages;
    }
    
    public final int saveMessage(SmsMessage2 message) {
        
        return insertMessage(message);
    }

    public final boolean deleteMessage(Message2 message) {

        // A status of -1 means the message never got a row: it was a duplicate, an insert failed,
        // or it was never saved.
        if (message.getStatus() != -1) {
            
            return database.delete("messages", "id=" + message.getStatus(), null) > 0;
        }
        
        return false;
    }
    
    /**
     * type 7 also removes type 8 rows. -1 drops and recreates the whole table, which removes every
     * row and resets ids.
     */
    public final boolean deleteMessagesByType(final int type) {
    
        if (type != -1) {
            
            int modifiedRecords = database.delete("messages", "type=" + Integer.toString(type), null);
            
            if (type == 7) {
                modifiedRecords += database.delete("messages", "type=" + Integer.toString(8), null);
            }
            
            return modifiedRecords > 0;
            
        } else {
            
            database.execSQL("DROP TABLE IF EXISTS messages");
            // The table is recreated right away so later inserts and queries still find it.
            onCreate(database);
            
            return true;
        }
    }
    
    /**
     * Returns only rows whose type equals the argument, newest id first. Types 1, 2, 4, 5 and 6
     * are built into message objects; any other type yields an empty list. It returns null only if
     * the query gives no cursor.
     */
    public final Collection<Message2> getMessagesByType(final int type) {
        
        java.util.List<Message2> messages = new ArrayList<Message2>(10);
        int count = 0;
        
        Cursor listCursor = database.query(
                "messages", 
                new String[] { 
                		"id", 
                		"type", 
                        "is_read", 
                        "received",
                        "header", 
                        "content", 
                        "sender_user_name", 
                        "sent_date_time",
                        "sender_display_name", 
                        "to_groups", 
                        "original_message", 
                        "phonenumber", 
                        "msg_relayed",
                        "instant_msg_type"
                    }, null, null, null, null, "id DESC", null);
        
        if (listCursor != null) {
            
            while (listCursor.moveToNext()) {
                
                Message2 message = null;
                
                int sType = listCursor.getInt(listCursor.getColumnIndex("type"));
                // Filtering happens in Java, not in SQL, so every row is read on each call.
                if (sType != type) continue;
                
                switch (sType) {
    
                    case 1: {
                        
                        String sDate = listCursor.getString(listCursor.getColumnIndex("sent_date_time"));
                        String sMessage = listCursor.getString(listCursor.getColumnIndex("content"));
                        String sUser = listCursor.getString(listCursor.getColumnIndex("sender_user_name"));
                        String sBody = listCursor.getString(listCursor.getColumnIndex("sender_display_name"));
                        String sGroup = listCursor.getString(listCursor.getColumnIndex("to_groups"));
                        int idt = listCursor.getInt(listCursor.getColumnIndex("instant_msg_type"));
                        
                        message = new ChatMessage(sDate, sMessage, sUser, sBody, sGroup, idt);
                        // Chat rows keep the original send time as text in sent_date_time.
                        // "received" supplies the numeric timestamp used for ordering.
                        message.setTimestamp(Long.valueOf(listCursor.getString(listCursor.getColumnIndex("received"))).longValue());
                        message.setStatus(listCursor.getInt(listCursor.getColumnIndex("id")));
                        
                        messages.add(count++, message);
                    }
                        break;
    
                    case 2: {
                        
                        long sTimestamp = Long.valueOf(listCursor.getString(listCursor.getColumnIndex("received"))).longValue();
                        String sNumber = listCursor.getString(listCursor.getColumnIndex("phonenumber"));
                        // For these types, original_message holds the text that insertMessage
                        // stored from getText. Here it is passed in the constructor slot after the
                        // phone number.
                        String sPriority = listCursor.getString(listCursor.getColumnIndex("original_message"));
                        String sSender = listCursor.getString(listCursor.getColumnIndex("header"));
                        String sBody = listCursor.getString(listCursor.getColumnIndex("sender_display_name"));
                        
                        message = new PositionMessageHandler(sTimestamp, sNumber, sPriority,sSender, sBody);
                        message.setStatus(listCursor.getInt(listCursor.getColumnIndex("id")));
                        
                        messages.add(count++, message);
                    }
                        break;
    
                    case 4: {
                 
                        long sTimestamp = Long.valueOf(listCursor.getString(listCursor.getColumnIndex("received"))).longValue();
                        String sNumber = listCursor.getString(listCursor.getColumnIndex("phonenumber"));
                        String sPriority = listCursor.getString(listCursor.getColumnIndex("original_message"));
                        String sSender = listCursor.getString(listCursor.getColumnIndex("header"));
                        String sBody = listCursor.getString(listCursor.getColumnIndex("sender_display_name"));
                        
                        message = new PhoneMessage(sTimestamp, sNumber, sPriority,sSender, sBody);
                        message.setStatus(listCursor.getInt(listCursor.getColumnIndex("id")));
                        
                        messages.add(count++, message);
                    }
                        break;     
                        
                    case 5: {
                        
                        long sTimestamp = Long.valueOf(listCursor.getString(listCursor.getColumnIndex("received"))).longValue();
                        String sNumber = listCursor.getString(listCursor.getColumnIndex("phonenumber"));
                        String sPriority = listCursor.getString(listCursor.getColumnIndex("original_message"));
                        String sSender = listCursor.getString(listCursor.getColumnIndex("header"));
                        String sBody = listCursor.getString(listCursor.getColumnIndex("sender_display_name"));

                        message = new LocationMessageHandler(sTimestamp, sNumber, sPriority, sSender, sBody);
                        message.setStatus(listCursor.getInt(listCursor.getColumnIndex("id")));
                        
                        messages.add(count++, message);
                    }
                        break;
                        
                    case 6: {
                        
                        String sText = listCursor.getString(listCursor.getColumnIndex("content"));
                            
                        message = new NoticeMessage(sText);
                        message.setTimestamp(Long.valueOf(listCursor.getString(listCursor.getColumnIndex("received"))).longValue());
                        ((NoticeMessage)message).setStatus(listCursor.getInt(listCursor.getColumnIndex("id")));
                        messages.add(count++, message);
                    }
                        break;
                }
            }
            
            listCursor.close();

        } else {

            return null;
        }
        
        return messages;
    }
    
    /**
     * A group name takes precedence. When it is set, the topic is ignored and all rows sent to
     * that group are returned. A topic alone matches direct rows, meaning those with no group.
     * With neither set, null is returned.
     */
    public final Collection<Message2> getConversation(final String topicName, final String groupName) {
        
        java.util.List<Message2> messages = new ArrayList<Message2>(10);
        int count = 0;
        
        Cursor listCursor = null;
        
        if (groupName == null && topicName != null) {
            // Ordering is by sent_date_time as text, so the order is only chronological if that
            // text sorts in time order.
            String query = "SELECT * FROM "+"messages"+" WHERE sender_user_name = ? AND to_groups IS NULL ORDER BY sent_date_time";
            listCursor = database.rawQuery(query, new String[] { topicName });
        }
        else if (groupName != null) {
            String query = "SELECT * FROM "+"messages"+" WHERE to_groups = ? ORDER BY sent_date_time";
            listCursor = database.rawQuery(query, new String[] { groupName });
        }
        
        if (listCursor != null) {
            
            while (listCursor.moveToNext()) {
                
                Message2 message = null;
                int type = listCursor.getInt(listCursor.getColumnIndex("type"));
                
                // Only chat rows (type 1) are returned, even though other rows can match the
                // filters.
                if (type == 1) {
                    
                    String sDate = listCursor.getString(listCursor.getColumnIndex("sent_date_time"));
                    String sMessage = listCursor.getString(listCursor.getColumnIndex("content"));
                    String sUser = listCursor.getString(listCursor.getColumnIndex("sender_user_name"));
                    String sBody = listCursor.getString(listCursor.getColumnIndex("sender_display_name"));
                    String sGroup = listCursor.getString(listCursor.getColumnIndex("to_groups"));
                    int idt = listCursor.getInt(listCursor.getColumnIndex("instant_msg_type"));
                    
                    message = new ChatMessage(sDate, sMessage, sUser, sBody, sGroup, idt);
                    message.setTimestamp(Long.valueOf(listCursor.getString(listCursor.getColumnIndex("received"))).longValue());
                    message.setStatus(listCursor.getInt(listCursor.getColumnIndex("id")));
                    
                    messages.add(count++, message);
                }
            }
            
            listCursor.close();

        } else {

            return null;
        }
        
        return messages;
    }
    
    /**
     * Returns the relayed rows, newest id first. The query reads types 7 and 8, but only type 7
     * rows become objects.
     */
    public final Collection<Message2> getRelayedMessages() {
        
        java.util.List<Message2> messages = new ArrayList<Message2>(10);
        int count = 0;
        
        Cursor listCursor = database.query(
                "messages", 
                new String[] { 
                		"id", 
                		"type", 
                        "is_read", 
                        "received",
                        "header", 
                        "content", 
                        "sender_user_name", 
                        "sent_date_time",
                        "sender_display_name", 
                        "to_groups", 
                        "original_message", 
                        "phonenumber", 
                        "msg_relayed" 
                    }, null, null, null, null, "id DESC", null);
        
        if (listCursor != null) {
            
            while (listCursor.moveToNext()) {
               
                Message2 message = null;
                int type = listCursor.getInt(listCursor.getColumnIndex("type"));

                if (type != 7 && type != 8) continue;
                
                switch (type) {
                    
                    case 7: {
                        
                        long sTimestamp = Long.valueOf(listCursor.getString(listCursor.getColumnIndex("received"))).longValue();
                        String sNumber = listCursor.getString(listCursor.getColumnIndex("phonenumber"));
                        String sPriority = listCursor.getString(listCursor.getColumnIndex("original_message"));
                        String sSender = listCursor.getString(listCursor.getColumnIndex("header"));
                        String sBody = listCursor.getString(listCursor.getColumnIndex("sender_display_name"));
                        
                        message = new OutgoingMessage(sTimestamp, sNumber, sPriority, sSender, sBody);
                        message.setStatus(listCursor.getInt(listCursor.getColumnIndex("id")));
                        
                        messages.add(count++, message);
                    }
                    break;
                }
            }
            
            listCursor.close();

        } else {

            return null;
        }
        
        return messages;
    }
    
    /**
     * The id takes precedence over the name. The same value is matched against sender_display_name
     * in SQL and again in Java after each row is built.
     */
    public final Collection<Message2> getMessagesBySender(final String senderName, final String senderId) {
        
        java.util.List<Message2> messages = new ArrayList<Message2>(10);
        int count = 0;
        
        String senderNameOrId = senderId != null ? senderId : senderName;
        
        String query = "SELECT * FROM messages WHERE sender_display_name = ? AND type = ? ORDER BY received";
        // The type is bound as the string "8". SQLite compares it with the INTEGER column after
        // type affinity conversion, so it still matches rows stored as 8.
        Cursor listCursor = database.rawQuery(query, new String[] { senderNameOrId, String.valueOf(8) });
        
        if (listCursor != null) {
            
            while (listCursor.moveToNext()) {
                
                ChatMessage message = null;
                int type = listCursor.getInt(listCursor.getColumnIndex("type"));

                if (type != 8) continue;
                
                switch (type) {
                    
                    case 8: {
                        
                        String content = listCursor.getString(listCursor.getColumnIndex("content"));
                        String sender_display_name = listCursor.getString(listCursor.getColumnIndex("sender_display_name"));
                        
                        message = new ChatMessage(content, sender_display_name);
                        message.setTimestamp(Long.valueOf(listCursor.getString(listCursor.getColumnIndex("received"))).longValue());
                        message.setStatus(listCursor.getInt(listCursor.getColumnIndex("id")));
                        
                        if (senderId != null) {
                            
                            if (message.getBody().equals(senderId)) {
                                
                                messages.add(count++, message);
                            }
                        }
                        else if (senderId == null) {
                            
                            if (message.getBody().equals(senderName)) {
                                
                                messages.add(count++, message);
                            }
                        }
                        
                        // The device type comes from the delivery status column, which the version
                        // 4 upgrade defaults to -1. It is set after the row is added, and the list
                        // holds the same object, so the value still shows in the result.
                        message.setDeviceType(listCursor.getInt(listCursor.getColumnIndex("instant_msg_delivery_status")));
                    }
                    break;
                }
            }
            
            listCursor.close();

        } else {

            return null;
        }
        
        return messages;
    }
    
    /**
     * Returns one type 8 row per sender_display_name, namely the one with the greatest "received",
     * newest first. If two rows tie on that maximum, both are returned.
     */
    public final Collection<ChatMessage> getLatestMessagePerSender() {
        
        java.util.List<ChatMessage> messages = new ArrayList<ChatMessage>(10);

        String query = "SELECT M.* FROM messages M INNER JOIN (SELECT sender_display_name, MAX(received) AS received FROM messages WHERE type = ? GROUP BY sender_display_name) M2 ON M.sender_display_name = M2.sender_display_name AND M.received = M2.received ORDER BY M.received DESC";
        Cursor listCursor = database.rawQuery(query, new String[] { String.valueOf(8) });
        
        if (listCursor != null) {

            while (listCursor.moveToNext()) {

                String sDate = listCursor.getString(listCursor.getColumnIndex("sent_date_time"));
                String sMessage = listCursor.getString(listCursor.getColumnIndex("content"));
                // The display name fills both the user and the body slots. The header is then used
                // as the lookup key for targets below.
                String sUser = listCursor.getString(listCursor.getColumnIndex("sender_display_name"));
                String sBody = listCursor.getString(listCursor.getColumnIndex("sender_display_name"));
                String sGroup = listCursor.getString(listCursor.getColumnIndex("to_groups"));
                int idt = listCursor.getInt(listCursor.getColumnIndex("instant_msg_type"));

                ChatMessage message = new ChatMessage(sDate, sMessage, sUser, sBody, sGroup, idt);
              
                TargetService ts = TRSWApplication.getTargetService();

                // A target found by name replaces the body with its display label. Failing that, a
                // group of that name turns the message into a group entry with no body.
                if (ts != null && message.getHeader() != null) {

                    BaseTarget target = TRSWApplication.getTargetService().findTargetByName(message.getHeader());

                    if (target != null) {

                        message.setBody(target.getDisplayLabel());
                        
                    } else if (ts.getGroup(message.getHeader()) != null) {

                        message.setGroup(message.getHeader());
                        message.setBody(null);    
                    }
                }
                
                message.setTimestamp(Long.valueOf(listCursor.getString(listCursor.getColumnIndex("received"))).longValue());
                message.setStatus(listCursor.getInt(listCursor.getColumnIndex("id")));
                message.setType(listCursor.getInt(listCursor.getColumnIndex("type")));
                message.setDeviceType(listCursor.getInt(listCursor.getColumnIndex("instant_msg_delivery_status")));
                    
                messages.add(message);
            }

            listCursor.close();

        } else {

            return null;
        }

        return messages;
    }
    
    /**
     * The subquery groups by user and by group, but the join matches on user and time only. A row
     * from another group can therefore appear if it shares the same user and time. Rows with a
     * NULL sender_user_name never match the join.
     */
    public final Collection<ChatMessage> getLatestMessagePerUser() {
        
        java.util.List<ChatMessage> messages = new ArrayList<ChatMessage>(10);

        String query = "SELECT M.* FROM messages M INNER JOIN (SELECT sender_user_name, MAX(received) AS received FROM messages GROUP BY sender_user_name, to_groups) M2 ON M.sender_user_name = M2.sender_user_name AND M.received = M2.received ORDER BY M.received DESC";
        Cursor listCursor = database.rawQuery(query, null);
        
        if (listCursor != null) {

            while (listCursor.moveToNext()) {

                String sDate = listCursor.getString(listCursor.getColumnIndex("sent_date_time"));
                String sMessage = listCursor.getString(listCursor.getColumnIndex("content"));
                String sUser = listCursor.getString(listCursor.getColumnIndex("sender_user_name"));
                String sBody = listCursor.getString(listCursor.getColumnIndex("sender_display_name"));
                String sGroup = listCursor.getString(listCursor.getColumnIndex("to_groups"));
                int idt = listCursor.getInt(listCursor.getColumnIndex("instant_msg_type"));

                ChatMessage message = new ChatMessage(sDate, sMessage, sUser, sBody, sGroup, idt);
                message.setTimestamp(Long.valueOf(listCursor.getString(listCursor.getColumnIndex("received"))).longValue());
                message.setStatus(listCursor.getInt(listCursor.getColumnIndex("id")));

                messages.add(message);
            }

            listCursor.close();

        } else {

            return null;
        }

        return messages;
    }
    
    /**
     * Type 1 stores the full chat fields. Type 8 stores only content, display name and time. Any
     * other type inserts an empty row, and the message is still given the resulting id.
     */
    public final int saveChatMessage(ChatMessage message) {

        ContentValues vals = new ContentValues();
        
        switch (message.getType()) {
            
            case 1: {
                vals.put("type", Integer.valueOf(message.getType()));
                vals.put("received", Long.valueOf(message.getTimestamp()));
                // The getter-to-column pairing is shifted: getSender goes to content, getHeader to
                // the user name and getLabel to the send time. The readers pass these back through
                // ChatMessage's constructor in the matching order.
                vals.put("content", message.getSender());
                vals.put("sender_user_name", message.getHeader());
                vals.put("sender_display_name", message.getBody());
                vals.put("sent_date_time", message.getLabel());
                vals.put("to_groups", message.getGroup());
                vals.put("instant_msg_type", Integer.valueOf(message.getSenderDeviceType()));
            }
            break;
            
            case 8: {
                vals.put("type", Integer.valueOf(message.getType()));
                vals.put("received", Long.valueOf(message.getTimestamp()));
                vals.put("content", message.getSender());
                vals.put("sender_display_name", message.getBody());
            }
            break;
        }
        int id = (int)database.insert("messages", null, vals);
        message.setStatus(id);

        return id;
    }
}
