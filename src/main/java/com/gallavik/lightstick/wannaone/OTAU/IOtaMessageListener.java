/*
 * Receives what OtaUpdateManager learns and does: key values read from the stick, version strings,
 * connection and OTA state changes, message ids for failed steps, and transfer progress.
 */
package com.gallavik.lightstick.wannaone.OTAU;

public interface IOtaMessageListener {
    void onBtAddressUpdate(String btaddr);

    void onCrystalTrimUpdate(int crystalTrim);

    void onIdentityRootUpdate(String id);

    void onEncryptionRootUpdate(String enc);

    void onBootloaderVersionUpdate(String version);

    void onCsrOtaVersionUpdate(String version);

    void onSoftwareVersionUpdate(String version);

    void onApplicationVersionUpdate(String version);

    void onOtaMessageUpdate(int msgId);

    void onConnectionStateUpdate(int status);

    void onOtaStateUpdate(State.OtaState state);

    /**
     * progress is a percentage, total is the image length and sentNumber is the number of bytes
     * acknowledged so far.
     */
    void onOtaProgressUpdate(int progress, int total, int sentNumber);

    void onBondStateUpdate(int bondState);

    void onOtaTransferControlStatus(short statusCode);

    void onCsBlockData(byte[] dataFromCsBlock);

    void onOtauEnabled(boolean status);

    void onOtauStarted();
}
