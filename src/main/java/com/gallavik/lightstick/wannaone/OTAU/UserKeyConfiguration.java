package com.gallavik.lightstick.wannaone.OTAU;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The user-key configuration of the update, "name=value" lines: {@code upgradeBehaviour} (1 or 4:
 * the boot loader is told which application on the chip to replace) and {@code confirmationMethod}
 * (2 or 4: the host must answer the boot loader's challenge).
 */
public class UserKeyConfiguration {
    private static final String TAG = "UserKeyConfiguration";

    private int mUpgradeBehaviour;
    private int mConfirmationMethod;

    public void load(String path) {
        try (InputStream in = new FileInputStream(path)) {
            load(in);
        } catch (IOException e) {
            Log.d(TAG, "load " + path + ": " + e);
        }
    }

    public void load(InputStream in) {
        Properties properties = new Properties();
        try {
            properties.load(in);
            in.close();
        } catch (IOException e) {
            Log.d(TAG, "load: " + e);
        }
        mUpgradeBehaviour = Integer.parseInt(properties.getProperty("upgradeBehaviour", "0").trim());
        mConfirmationMethod = Integer.parseInt(properties.getProperty("confirmationMethod", "0").trim());
    }

    public int getUpgradeBehaviour() {
        return mUpgradeBehaviour;
    }

    public int getConfirmationMethod() {
        return mConfirmationMethod;
    }
}
