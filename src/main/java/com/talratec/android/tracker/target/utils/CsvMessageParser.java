package com.talratec.android.tracker.target.utils;

import android.os.Bundle;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.target.group.Group;
import com.talratec.android.tracker.target.group.GroupMemberData;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.BasicTracker;
import com.talratec.android.tracker.target.model.LegacyTracker;
import com.talratec.android.tracker.target.observation.ObservationBook;
import com.talratec.android.tracker.target.observation.SubmittalData;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.slf4j.LoggerFactory;

public final class CsvMessageParser {
	private static CsvMessageParser instance;
	
	private final org.slf4j.Logger log = (TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("CSVMessageParser") : null);
	
	private CsvMessageParser() {
	}

	public static CsvMessageParser getInstance() {
		if (instance == null) {
			instance = new CsvMessageParser();
		}
		
		return instance;
	}

	public static Bundle parseGroups(String csvData) {
		if (csvData != null) {
			try {
				Bundle bundle = new Bundle();
	
				ArrayList<Group> groups = new ArrayList<Group>();
				ArrayList<GroupMemberData> groupMemberData = new ArrayList<GroupMemberData>();
				// Three separate passes: details lines ("1") are matched against groups built from
				// "0" lines, so every group must exist before any details are applied, wherever it
				// appears in the text.
				StringTokenizer tokens = new StringTokenizer(csvData, "\n");
				
				while (tokens.hasMoreTokens()) {
					String line = tokens.nextToken();
					
					// Only the leading character picks the record kind. Lines starting with
					// anything else are ignored in all three passes.
					if (line.startsWith("0")) {
						// 0 = group
						Group group = parseGroup(line);
						
						if (group != null) {
							groups.add(group);
						}
					}
				}
	
				// A fresh tokenizer is needed because the previous one is exhausted.
				tokens = new StringTokenizer(csvData, "\n");
				
				while (tokens.hasMoreTokens()) {
					String line = tokens.nextToken();
					
					if (line.startsWith("1")) {
						// 1 = group details
						applyGroupDetails(line, groups);
					}
				}
				
				tokens = new StringTokenizer(csvData, "\n");
				
				while (tokens.hasMoreTokens()) {
					String line = tokens.nextToken();
					
					if (line.startsWith("2")) {
						// 2 = group member data
						
						GroupMemberData memberData = parseGroupMember(line);
						
						// Member records are added even when every field was empty, so the list
						// holds one entry per "2" line.
						groupMemberData.add(memberData);
					}
				}
				
				bundle.putParcelableArrayList("groups", groups);
				bundle.putParcelableArrayList("groupMemberData", groupMemberData);
				
				// Any parse failure in any line drops the whole result, and null is returned
				// instead of a partial bundle.
				return bundle;
			} catch (Throwable t) {
			}
		}
		
		return null;
	}
	
	private static GroupMemberData parseGroupMember(String line) {
		GroupMemberData gmd = new GroupMemberData();

		// The -1 limit keeps trailing empty fields, so positions stay aligned with the field order
		// even when the last columns are blank.
		String[] fields = line.split(";", -1);
		
		int i = 0;
		
		for (int j = 0; j < fields.length; j++) {
			String field = fields[j];
			
			// An empty field still advances the column index, so "2;;5" puts 5 in the 3rd field
			// and leaves the 2nd unset.
			if (field.length() == 0) {
				// zero-length field

				i++;
				
				continue;
			}
			
			// field has data

			switch (i) {
			case 0:
				// 1st field (group)
				break;
			case 1:
				// 2nd field (group nickname number)
				gmd.setGroupNicknameNumber(Integer.parseInt(field));
				break;
			case 2:
				// 3rd field (latest group member data number)
				gmd.setLatestDataNumber(Integer.parseInt(field));
				break;
			case 3:
				// 4th field (user id)
				gmd.setUserId(Integer.parseInt(field));
				break;
			case 4:
				// 5th field (username/email)
				if (field.startsWith("\"") && field.endsWith("\"")) {
					gmd.setUsername(field.substring(1, field.length() - 1));
				} else {
					gmd.setUsername(field);
				}
				break;
			case 5:
				// 6th field (user's nickname)
				if (field.startsWith("\"") && field.endsWith("\"")) {
					gmd.setNickname(field.substring(1, field.length() - 1));
				} else {
					gmd.setNickname(field);
				}
				break;
			case 6:
				// 7th field (group membership number)
				// ignore (unused)
				break;
			case 7:
				// 8th field (group member status number)
				gmd.setStatus(Integer.parseInt(field));
				break;
			case 8:
				// 9th field (group role name)
				if (field.startsWith("\"") && field.endsWith("\"")) {
					gmd.setRoleName(field.substring(1, field.length() - 1));
				} else {
					gmd.setRoleName(field);
				}
				break;
			}

			i++;
		}

		return gmd;
	}

