package com.belvenix.datasource;

/**
 * A scope that captures the resources borrowed inside it and releases them when it stops.
 */
public interface ResourceCaptureScope {
    void startCapturingResources();

    void stopCapturingResources();
}
