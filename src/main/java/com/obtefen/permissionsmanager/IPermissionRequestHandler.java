/*
 * Gets the permission name and a granted flag for each answer.
 */
package com.obtefen.permissionsmanager;

/**
 * Receives the result of a permission request.
 */
public interface IPermissionRequestHandler {
    void onPermissionRequestResponseReceived(String permission, boolean isGranted);
}
