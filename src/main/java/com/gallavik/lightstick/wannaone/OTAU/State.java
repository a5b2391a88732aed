package com.gallavik.lightstick.wannaone.OTAU;

public class State {

    public enum OtaState {
        STATE_OTA_INIT_READ_BT_ADDRESS,
        STATE_OTA_INIT_READ_XTAL_TRIM,
        STATE_OTA_INIT_READ_IDENTITY_ROOT,
        STATE_OTA_INIT_READ_ENCRYPTION_ROOT,
        STATE_OTA_INIT_READ_CHALLENGE,
        STATE_OTA_WRITE_RESPONSE,
        STATE_OTA_READ_CS_BLOCK,
        STATE_OTA_SET_MODE,
        STATE_OTA_RECONNECT_GATT,
        STATE_OTA_SET_CURRENT_APP,
        STATE_OTA_SET_TRANSFER_CTRL,
        STATE_OTA_PAUSE_DATA_TRANSFER,
        STATE_OTA_ABORT_DATA_TRANSFER,
        STATE_OTA_SET_TRANSFER_COMPLETE
    }

    // The CS blocks are read in this order: the build id first, because it picks the key list
    // that tells where the other keys go in the image.
    public enum ReadCsBlockState {
        READ_CS_BLOCK_BUILD_ID(3),
        READ_CS_BLOCK_BT_ADDRESS(1),
        READ_CS_BLOCK_XLST(2),
        READ_CS_BLOCK_IDENTITY_ROOT(17),
        READ_CS_BLOCK_ENCRYPTION_ROOT(18);

        private final int mId;

        ReadCsBlockState(int id) {
            mId = id;
        }

        public int valueOf() {
            return mId;
        }
    }

    static ReadCsBlockState sReadCsBlockState = null;

    public static ReadCsBlockState getReadCsBlockState() {
        return sReadCsBlockState;
    }
}
