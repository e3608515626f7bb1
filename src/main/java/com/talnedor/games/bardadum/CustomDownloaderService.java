package com.talnedor.games.bardadum;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class CustomDownloaderService extends DownloaderService {
    // Licensing public key, read from the resources on first use
    private String BASE64_PUBLIC_KEY;

    // A 20 byte array used to obfuscate the license data during storage (note that obfuscation is
    // not cryptographic security).
    private static final byte[] SALT = new byte[20];

    @Override
    public String getPublicKey() {
        // Resources are only reachable once the service context is attached
        if (BASE64_PUBLIC_KEY == null) {
            BASE64_PUBLIC_KEY = getString(R.string.google_play_licensing);
        }
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // Must name the receiver above, so that alarms set by this service restart it through
        // CustomAlarmReceiver.
        return CustomAlarmReceiver.class.getName();
    }
}
