/*
 * Defines a BidTokenProvider that aggregates many signal providers, plus a singleton Factory that
 * assembles one. create builds a fixed list of thirteen providers and hands it to
 * CompositeTokenProviderImpl. Most providers get their services from ServiceLocator right away,
 * when create runs. The ILRD and bid-session providers instead receive functions, so their
 * ServiceLocator lookups happen only when those providers invoke them.
 */
package com.moloco.sdk.internal.services.bidtoken.providers;

import com.moloco.sdk.internal.bidsession.BidSessionRepository;
import com.moloco.sdk.internal.ilrd.IlrdProvider;
import com.moloco.sdk.internal.services.bidtoken.PrivacySettingsProvider;
import com.moloco.sdk.publisher.privacy.InternalMolocoPrivacySettingsImpl;
import com.moloco.sdk.service_locator.ServiceLocator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public interface CompositeTokenProvider extends BidTokenProvider {
    /**
     * FACTORY exposes the same singleton object as Factory.INSTANCE.
     */
    Factory FACTORY = Factory.INSTANCE;

    final class Factory {

        public static final Factory INSTANCE = new Factory();

        /**
         * This looks up the provider on each call instead of caching it, so every invocation reads
         * the current ServiceLocator component.
         */
        public static final IlrdProvider getIlrdProvider() {
            return ServiceLocator.SdkComponents.INSTANCE.getIlrdModule().getProvider();
        }

        public static final BidSessionRepository getBidSessionRepository() {
            return ServiceLocator.SdkComponents.INSTANCE.getBidSessionRepository();
        }

        /**
         * Each call builds a new list and new provider instances. The context, privacy, Android
         * and info services are fetched during this call.
         */
        public final CompositeTokenProvider create() {
            // The providers are listed in a fixed order, which is passed to the implementation
            // unchanged. In the final DefaultContextSignalProvider construction, the value 6 marks
            // its second and third arguments as defaulted, which is why null is passed for both.
            return new CompositeTokenProviderImpl(CollectionsKt.listOf(new BidTokenProvider[]{new DefaultSignalProvider(), new PrivacySignalProvider(new PrivacySettingsProvider(new InternalMolocoPrivacySettingsImpl(ServiceLocator.INSTANCE.getContext()))), new ActivityManagerSignalProvider(ServiceLocator.AndroidServices.INSTANCE.getActivityManager()), new ContextSignalProvider(ServiceLocator.INSTANCE.getContext()), new StorageSignalProvider(ServiceLocator.StorageServices.INSTANCE.getStorageService()), new AppInfoSignalProvider(ServiceLocator.InfoServices.INSTANCE.getAppInfoService()), new AudioSignalProvider(ServiceLocator.AndroidServices.INSTANCE.getAudioService()), new NetworkSignalProvider(ServiceLocator.InfoServices.INSTANCE.getNetworkInfoService(), ServiceLocator.InfoServices.INSTANCE.getConnectivityService()), new ScreenSignalProvider(ServiceLocator.InfoServices.INSTANCE.getScreenInfoService()), new DeviceSignalProvider(ServiceLocator.InfoServices.INSTANCE.getDeviceInfoService()), new IlrdSignalProvider(new Function0() {
                @Override
                public final Object invoke() {
                    // Deferring this lookup keeps create from touching the ILRD module until the
                    // signal provider asks for it.
                    return CompositeTokenProvider.Factory.getIlrdProvider();
                }
            }), new BidSessionSignalProvider(new Function0() {
                @Override
                public final Object invoke() {
                    // This is deferred like the ILRD lookup, so the bid session repository is read
                    // only when the signal provider invokes this function.
                    return CompositeTokenProvider.Factory.getBidSessionRepository();
                }
            }), new DefaultContextSignalProvider(ServiceLocator.INSTANCE.getContext(), null, null, 6, null)}));
        }
    }
}