	private static void applyGroupDetails(String line,
			ArrayList<Group> groups) {
		String[] fields = line.split(";", -1);
		
		// Fields 3 and 4 are applied only after field 2 has matched a known group. A group number
		// not among the parsed groups leaves the line without effect.
		Group group = null;
		
		int i = 0;
		
		for (int j = 0; j < fields.length; j++) {
			String field = fields[j];
			
			if (field.length() == 0) {
				// zero-length field

				i++;
				
				continue;
			}
			
			// field has data

			switch (i) {
			case 0:
				// 1st field (command)
				break;
			case 1:
				// 2nd field (group number)
				int groupId = Integer.parseInt(field);

				for (int k = 0; k < groups.size(); k++) {
					Group candidate = groups.get(k);
					
					if (groupId == candidate.getGroupNumber()) {
						// found group
						group = candidate;
						
						break;
					}
				}
				break;
			case 2:
				// 3rd field (group latest shared task id)
				if (group != null) {
					group.setLatestSharedTaskId(Long.parseLong(field));
				}
				break;
			case 3:
				// 4th field (user type)
				if (group != null) {
					group.setUserType(Integer.parseInt(field));
				}
				break;
			}

			i++;
		}
	}

	private static Group parseGroup(String line) {
		Group group = null;
		
		String[] fields = line.split(";", -1);
		
		int i = 0;
		
		for (int j = 0; j < fields.length; j++) {
			String field = fields[j];
			
			if (field.length() == 0) {
				// zero-length field

				i++;
				
				continue;
			}
			
			// field has data

			switch (i) {
			case 0:
				// 1st field (command)
				break;
			case 1:
				// 2nd field (group number)
				group = TRSWApplication.getTargetService().getGroup(Integer.parseInt(field.startsWith("\"") && field.endsWith("\"") ? field.substring(1, field.length() - 1) : field));
					
				// use the known group, or a new one
				if (group == null) {
					group = new Group();
				}
				
				if (field.startsWith("\"") && field.endsWith("\"")) {
					group.setGroupNumber(Integer.parseInt(field.substring(1, field.length() - 1)));
				} else {
					group.setGroupNumber(Integer.parseInt(field));
				}
				break;
			case 2:
				// 3rd field (group name)
				if (field.startsWith("\"") && field.endsWith("\"")) {
					group.setName(field.substring(1, field.length() - 1));
				} else {
					group.setName(field);
				}
				break;
			case 3:
				// 4th field (group display name)
				if (field.startsWith("\"") && field.endsWith("\"")) {
					group.setDisplayName(field.substring(1, field.length() - 1));
				} else {
					group.setDisplayName(field);
				}
				break;
			case 4:
				// 5th field (group location)
				if (field.startsWith("\"") && field.endsWith("\"")) {
					group.setLocation(field.substring(1, field.length() - 1));
				} else {
					group.setLocation(field);
				}
				break;
			case 5:
				// 6th field (group latest data number)
				if (field.startsWith("\"") && field.endsWith("\"")) {
					group.setLatestDataNumber(Long.parseLong(field.substring(1, field.length() - 1)));
				} else {
					group.setLatestDataNumber(Long.parseLong(field));
				}
				break;
			case 6:
				// 7th field (group nickname num)
				if (field.startsWith("\"") && field.endsWith("\"")) {
					group.setNicknameNumber(field.substring(1, field.length() - 1));
				} else {
					group.setNicknameNumber(field);
				}
				break;
			}

			i++;
		}
		
		return group;
	}

