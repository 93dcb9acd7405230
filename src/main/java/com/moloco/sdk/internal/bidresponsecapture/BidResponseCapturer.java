package com.moloco.sdk.internal.bidresponsecapture;

import com.moloco.sdk.acm.recorder.MetricsRecorder;
import com.moloco.sdk.publisher.AdFormatType;

import results.CaptureResult;

/**
 * Captures a bid response for one ad unit, bounded by a timeout in milliseconds.
 */
public interface BidResponseCapturer {
    CaptureResult capture(String adUnitId, int timeoutMillis, AdFormatType adFormatType, MetricsRecorder metricsRecorder);
}
