/*
 * Host-activity contract for controllers: plain listeners are added and removed by object, request
 * listeners by request code alone, and every call returns a boolean.
 */
package com.obtefen.activityeventsbridge;

/**
 * Implemented by the host activities: controllers register here for lifecycle events and, by
 * request code, for activity and permission results.
 */
public interface IActivityEventsBridge {
    boolean registerListener(IActivityEventsListener activityEventsListener);

    boolean unregisterListener(IActivityEventsListener activityEventsListener);

    boolean registerRequestListener(int requestCode, IActivityRequestEventsListener activityRequestEventsListener);

    boolean unregisterRequestListener(int requestCode);
}