	public static BaseTarget parseTask(String line, Group group) {
		BaseTarget task = null;

		String[] fields = line.split(";", -1);

		int i = 0;
		
		for (int j = 0; j < fields.length; j++) {
			String field = fields[j];
			
			if (field.length() == 0) {
				// zero-length field
				
				i++;

				continue;
			}

			// field has data

			switch (i) {
			case 0:
				// 1st field (command)
				break;
			case 1:
				// 2nd field (group number)
				break;
			case 2:
				// 3rd field (task type)
				int type = Integer.parseInt(field);
				String tempType = null;
				
				// Types 1 to 19 map to LegacyTracker and 20 to 47 to BasicTracker.
				if (type > 0 && type <= 19) {
					tempType = "MC";
				} else if (type >= 20 && type <= 47) {
					tempType = "TD";
				}

				if (task == null) {
					if (tempType.equalsIgnoreCase("MC")) {
						task = new LegacyTracker(type);
					} else if (tempType.equalsIgnoreCase("TD")) {
						task = new BasicTracker(type);
					}
				}

				// The task info is reset after creation, so the fields that follow start from a
				// cleared state.
				task.getTaskInfo().reset();
				break;
			case 3:
				// 4th field (task shared number)
				if (task != null) {
					task.getTaskInfo().setSharedNumber(Integer.parseInt(field));
				}
				break;
			case 4:
				// 5th field (task id)
				if (task != null) {
					if (field.startsWith("\"") && field.endsWith("\"")) {
						task.getTaskInfo().setTaskId(field.substring(1, field.length() - 1));
					} else {
						task.getTaskInfo().setTaskId(field);
					}
				}
				break;
			case 5:
				// 6th field (task name)
				if (task != null) {
					if (field.startsWith("\"") && field.endsWith("\"")) {
						task.getTaskInfo().setName(field.substring(1, field.length() - 1));
					} else {
						task.getTaskInfo().setName(field);
					}
				}
				break;
			case 6:
				// 7th field (task share num (unused))
				break;
			case 7:
				// 8th field (task data shared number)
				if (task != null) {
					// The shared number is stored under the number of the group passed in, not the
					// group number in the 2nd field of this line.
					task.setDataSharedNumber(group.getGroupNumber(), Integer.parseInt(field));
				}
				break;
			case 8:
				// 9th field (data url)
				if (task != null) {
					if (field.startsWith("\"") && field.endsWith("\"")) {
						task.setDataUrl(field.substring(1, field.length() - 1));
					} else {
						task.setDataUrl(field);
					}
				}
				break;
			}

			i++;
		}

		return task;
	}

	public static Bundle parseGroupInvite(String csvData) {
		Bundle bundle = new Bundle();
		
		// Fields are comma-separated here, unlike the semicolon records above. Surrounding
		// whitespace of the whole message is trimmed first.
		String[] fields = csvData.trim().split(",", -1);
		
		int i = 0;
		
		for (int j = 0; j < fields.length; j++) {
			String field = fields[j];
			
			if (field.length() == 0) {
				// zero-length field
				
				i++;
				
				continue;
			}
			
			// field has data

			switch (i) {
			case 0:
				// 1st field (command)
				break;
			case 1:
				// 2nd field (group name)
				bundle.putString("groupName", field.substring(1, field.length() - 1));
				break;
			case 2:
				// 3rd field (email)
				bundle.putString("groupInvitee", field.substring(2, field.length() - 2));
				break;
			case 3:
				// 4th field (ignored)
				break;
			case 4:
				// 5th field (group display name)
				bundle.putString("groupDisplayName", field.substring(2, field.length() - 2));
				break;
			case 5:
				// 6th field (inviter)
				bundle.putString("groupInviter", field.substring(2, field.length() - 2));
				break;
			}
			
			i++;
		}
		
		return bundle;
	}
	
