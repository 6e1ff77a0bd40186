/*
 * Fixed, distinct integer codes that tell apart activity and permission results by the request
 * that caused them.
 */
package com.obtefen.activityeventsbridge;

public interface ActivityEventsBridgeRequestCodes {
    int REVIEW_REQUEST_CODE = 1001;
    int PERMISSIONS_REQUEST_CODE = 7; 

    int AUTH_WITH_GAME_SERVICES_REQUEST_CODE = 3000;
    int AUTH_REQUEST_CODE = 3001; 

    int IS_ENV_READY_REQUEST_CODE = 6666;
    int PURCHASE_REQUEST_CODE = 6667;
}
