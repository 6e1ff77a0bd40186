/*
 * Downloader service subclass that supplies the alarm receiver class name, plus the public key and
 * salt, both read from ObbManager's static state.
 */
package com.obtefen.obbmanager;

import android.util.Log;

import com.obtefen.obbmanager.downloader_library.impl.DownloaderService;

public class CustomDownloaderService extends DownloaderService {

    @Override
    public String getAlarmReceiverClassName() {
        return CustomAlarmReceiver.class.getName();
    }

    @Override
    public String getPublicKey() {
        // A null or empty key is only logged; the same value is still returned to the downloader.
        if (ObbManager.getBase64PublicKey() == null || ObbManager.getBase64PublicKey().isEmpty()) {
            Log.e("GameNativePlugin", "[CustomDownloaderService.getPublicKey] Base64PublicKey is null or empty!");
        }
        return ObbManager.getBase64PublicKey();
    }

    @Override
    public byte[] getSALT() {
        return ObbManager.SALT;
    }
}