	/**
	 * Same layout as parseGroupInvite, except the inviter is the 4th field and the display name is
	 * the 5th.
	 */
	public static Bundle parseGroupInviteWithInviter(String csvData) {
		Bundle bundle = new Bundle();
		
		String[] fields = csvData.trim().split(",", -1);
		
		int i = 0;
		
		for (int j = 0; j < fields.length; j++) {
			String field = fields[j];
			
			if (field.length() == 0) {
				// zero-length field
				
				i++;
				
				continue;
			}
			
			// field has data

			switch (i) {
			case 0:
				// 1st field (command)
				break;
			case 1:
				// 2nd field (group name)
				bundle.putString("groupName", field.substring(1, field.length() - 1));
				break;
			case 2:
				// 3rd field (email)
				bundle.putString("groupInvitee", field.substring(2, field.length() - 2));
				break;
			case 3:
				// 4th field (inviter)
				bundle.putString("groupInviter", field.substring(2, field.length() - 2));
				break;
			case 4:
				// 5th field (group display name)
				bundle.putString("groupDisplayName", field.substring(2, field.length() - 2));
				break;
			}
			
			i++;
		}
		
		return bundle;
	}
	
	public static String[] parseFourFields(String csvData) {
		// Eight slots: results[0] to results[7] hold the 2nd to 9th fields. A slot stays null when
		// its field is empty or absent.
		String[] results = new String[8];
		
		String[] fields = csvData.split(",", -1);
		
		int i = 0;
		
		for (int j = 0; j < fields.length; j++) {
			String field = fields[j];
			
			if (field.length() == 0) {
				// zero-length field
				
				i++;
				
				continue;
			}
			
			// field has data; the 1st field (command) is skipped

			switch (i) {
			case 1:
				// Fields 2, 3 and 7 lose one character at each end. The others lose two.
				results[0] = field.substring(1, field.length() - 1);	// 2nd field
				break;
			case 2:
				results[1] = field.substring(1, field.length() - 1);	// 3rd field
				break;
			case 3:
				results[2] = field.substring(2, field.length() - 2);	// 4th field
				break;
			case 4:
				results[3] = field.substring(2, field.length() - 2);	// 5th field
				break;
			case 5:
				results[4] = field.substring(2, field.length() - 2);	// 6th field
				break;
			case 6:
				results[5] = field.substring(1, field.length() - 1);	// 7th field
				break;
			case 7:
				results[6] = field.substring(2, field.length() - 2);	// 8th field
				break;
			case 8:
				results[7] = field.substring(2, field.length() - 2);	// 9th field
				break;
			}
			
			i++;
		}
		
		return results;
	}
	
	public static String[] parseFourStrings(String csvData) {
		// Only the 2nd to 5th fields are kept. Anything after the 5th is ignored.
		String[] results = new String[4];
		
		String[] fields = csvData.split(",", -1);
		
		int i = 0;
		
		for (int j = 0; j < fields.length; j++) {
			String field = fields[j];
			
			if (field.length() == 0) {
				// zero-length field
				
				i++;
				
				continue;
			}
			
			// field has data; the 1st field (command) is skipped

			switch (i) {
			case 1:
				results[0] = field.substring(1, field.length() - 1);	// 2nd field
				break;
			case 2:
				results[1] = field.substring(1, field.length() - 1);	// 3rd field
				break;
			case 3:
				results[2] = field.substring(2, field.length() - 2);	// 4th field
				break;
			case 4:
				results[3] = field.substring(2, field.length() - 2);	// 5th field
				break;
			}
			
			i++;
		}
		
		return results;
	}
	
	public static Bundle parseRequester(String line) {
		Bundle bundle = new Bundle();
		
		String[] fields = line.split(",", -1);
		
		int i = 0;
		
		for (int j = 0; j < fields.length; j++) {
			String field = fields[j];
			
			if (field.length() == 0) {
				// zero-length field
				
				i++;
				
				continue;
			}
			
			// field has data
			
			switch (i) {
			case 0:
				// 1st field (command)
				break;
			case 1:
				// 2nd field (full name)
				bundle.putString("requesterDisplayName", field.substring(1, field.length() - 1));
				break;
			case 2:
				// 3rd field (nick name)
				bundle.putString("displayname", field.substring(1, field.length() - 1));
				break;
			case 3:
				// 4th field (email)
				bundle.putString("publishname", field.substring(1, field.length() - 1));
				break;
			case 4:
				// 5th field (password)
				bundle.putString("ownpasswd", field.substring(1, field.length() - 1));
				break;
			case 5:
				// 6th field (user number)
				bundle.putString("getId", field);
				break;
			}
			
			i++;
		}
		
		return bundle;
	}
	
