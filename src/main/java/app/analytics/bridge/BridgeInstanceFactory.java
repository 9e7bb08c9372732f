package app.analytics.bridge;

import h.z.c.a;
import h.z.d.k_2;

/**
 * Supplies the value for AnalyticsBridge.instanceLazy and always returns the InstanceHolder's
 * single bridge.
 */
final class BridgeInstanceFactory extends k_2 implements a<AnalyticsBridge> {
    public static final BridgeInstanceFactory INSTANCE = new BridgeInstanceFactory();

    BridgeInstanceFactory() {
        super(0);
    }

    @Override
    public final AnalyticsBridge invoke() {
        return AnalyticsBridge.InstanceHolder.INSTANCE.getBridge();
    }
}
