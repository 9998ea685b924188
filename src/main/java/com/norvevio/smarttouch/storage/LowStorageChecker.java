/*
 * One storage check, run repeatedly by StorageCheckHandler while a screen recording is in
 * progress. It stops the recorder with an error code when free external space falls below the
 * recording's minimum or when the output file passes the size cap. Returning false makes the
 * handler stop polling.
 */
package com.norvevio.smarttouch.storage;

import android.content.Context;

import com.norvevio.smarttouch.recorder.RecordErrorCodes;
import com.norvevio.smarttouch.recorder.RecordListener.RecordInfo;
import com.norvevio.smarttouch.recorder.ScreenRecorder;
import com.norvevio.smarttouch.util.FileUtils;
import com.norvevio.smarttouch.util.SizeUnits;
import com.norvevio.smarttouch.util.StorageUtils;

public class LowStorageChecker extends StorageCheckHandler {
    public LowStorageChecker(ScreenRecorder recorder, Context context, RecordInfo info) {
        super(recorder, context, info);
    }

    @Override
    protected boolean isStorageSufficient() {
        int errorCode = 0;
        long size = StorageUtils.getExternalFreeBytes();
        // Free bytes are converted by SizeUnits before being compared with minAvailableSize. The
        // file-size check is skipped when space is short.
        if (SizeUnits.convert(size) < recordInfo.minAvailableSize) {
            errorCode = RecordErrorCodes.ERROR_ENCODER;
        } else {
            size = FileUtils.getFileSize(recordInfo.path);
            // file size limit of 4000 MB
            if (size <= 4194304000l) {
                return true;
            } else {
                errorCode = RecordErrorCodes.ERROR_STORAGE;
            }
        }

        // Stops the recording with the chosen error code before reporting failure.
        recorder.stopRecord(errorCode, true);

        return false;
    }
}