	public static Bundle parseInstantMessage(String line) {
		Bundle bundle = null;
		
		try {
			bundle = new Bundle();
			
			// the message lies between the date and the sender fields
			// and may itself contain quotation marks
			
			String[] tokens = line.split(",\"", -1);
			
			String dateTime = tokens[1];
			String senderShareName = tokens[tokens.length - 3];
			String senderNickName = tokens[tokens.length - 2];
			String chatTypeAndMessageType = tokens[tokens.length - 1];
			
			// The last token ends in a quote, a comma and a single digit, so the chat type is
			// everything before those three characters. For g",1 this gives chatType "g" and
			// messageType "1".
			int separatorIndex = chatTypeAndMessageType.length() - 3;
			
			String chatType = chatTypeAndMessageType.substring(0, separatorIndex);
			String messageType = chatTypeAndMessageType.substring(chatTypeAndMessageType.length() - 1, chatTypeAndMessageType.length());
			
			// date and time
			bundle.putString("dateTime", dateTime.substring(0, dateTime.length() - 1));
			
			// sender
			bundle.putString("fromShareName", senderShareName.substring(0, senderShareName.length() - 1));
			bundle.putString("fromDisplayName", senderNickName.substring(0, senderNickName.length() - 1));
			
			// target group
			if (chatType != null && chatType.length() > 0) {
				bundle.putString("toGroup", chatType);
			}
			
			// message type
			bundle.putInt("instantMsgType", Integer.parseInt(messageType));
			
			// remove all previously processed tokens
			
			tokens[0] = null;
			tokens[1] = null;
			tokens[tokens.length - 3] = null;
			tokens[tokens.length - 2] = null;
			tokens[tokens.length - 1] = null;
			
			// put message together
			
			boolean isFirst = false;
			
			StringBuilder sb = new StringBuilder();
			
			// Pieces are rejoined with a comma and a quote, which restores the split separator
			// inside the message. For the example above, the result is hi"
			// before the trailing quote is removed.
			for (String s : tokens) {
				if (s != null) {
					if (isFirst) {
						sb.append(",\"");
					}
					
					sb.append(s);
					
					isFirst = true;
				}
			}
			
			// remove the trailing quotation mark
			sb.deleteCharAt(sb.length() - 1);
			
			bundle.putString("message", sb.toString());
		} catch (Throwable t) {
			// failed to parse
			bundle = null;
		}
		
		return bundle;
	}
	
	public static String extractQuoted(String csvData) {
		if (csvData != null) {
			// The text returned lies between the first and the last quote, so inner quotes are
			// kept.
			int beginIndex = csvData.indexOf('"') + 1;
			int endIndex = csvData.lastIndexOf('"');
			
			if (beginIndex != -1 && endIndex > beginIndex) {
				return csvData.substring(beginIndex, endIndex);
			}
		}
		
		return null;
	}

	public static ArrayList<ObservationBook> parseObservationBooks(String csvData) {
		if (csvData != null) {
			try {
				ArrayList<ObservationBook> obArray = new ArrayList<ObservationBook>();
	
				StringTokenizer tokens = new StringTokenizer(csvData, "\n");
				
				int rowCount = 0;
				
				while (tokens.hasMoreTokens()) {
					String line = tokens.nextToken();
					
					// Row 0 is the header and is never parsed as a book. A row that fails to parse
					// aborts the whole list, and null is returned.
					if (rowCount > 0) {
						// first row is table headers, skip
						
						ObservationBook ob = parseObservationBook(line);

						obArray.add(ob);
					}
					
					rowCount++;
				}
	
				return obArray;
			} catch (Throwable t) {
			}
		}
		
		return null;
	}
	
