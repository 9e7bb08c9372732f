package app.sdk.messaging.network.tasks;

import com.evdedex.infra.utils.LocalBroadcast;

import app.auth.AuthParams;
import app.auth.AuthType;
import app.sdk.infra.BrandRegistry;
import app.sdk.messaging.controller.AccountsController;
import app.sdk.task.BaseTask;

import java.util.List;

/**
 * The access token of the brand's consumer: an AUTH brand's token goes as the bearer in the
 * Authorization header of the brand's requests and socket; an anonymous consumer sends none. The
 * brand is then authenticated, which BROADCAST_KEY_AUTH_COMPLETED_ACTION announces.
 */
public class TokenTask extends BaseTask {
    private static final String AUTHORIZATION = "Authorization:";

    private final AccountsController accountsController;

    public TokenTask(AccountsController accountsController) {
        this.accountsController = accountsController;
    }

    @Override
    public String getTaskName() {
        return "TokenTask";
    }

    @Override
    public void execute() {
        List<String> headers = accountsController.getHeaders(brandId);
        headers.removeIf(header -> header.startsWith(AUTHORIZATION));
        AuthParams authParams = accountsController.getAuthParams(brandId);
        if (authParams != null && authParams.getAuthType() == AuthType.AUTH) {
            headers.add(AUTHORIZATION + " Bearer " + authParams.getToken());
        }
        BrandRegistry.getInstance().setAuthenticated(brandId, true);
        LocalBroadcast.sendBroadcast("BROADCAST_KEY_AUTH_COMPLETED_ACTION");
        listener.onSuccess();
    }
}
