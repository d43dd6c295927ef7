package com.pelvador.ilib.backup;

import java.nio.ByteBuffer;

/**
 * The DownloadCallback interface should be used when we want to get the content of a downloaded file.
 */
interface DownloadCallback {

    /**
     * byteBuffer is null whenever status reports a failure.
     */
    void onResult(int status, ByteBuffer byteBuffer);
}
