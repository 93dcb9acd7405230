/*
 * A Kotlin function object that turns a Config.LoadPlan into an ad loader by forwarding it to
 * AdViewManagerFactory.createOrchestratorAdLoader, together with ten values fixed at construction.
 * Every invoke reuses the same captured container, loader, factories and providers, so all plans
 * mapped by one instance share them.
 */
package io.cloudx.sdk.internal.ads.banner;

import io.cloudx.sdk.adapter.CloudXAdViewSize;
import io.cloudx.sdk.internal.AdType;
import io.cloudx.sdk.internal.ads.CXAdLoader;
import io.cloudx.sdk.internal.config.Config;
import io.cloudx.sdk.internal.mediator.MediatorAdViewWrapperFactory;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class AdViewLoadPlanMapper implements Function1 {

	public final Config.AdUnit.AdView adView;
	public final AdType adType;
	public final CXAdLoader adLoader;
	public final AdViewManagerFactory viewManagerFactory;
	/**
	 * The Function0 providers are passed on unevaluated, so the factory decides whether and when
	 * to fetch the ad unit, session and config.
	 */
	public final Function0 adUnitProvider;
	public final MediatorAdViewWrapperFactory wrapperFactory;
	public final CloudXAdViewSize adViewSize;
	public final CXAdViewContainer container;
	public final Function0 sessionProvider;
	public final Function0 configProvider;

	public AdViewLoadPlanMapper(
			Config.AdUnit.AdView adView,
			AdType adType,
			CXAdLoader adLoader,
			AdViewManagerFactory viewManagerFactory,
			Function0 adUnitProvider,
			MediatorAdViewWrapperFactory wrapperFactory,
			CloudXAdViewSize adViewSize,
			CXAdViewContainer container,
			Function0 sessionProvider,
			Function0 configProvider
	) {
		this.adView = adView;
		this.adType = adType;
		this.adLoader = adLoader;
		this.viewManagerFactory = viewManagerFactory;
		this.adUnitProvider = adUnitProvider;
		this.wrapperFactory = wrapperFactory;
		this.adViewSize = adViewSize;
		this.container = container;
		this.sessionProvider = sessionProvider;
		this.configProvider = configProvider;
	}

	@Override
	public Object invoke(Object loadPlan) {
		return AdViewManagerFactory.createOrchestratorAdLoader(
				adView,
				adType,
				adLoader,
				viewManagerFactory,
				adUnitProvider,
				wrapperFactory,
				adViewSize,
				container,
				sessionProvider,
				configProvider,
				(Config.LoadPlan) loadPlan
		);
	}
}
