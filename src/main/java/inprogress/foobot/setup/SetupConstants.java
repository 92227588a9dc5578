/*
 * Shared keys for intent extras and saved state, the three setup modes, and the request and result
 * codes used to close the setup screens as a chain.
 */
package inprogress.foobot.setup;

public class SetupConstants {
	
	public static final String SETUP_MODE_SETUP = "SETUP_MODE_SETUP";
	public static final String SETUP_MODE_WIFI = "SETUP_MODE_WIFI";
	public static final String SETUP_MODE_ADD_QUARORIX_CONNECTED = "SETUP_MODE_ADD_QUARORIX_CONNECTED";
	
	public static final String EXTRA_SETUP_MODE = "SETUP_MODE";

	public static final String EXTRA_DEVICE_DATA = "DEVICE_DATA";
	public static final String EXTRA_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";
	/**
	 * Same string as EXTRA_DEVICE_INFO_DATA, but one is read from intents and the other from saved
	 * bundles, so the two never meet.
	 */
	public static final String STATE_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";
	
	public static final String STATE_USER_AUTH = "USER_AUTH";

	/**
	 * onActivityResult compares request codes and result codes separately, so both being 1 does
	 * not clash; 1 also differs from RESULT_CANCELED (0) and RESULT_OK (-1).
	 */
	public static final int RC_CASCADE_FINISH = 1;
	public static final int RC_DO_CASCADE_FINISH_RESULT = 1;
	
}
