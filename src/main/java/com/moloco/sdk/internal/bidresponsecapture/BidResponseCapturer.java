package com.moloco.sdk.internal.bidresponsecapture;

import com.moloco.sdk.acm.recorder.MetricsRecorder;
import com.moloco.sdk.publisher.AdFormatType;

import kotlinx.coroutines.Job;

/**
 * Captures a raw bid response with its error code, returning the launched upload, or null when
 * nothing is uploaded.
 */
public interface BidResponseCapturer {
    Job capture(String rawBidResponse, int errorCode, AdFormatType adFormatType, MetricsRecorder metricsRecorder);
}