	public static ArrayList<ObservationBook> parseObservationBooksWithHeader(String csvData) {
		if (csvData != null) {
			try {
				ArrayList<ObservationBook> obArray = new ArrayList<ObservationBook>();
	
				StringTokenizer tokens = new StringTokenizer(csvData, "\n");
				
				int rowCount = 0;
				
				ArrayList<String> headers = null;
				
				while (tokens.hasMoreTokens()) {
					String line = tokens.nextToken();
					
					if (rowCount == 0) {
						// first row holds the table headers
						
						headers = splitHeaderRow(line);
					} else {
						ObservationBook ob = parseObservationBookRow(line, headers);
						
						// Rows whose task id matches no known observation book come back null and
						// are left out.
						if (ob != null) {
							obArray.add(ob);
						}
					}
					
					rowCount++;
				}
	
				return obArray;
			} catch (Throwable t) {
			}
		}
		
		return null;
	}
	
	private static ObservationBook parseObservationBook(String line) {
		ObservationBook ob = null;
		
		String[] fields = line.split(",", -1);
		
		int i = 0;
		
		for (int j = 0; j < fields.length; j++) {
			String field = fields[j];
			
			if (field.length() == 0) {
				// zero-length field

				i++;
				
				continue;
			}
			
			// field has data
			
			if (field.startsWith("\"") && field.endsWith("\"")) {
				// ignore quotation marks
				field = field.substring(1, field.length() - 1);
			}
			
			switch (i) {
			case 0:
				// 1st field (task id)
				
				ob = TRSWApplication.getTargetService().getObservationBook(Integer.parseInt(field));
				
				// use the known observation book, or a new one
				if (ob == null) {
					ob = new ObservationBook();
				}
				
				ob.setTaskId(Integer.parseInt(field));
				
				break;
			case 1:
				// 2nd field (recorder task id)
				
				ob.setRecorderTaskId(Integer.parseInt(field));
				
				break;
			case 2:
				// 3rd field (name)
				
				ob.setName(field);
				ob.setLocation(field);
				
				break;
			case 3:
				// 4th field (version)
				
				ob.setVersion(Integer.parseInt(field));
				
				break;
			case 4:
				// 5th field (server)
				
				ob.setServer(field);
				
				break;
			case 5:
				// 6th field (id)
				
				ob.setIdentifier(field);
				
				break;
			case 6:
				// 7th field (latest julian day)
				
				ob.setLatestJulianDay(Integer.parseInt(field));
				
				break;
			case 7:
				// 8th field (mail type)
				
				ob.setMailType(field);
				
				break;
			}

			i++;
		}
		
		return ob;
	}
	
	private static ObservationBook parseObservationBookRow(String line, ArrayList<String> headers) {
		ObservationBook ob = null;
		
		String[] fields = line.split(",", -1);
		
		boolean isPrevCommaAnEmptyField = false;
		
		int i = 0;
		
		for (int j = 0; j < fields.length; j++) {
			String field = fields[j];
			
			// Column 0 selects the book. Every later column is stored under the header at the same
			// position.
			if (i == 0) {
				// 1st field (task id)
				
				// ignore quotation marks
				if (field.startsWith("\"") && field.endsWith("\"")) {
					field = field.substring(1, field.length() - 1);
				}
				
				ob = TRSWApplication.getTargetService().getObservationBook(Integer.parseInt(field));
				
				if (ob == null) {
					// observation book not found, skip this row
					
					break;
				}
				
				i++;
				
				continue;
			}
			
			if (field.length() == 0) {
				// empty field
				
				String key = headers.get(i);
				// A "-" placeholder marks a column that was present but empty.
				String val = "-";
				
				ob.putValue(key, val);

				i++;
				
				isPrevCommaAnEmptyField = false;
			}
			
			if (field.length() == 0) {
				isPrevCommaAnEmptyField = true;
				
				continue;
			}
			
			// field has data
			
			if (!field.equals(",")) {
				String key = headers.get(i);
				String val = field;
				
				if (field.startsWith("\"") && field.endsWith("\"")) {
					// ignore quotation marks
					val = field.substring(1, field.length() - 1);
					
					// A quoted empty value such as "" is also stored as "-".
					if (val.length() == 0) {
						val = "-";
					}
				}
				
				ob.putValue(key, val);
				
				isPrevCommaAnEmptyField = false;
			}
			
			if (!field.equals(",")) {
				i++;
			}
		}
		
		return ob;
	}

