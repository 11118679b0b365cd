package com.talratec.android.tracker.live.intents;

/**
 * Translates server HTTP statuses into the app's negative error codes.
 */
public final class StatusCodeMapper {
	
	// maps a server HTTP status to an internal error code
	public static int mapStatusToErrorCode(int iStatus) {
		// Any status without its own case, including 200, yields -1, as do 400, 405 and 501.
		switch (iStatus) {			
		case 501:
			return -1;

		case 503:
			return -100;

		case 405:
			return -1;
		
		case 406:
			return -9;
			
		case 401:
			return -6;
			
		case 403:
			return -102;

			
		case 402:
			return -101;
		
		case 404:
		return -5;
		
		case 400:
			return -1;
		
		default:
			return -1;
		}

	}

}
