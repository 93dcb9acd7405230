/*
 * Contract for suspend-style SDK initialization with an app key and mediation info, later
 * refreshes, and reading the current config snapshot.
 */
package com.moloco.sdk.internal.services.init;

import com.moloco.sdk.ConfigSnapshot2;
import com.moloco.sdk.publisher.MediationInfo;

import kotlin.coroutines.Continuation;

public interface InitService {
    ConfigSnapshot2 getConfig();

    Object initialize(String appKey, MediationInfo mediationInfo, Continuation continuation);

    Object refresh(Continuation continuation);
}