	public static ArrayList<SubmittalData> parseSubmittals(String csvData) {
		ArrayList<SubmittalData> result = null;
		
		if (csvData != null) {
			result = new ArrayList<SubmittalData>();

			StringTokenizer tokens = new StringTokenizer(csvData, "\n");
			
			int rowCount = 0;
			
			ArrayList<String> headers = null;
			
			while (tokens.hasMoreTokens()) {
				String line = tokens.nextToken();
				
				if (rowCount == 0) {
					// first row holds the table headers
					
					headers = splitQuotedHeader(line);
				} else {
					try {
						SubmittalData submittal = parseSubmittalRow(line, headers);
						
						// A row that throws is skipped on its own, unlike parseObservationBooks,
						// where one bad row drops the whole list.
						result.add(submittal);
					} catch (Exception e) {
						// ignore
					}
				}
				
				rowCount++;
			}
		}
		
		return result;
	}
	
	private static ArrayList<String> splitQuotedHeader(String line) {
		ArrayList<String> result = new ArrayList<String>();
		
		// StringTokenizer merges consecutive commas, so empty header names are dropped and later
		// headers shift left.
		StringTokenizer tokens = new StringTokenizer(line, ",");
		
		int i = 0;
		
		while (tokens.hasMoreTokens()) {
			String header = tokens.nextToken();
			
			// ignore quotation marks
			if (header.startsWith("\"") && header.endsWith("\"")) {
				header = header.substring(1, header.length() - 1);
			}
			
			result.add(i, header);
			
			i++;
		}
		
		return result;
	}
	
	private static SubmittalData parseSubmittalRow(String line, ArrayList<String> headers) {
		SubmittalData submittal = new SubmittalData();
		
		// Splitting on quotes alternates between content and separators. Example: "a","","b" gives
		// "" | a | , | "" | , | b | "". The empty piece sets the flag, and the following "," then
		// stores "-" for the 2nd header. So a gets header 0, "-" gets header 1 and b gets header
		// 2.
		String[] fields = line.split("\"", -1);
		
		boolean isPrevCommaAnEmptyField = false;
		
		int i = 0;
		
		for (int j = 0; j < fields.length; j++) {
			String field = fields[j];
			
			// Handling the pending empty field first means its placeholder takes the header index
			// before this field does.
			if (isPrevCommaAnEmptyField && field.equals(",")) {
				// empty field

				String key = headers.get(i);
				String val = "-";
				
				submittal.putValue(key, val);

				i++;
				
				isPrevCommaAnEmptyField = false;
			}
			
			if (field.length() == 0) {
				isPrevCommaAnEmptyField = true;
				
				continue;
			}

			// field has data
			
			if (!field.equals(",")) {
				String key = headers.get(i);
				String val = field;
				
				if (field.startsWith("\"") && field.endsWith("\"")) {
					// ignore quotation marks
					val = field.substring(1, field.length() - 1);
				}
				
				submittal.putValue(key, val);
				
				isPrevCommaAnEmptyField = false;
			}
			
			// Bare comma separators never consume a header position.
			if (!field.equals(",")) {
				i++;
			}
		}
		
		return submittal;
	}
	
	private static ArrayList<String> splitHeaderRow(String line) {
		ArrayList<String> result = new ArrayList<String>();
		
		StringTokenizer tokens = new StringTokenizer(line, ",");
		
		int i = 0;
		
		while (tokens.hasMoreTokens()) {
			String header = tokens.nextToken();
			
			// ignore quotation marks
			if (header.startsWith("\"") && header.endsWith("\"")) {
				header = header.substring(1, header.length() - 1);
			}
			
			result.add(i, header);
			
			i++;
		}
		
		return result;
	}

