package com.norvevio.smarttouch.storage;

import android.content.Context;

import com.norvevio.smarttouch.recorder.RecordErrorCodes;
import com.norvevio.smarttouch.recorder.RecordListener.RecordInfo;
import com.norvevio.smarttouch.recorder.ScreenRecorder;
import com.norvevio.smarttouch.util.FileUtils;
import com.norvevio.smarttouch.util.SizeUnits;
import com.norvevio.smarttouch.util.StorageUtils;

public class LowStorageChecker extends StorageCheckHandler {
    public LowStorageChecker(ScreenRecorder callback, Context context, RecordInfo info) {
        super(callback, context, info);
    }

    @Override
    protected boolean isStorageSufficient() {
        int errorCode = 0;
        long size = StorageUtils.getExternalFreeBytes();
        // Free space below the recording's minimum is reported as ERROR_ENCODER, not
        // ERROR_STORAGE.
        if (SizeUnits.convert(size) < storageInfo.minAvailableSize) {
            errorCode = RecordErrorCodes.ERROR_ENCODER;
        } else {
            size = FileUtils.getFileSize(storageInfo.path);
            // file size limit of 4000 MB
            if (size <= 4194304000l) {
                return true;
            } else {
                errorCode = RecordErrorCodes.ERROR_STORAGE;
            }
        }

        callback.stopRecord(errorCode, true);

        return false;
    }
}
