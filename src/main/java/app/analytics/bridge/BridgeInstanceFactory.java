/*
 * Kotlin no-argument lambda handed to LazyKt.lazy in AnalyticsBridge. Invoking it returns the
 * bridge held by InstanceHolder, so every call yields the same object.
 */
package app.analytics.bridge;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class BridgeInstanceFactory extends Lambda<AnalyticsBridge> implements Function0<AnalyticsBridge> {
    public static final BridgeInstanceFactory INSTANCE = new BridgeInstanceFactory();

    BridgeInstanceFactory() {
        super(0);
    }

    @Override
    public final AnalyticsBridge invoke() {
        return AnalyticsBridge.InstanceHolder.INSTANCE.getBridge();
    }
}