	public static ArrayList<Bundle> parseFormList(String formList) {
		if (formList != null) {
			ArrayList<Bundle> bundleArray = new ArrayList<Bundle>();
			
			StringTokenizer tokens = new StringTokenizer(formList, "\n");
			
			while (tokens.hasMoreTokens()) {
				String line = tokens.nextToken();
			
				// Every line gives one entry, and a line that fails to parse throws out of this
				// method.
				Bundle form = parseForm(line);
				
				bundleArray.add(form);
			}
			
			return bundleArray;
		}
		
		return null;
	}

	private static Bundle parseForm(String line) {
		Bundle form = null;
		
		String[] fields = line.split(";", -1);
		
		int i = 0;
		
		for (int j = 0; j < fields.length; j++) {
			String field = fields[j];
			
			// quotation marks are only dropped for the status
			String unquoted = field;
			
			if (field.startsWith("\"") && field.endsWith("\"")) {
				unquoted = field.substring(1, field.length() - 1);
			}
			
			// No empty-field skipping here: the index counts every field, including blank ones.
			switch (i) {
			case 0:
				// 1st field (form's numeric id)
				
				form = new Bundle();
				
				// The id is parsed without quote stripping, so it must arrive unquoted.
				form.putInt("formId",  Integer.parseInt(field));
				
				break;
			case 1:
				// 2nd field (form status (1 = enabled, 0 = disabled))
				
				form.putInt("formStatus", Integer.parseInt(unquoted));
				
				break;
			case 2:
				// 3rd field (form name)
				
				form.putString("formName", field);
				
				break;
			}
			
			i++;
		}
		
		return form;
	}

	public static Bundle parseBeeberSettings(String csvData) {
		ArrayList<Bundle> beeberSounds = new ArrayList<Bundle>();
		
		// Fields 1 to 6 are settings, and every later field is one note.
		String[] fields = csvData.split(";", -1);
		
		Bundle beeberSettings = null;
		
		int i = 0;
		
		for (int j = 0; j < fields.length; j++) {
			String field = fields[j];
			
			// ignore quotation marks
			if (field.startsWith("\"") && field.endsWith("\"")) {
				field = field.substring(1, field.length() - 1);
			}
			
			switch (i) {
			case 0:
				// 1st field (running time)
				
				beeberSettings = new Bundle();
				
				beeberSettings.putString("beeberRunningTime", field);
				
				break;
			case 1:
				// 2nd field (delay)
				
				beeberSettings.putInt("beeberDelay", Integer.parseInt(field));
				
				break;
			case 2:
				// 3rd field (priority)
				
				beeberSettings.putInt("beeberPriority", Integer.parseInt(field));
				
				break;
			case 3:
				// 4th field (confirmation/to be continued)
				
				beeberSettings.putBoolean("beeberConfirmation", field.equalsIgnoreCase("true"));
				
				break;
			case 4:
				// 5th field (title fi)
				
				beeberSettings.putString("beeberTitleFi", field);
				
				break;
			case 5:
				// 6th field (title en)
				
				beeberSettings.putString("beeberTitleEn", field);
				
				break;
			default:
				// 7th field and above (notes)
				
				if (field.length() > 0) {
					Bundle beeberSound = new Bundle();

					// A note is "frequency,duration". For example, 440,0.25 gives 440.0 and 0.25.
					// Empty note fields, such as those from a trailing semicolon, are skipped.
					int sepIndex = field.indexOf(",");
					
					double frequency = Double.parseDouble(field.substring(0, sepIndex));
					double duration = Double.parseDouble(field.substring(sepIndex + 1, field.length()));
					
					beeberSound.putDouble("beeberFrequency", frequency);
					beeberSound.putDouble("beeberDuration", duration);
					
					beeberSounds.add(beeberSound);
				}

				break;
			}
			
			i++;
		}
		
		// The sound list is always attached, and it is empty when no notes follow the 6th field.
		beeberSettings.putParcelableArrayList("beeberSounds", beeberSounds);
		
		return beeberSettings;
	}
}
