/*
 * Turns numeric error codes from live-server operations into user-facing strings, with one static
 * lookup per feature: sharing, general live calls, groups, group invitations and observations.
 * Each lookup is a switch over exact codes that reads a localized string from the Context's
 * resources. In every lookup, codes -4, -3 and -2 give the connection-failed text, -100 the
 * service-unavailable text and 1001 the update-break text. Any code without a case, including 0,
 * yields the fixed English "Internal error." rather than a resource string. The lookups know
 * different codes: 4041 has a message in the group lookups but falls to the default in
 * getLiveErrorMessage, so callers must pick the lookup that matches the operation.
 */
package com.talratec.android.tracker.live;

import android.content.Context;

import com.talratec.android.tracker.R;

public final class LiveErrorMessages {

	/**
	 * Only this lookup takes errorOutput; for 40, 42, 43, 41 and -9 it is inserted with
	 * String.format, which ignores the extra argument if the resource string has no placeholder.
	 * Other codes ignore it.
	 */
	public static String getShareErrorMessage(final Context context, final int errorCode, final String errorOutput) {
		String errorMessage = null;
		switch (errorCode) {
		// For example, -3, which GetClosestRescuePointsTask broadcasts when its request throws,
		// lands here.
		case -4:
		case -3:
		case -2:
			errorMessage = context.getString(R.string.error_connection_failed);
			break;
		case 40:
			errorMessage = String.format(context.getString(R.string.error_live_share_name_exists_suggest_another), errorOutput);
			break;
		case 42:
			errorMessage = String.format(context.getString(R.string.error_live_share_name_exists_no_proposal), errorOutput);
			break;
		case 43:
			errorMessage = String.format(context.getString(R.string.error_live_registration_exist_phone_number), errorOutput);
			break;
		case 41:
			errorMessage = String.format(context.getString(R.string.error_live_service_unavailable), errorOutput);
			break;
		case -9:
			errorMessage = String.format(context.getString(R.string.error_live_unsupported_software_version), errorOutput);
			break;
		case 1001:
			errorMessage = context.getString(R.string.error_live_service_update_break);
			break;
		case -100:
			errorMessage = context.getString(R.string.error_live_service_unavailable);
			break;
		default:
			errorMessage = "Internal error.";
			break;
		}
		return errorMessage;
	}

	/**
	 * Covers plain live calls; unlike the share lookup, -9 returns the unsupported-version string
	 * without formatting, and -5, -6 and -8 are handled here.
	 */
	public static String getLiveErrorMessage(final Context context, final int errorCode) {
		String errorMessage = null;
		switch (errorCode) {
		case -4:
		case -3:
		case -2:
			errorMessage = context.getString(R.string.error_connection_failed);
			break;
		case -6:
			errorMessage = context.getString(R.string.error_live_invalid_passwd);
			break;
		case -5:
			errorMessage = context.getString(R.string.error_live_share_name_not_found);
			break;
		case -9:
			errorMessage = context.getString(R.string.error_live_unsupported_software_version);
			break;
		case -8:
			errorMessage = context.getString(R.string.error_live_invalid_time);
			break;
		case -100:
			errorMessage = context.getString(R.string.error_live_service_unavailable);
			break;
		case 1001:
			errorMessage = context.getString(R.string.error_live_service_update_break);
			break;
		default:
			errorMessage = "Internal error.";
			break;
		}
		return errorMessage;
	}


	/**
	 * Adds 4041 and 3021 to the live codes -5 and -6; -8 and -9 have no case here and give
	 * "Internal error.".
	 */
	public static String getGroupErrorMessage(final Context context, final int errorCode){
		String errorMessage = null;
		switch (errorCode){
			case -4:
			case -3:
			case -2:
				errorMessage = context.getString(R.string.error_connection_failed);
				break;
			case -6:
				errorMessage = context.getString(R.string.error_live_invalid_passwd);
				break;
			case -5:
				errorMessage = context.getString(R.string.error_live_share_name_not_found);
				break;
			case 4041:
				errorMessage = context.getString(R.string.error_group_device_not_found);
				break;
			case 3021:
				errorMessage = context.getString(R.string.error_group_device_found_not_tr_easy);
				break;
			case -100:
				errorMessage = context.getString(R.string.error_live_service_unavailable);
				break;
			case 1001:
				errorMessage = context.getString(R.string.error_live_service_update_break);
				break;
			default:
				errorMessage = "Internal error.";
				break;
		}
        return errorMessage;
	}

