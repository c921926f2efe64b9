// Stand-in for the networking library's interface of this name, which no registry serves.
package com.androidnetworking.interfaces;

public interface UploadProgressListener {
    void onProgress(long bytesUploaded, long totalBytes);
}
