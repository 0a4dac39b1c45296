// Stand-in for Google Play services' InstanceID: the token is worked out on the device from the
// app's package, the device's ANDROID_ID, the sender id and the scope, so it stays the same
// for the same inputs and differs between apps, devices and senders.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TreeSet;

public class InstanceID {
    private static InstanceID instance;

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            Context applicationContext = context.getApplicationContext();
            instance = new InstanceID(applicationContext != null ? applicationContext : context);
        }
        return instance;
    }

    /**
     * authorizedEntity is the sender id; extras, when given, are part of the token.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.trim().isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        // The real method asks a server and throws IOException on the main thread; this one hashes
        // locally on any thread.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        StringBuilder source = new StringBuilder();
        source.append(context.getPackageName()).append('\n')
                .append(androidId).append('\n')
                .append(authorizedEntity).append('\n')
                .append(scope);
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                source.append('\n').append(key).append('=').append(extras.get(key));
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.toString().getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SERVICE_NOT_AVAILABLE", e);
        }
    }
}
