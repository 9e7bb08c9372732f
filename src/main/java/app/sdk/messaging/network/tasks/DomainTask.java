package app.sdk.messaging.network.tasks;

import app.connection.ConnectionParams;
import app.connection.ConnectionParamsImpl;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.sdk.task.BaseTask;

/**
 * Checks the brand's service domains, as CSDS stored them, before its socket opens: every domain
 * the connection needs is known, and the CDN versions it was given fit this SDK.
 */
public class DomainTask extends BaseTask {
    public DomainTask(String brandId) {
        setBrandId(brandId);
    }

    @Override
    public String getTaskName() {
        return "DomainTask";
    }

    @Override
    public void execute() {
        ConnectionParams params = new ConnectionParamsImpl(brandId);
        if (!params.hasAllDomains()) {
            listener.onFailure(FailureType.UNKNOWN, FailureReason.UNKNOWN, new Exception("Brand " + brandId + " misses service domains"));
        } else if (!params.areCdnVersionsConsistent()) {
            listener.onFailure(FailureType.VERSION, FailureReason.INVALID_SDK_VERSION,
                    new Exception("The CDN versions of brand " + brandId + " do not fit this SDK"));
        } else {
            listener.onSuccess();
        }
    }
}
