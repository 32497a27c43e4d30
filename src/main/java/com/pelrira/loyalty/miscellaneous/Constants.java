/*
 * Holds constants shared across the app: a preference key, user role codes kept as strings,
 * permission request codes, scan and point status codes, limits for scans and reminders, and
 * server endpoints.
 */
package com.pelrira.loyalty.miscellaneous;

public class Constants
{
    public final static String LAST_TOKEN = "last_token";

    /**
     * Roles are compared as strings; FacebookUtils gives new users ROLE_PET_OWNER.
     */
    public final static String ROLE_PET_OWNER = "1";
    public final static String ROLE_VET = "2";
    public final static String ROLE_ADMIN = "3";

    public final static String NOTIFICATION_CHANNEL_ID = "notif_id";

    public final static int AFTER_SCAN_STARTED = 3;

    public static final String REMOVE_USER_URL = "https://rewards.example/removeUser.php";

    public static final int REQUEST_CAMERA_PERMISSION = 0;
    public static final int REQUEST_WRITE_CALENDAR_PERMISSION = 1;
    public static final int REQUEST_READ_CALENDAR_PERMISSION = 2;

    public static final int SCAN_CLINIC_RESULT = 0;
    public static final int SCAN_PRODUCT_RESULT = 2;

    public final static int SCAN_PER_SESSION = 5;
    public final static int MINUTES_TO_SCAN = 5;

    public final static int DAYS_FOR_REMINDER = 5;

    public final static int POINT_STATUS_NOT_THERE = 0;
    public final static int POINT_STATUS_PENDING = 1;
    public final static int POINT_STATUS_VALIDATED = 2;

    public static final String REGISTER_URL = "https://rewards.example/register.php";
    public static final String TOKEN_URL = "https://rewards.example/token_management.php";

    public static final String SCAN_FREE_PRODUCT = "4";


    /**
     * Base of the records API; callers append a table path such as /user_facebook_link and a token
     * query parameter.
     */
    public static final String WEB_SERVICE_URL = "https://rewards.example/myhappypet_api.php/records";
    /**
     * Not final, unlike the other endpoints, so it can be reassigned at run time.
     */
    public static String UPLOAD_SERVER_URL = "https://rewards.example/upload_loyalty_card.php";
}
