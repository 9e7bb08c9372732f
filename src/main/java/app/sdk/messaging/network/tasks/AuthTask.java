package app.sdk.messaging.network.tasks;

import android.text.TextUtils;

import app.auth.AuthParams;
import app.auth.AuthType;
import app.sdk.messaging.controller.AccountsController;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.sdk.task.BaseTask;

/**
 * Checks the brand's consumer can authenticate. The service takes the consumer's token on the
 * socket itself, with no identity provider between: an AUTH brand needs its token; any other
 * brand's consumer is anonymous.
 */
public class AuthTask extends BaseTask {
    private final AccountsController accountsController;

    public AuthTask(AccountsController accountsController) {
        this.accountsController = accountsController;
    }

    @Override
    public String getTaskName() {
        return "AuthTask";
    }

    @Override
    public void execute() {
        AuthParams authParams = accountsController.getAuthParams(brandId);
        if (authParams == null) {
            listener.onFailure(FailureType.IDP, FailureReason.IDP, new Exception("No authentication parameters for brand " + brandId));
        } else if (authParams.getAuthType() == AuthType.AUTH && TextUtils.isEmpty(authParams.getToken())) {
            listener.onFailure(FailureType.IDP, FailureReason.IDP, new Exception("No token to authenticate brand " + brandId));
        } else {
            listener.onSuccess();
        }
    }
}