  /**
   * Invitation codes are mostly four-digit server codes, several reusing live strings; for
   * example, 4001 gives the invalid-password text that getLiveErrorMessage gives for -6.
   */
  public static String getGroupInviteErrorMessage(final Context context, final int errorCode) {
		String errorMessage = null;
		switch (errorCode) {
		case -4:
		case -3:
		case -2:
			errorMessage = context.getString(R.string.error_connection_failed);
			break;
		case 4001:
			errorMessage = context.getString(R.string.error_live_invalid_passwd);
			break;
		case 4002:
			errorMessage = context.getString(R.string.error_live_share_name_not_found);
			break;
		case 4041:
			errorMessage = context.getString(R.string.error_group_device_not_found);
			break;
		case 4042:
			errorMessage = context.getString(R.string.error_group_not_found);
			break;
		case 4091:
			errorMessage = context.getString(R.string.error_group_device_already_in_group);
			break;
		case 4099:
			errorMessage = context.getString(R.string.error_group_device_already_invited);
			break;
		case 4095:
			errorMessage = context.getString(R.string.error_group_device_already_banned);
			break;
		case 5000:
			errorMessage = context.getString(R.string.error_group_device_unauthorized);
			break;
		// These six codes return null instead of a message, so callers must handle a null result
		// before showing it.
		case 4043:
		case 4092:
		case 4093:
		case 4094:
		case 4096:
		case 4097:
			// no message for these codes
			break;
		case -100:
			errorMessage = context.getString(R.string.error_live_service_unavailable);
			break;
		case 1001:
			errorMessage = context.getString(R.string.error_live_service_update_break);
			break;
		default:
			errorMessage = "Internal error.";
			break;
		}
		return errorMessage;
	}


	/**
	 * Codes 1 to 5 and the powers of two from 16 to 256 each match only exactly; a combined value
	 * such as 16 + 32 = 48 has no case and returns "Internal error.".
	 */
	public static String getObservationErrorMessage(final Context context, final int errorCode) {
		String errorMessage = null;
		switch (errorCode) {
			case -4:
			case -3:
			case -2:
				errorMessage = context.getString(R.string.error_connection_failed);
				break;
			case 4002:
				errorMessage = context.getString(R.string.error_live_share_name_not_found);
				break;
			case 1:
				errorMessage = context.getString(R.string.error_observation_books_not_found);
				break;
			case 2:
				errorMessage = context.getString(R.string.error_observation_forms_not_found);
				break;
			case 3:
				errorMessage = context.getString(R.string.error_observation_invalid_form_data);
				break;
			case 4:
				errorMessage = context.getString(R.string.error_observation_un_authorized);
				break;
			case 16:
				errorMessage = context.getString(R.string.error_observation_user_id_missing);
				break;
			case 128:
				errorMessage = context.getString(R.string.error_observation_shared_to_user_id_missing);
				break;
			case 64:
				errorMessage = context.getString(R.string.error_observation_book_not_found);
				break;
			case 32:
				errorMessage = context.getString(R.string.error_share_book_un_authorized);
				break;
			case 256:
				errorMessage = context.getString(R.string.error_remove_book_un_authorized);
				break;
			case 5:
				errorMessage = context.getString(R.string.error_observation_submittals_not_found);
				break;
			case -100:
				errorMessage = context.getString(R.string.error_live_service_unavailable);
				break;
			case 1001:
				errorMessage = context.getString(R.string.error_live_service_update_break);
				break;
			default:
				errorMessage = "Internal error.";
				break;
		}
		return errorMessage;
	}


}
