/*
 * Builds one worker per connection step and groups the workers into ordered lists for the connect,
 * reconnect, close and login flows. Workers whose outcome must be reported get an EventBridge,
 * tagged with their class's simple name, that forwards results to the shared EventHub. A single
 * QueueTask appears in the connect, reconnect and close lists, and each of those getters first
 * refills it with that flow's inner workers, so a getter should be called just before its list
 * runs. The lists are built once in the constructor, and the same instances come back on every
 * call.
 */
package app.connection;

import app.sdk.infra.SdkCore;
import sdk.core.infra.events.handlers.EventHandler;
import app.sdk.infra.events.handlers.EventHub;
import app.sdk.task.ACCDNConnectorsTask;
import app.sdk.messaging.network.tasks.AuthTask;
import app.sdk.task.BaseTask;
import app.sdk.messaging.network.tasks.ConfigTask;
import app.sdk.messaging.network.tasks.DomainTask;
import app.sdk.messaging.network.tasks.EventTask;
import app.sdk.messaging.network.tasks.HistoryTask;
import app.sdk.messaging.network.tasks.MessageTask;
import app.sdk.messaging.network.tasks.QueueTask;
import app.sdk.messaging.network.tasks.SessionInfoTask;
import app.sdk.messaging.network.tasks.SessionTask;
import app.sdk.task.SiteSettingsFetcherTask;
import app.sdk.messaging.network.tasks.TokenTask;
import app.sdk.task.UnAuthGetEngagementTask;

import java.util.ArrayList;
import java.util.List;

public class ConnectionTasks {

    /**
     * The workers given no listener here (auth, token, site settings, lptag, domain, config)
     * appear in no list and are only ever added to queueWorker.
     */
    private final BaseTask authWorker;
    private final BaseTask domainWorker;
    private final BaseTask tokenWorker;
    private final BaseTask siteSettingsWorker;
    private final BaseTask connectorsWorker;
    private final BaseTask csdsWorker;
    private final BaseTask lptagWorker;
    private final BaseTask engagementWorker;
    private final BaseTask eventWorker;
    /**
     * Shared by three flows; each queue* method clears its results and refills it for one flow.
     */
    private final BaseTask queueWorker;
    private final BaseTask openSocketWorker;
    private final BaseTask configWorker;
    private final BaseTask messageWorker;

    private final ConnectionServices services;

    private List<BaseTask> connectTasks;
    private List<BaseTask> reconnectTasks;
    private List<BaseTask> closeTasks;
    private List<BaseTask> loginTasks;

    public ConnectionTasks(EventHub<EventHandler> listener, ConnectionServices services, String brandId) {
        this.services = services;

        // appKey is passed only to SessionInfoTask.
        SdkCore sdk = SdkCore.instance;
        String appKey = sdk.getAppKey();

        csdsWorker = new SessionTask(sdk.getContext(), services.getConnector(), brandId);
        // The tag, here "SessionTask", identifies this worker in every success and failure event
        // its bridge dispatches.
        csdsWorker.setListener(new EventBridge(listener, csdsWorker.getClass().getSimpleName()));

        authWorker = new AuthTask(services.getConnector());
        tokenWorker = new TokenTask(services.getConnector());
        siteSettingsWorker = new SiteSettingsFetcherTask(services.getConnector());
        connectorsWorker = new ACCDNConnectorsTask(services.getConnector());
        connectorsWorker.setListener(new EventBridge(listener, connectorsWorker.getClass().getSimpleName()));

        lptagWorker = new SessionInfoTask(services.getConnector(), services.getPreferences(), appKey);
        engagementWorker = new UnAuthGetEngagementTask(services.getConnector());
        engagementWorker.setListener(new EventBridge(listener, engagementWorker.getClass().getSimpleName()));

        domainWorker = new DomainTask(brandId);

        eventWorker = new EventTask();
        eventWorker.setListener(new EventBridge(listener, eventWorker.getClass().getSimpleName()));
        configWorker = new ConfigTask(services.getPreferences(), services.getDeviceInfo(), services.getNetworkState());
        openSocketWorker = new HistoryTask(services.getConnector(), services.getSessionStore());
        openSocketWorker.setListener(new EventBridge(listener, openSocketWorker.getClass().getSimpleName()));
        messageWorker = new MessageTask(services.getConnector());
        messageWorker.setListener(new EventBridge(listener, messageWorker.getClass().getSimpleName()));
        queueWorker = new QueueTask();
        queueWorker.setListener(new EventBridge(listener, queueWorker.getClass().getSimpleName()));

        // Built once, and the getters hand out these same lists, so a caller that edits one
        // changes it for every later call.
        connectTasks = createConnectTasks();
        reconnectTasks = createReconnectTasks();
        closeTasks = createCloseTasks();
        loginTasks = createLoginTasks();

    }

    /**
     * Public, and returns a fresh list on each call that is separate from the cached connectTasks;
     * csdsWorker runs first and the history task last.
     */
    public List<BaseTask> createConnectTasks() {
        List<BaseTask> tasks = new ArrayList<>();
        tasks.add(csdsWorker);
        tasks.add(engagementWorker);
        tasks.add(connectorsWorker);
        tasks.add(queueWorker);
        tasks.add(openSocketWorker);
        return tasks;
    }

    /**
     * Reconnect leaves out csdsWorker and connectorsWorker and keeps the engagement, queue and
     * history steps.
     */
    public List<BaseTask> createReconnectTasks() {
        List<BaseTask> tasks = new ArrayList<>();
        tasks.add(engagementWorker);
        tasks.add(queueWorker);
        tasks.add(openSocketWorker);
        return tasks;
    }

    /**
     * Close runs queueWorker before csdsWorker, the reverse of their order on connect.
     */
    public List<BaseTask> createCloseTasks() {
        List<BaseTask> tasks = new ArrayList<>();
        tasks.add(queueWorker);
        tasks.add(csdsWorker);
        return tasks;
    }

    private List<BaseTask> createLoginTasks() {
        List<BaseTask> tasks = new ArrayList<>();
        tasks.add(messageWorker);
        return tasks;
    }

    // Refills the queue task with the tasks run on a full connect
    private void queueConnectTasks() {
        // Results are cleared before adding; auth comes first and domain last in the connect
        // sequence.
        queueWorker.clearTaskResults();
        queueWorker.add(authWorker);
        queueWorker.add(tokenWorker);
        queueWorker.add(siteSettingsWorker);
        queueWorker.add(configWorker);
        queueWorker.add(lptagWorker);
        queueWorker.add(domainWorker);
    }

    private void queueReconnectTasks() {
        queueWorker.clearTaskResults();
        queueWorker.add(configWorker);
        queueWorker.add(lptagWorker);
    }

    private void queueCloseTasks() {
        queueWorker.clearTaskResults();
        // Close reuses token, site settings and domain but puts auth last, where connect puts it
        // first.
        queueWorker.add(tokenWorker);
        queueWorker.add(siteSettingsWorker);
        queueWorker.add(domainWorker);
        queueWorker.add(authWorker);
    }
    
    /**
     * Login does not touch queueWorker, so it leaves whatever an earlier getter queued.
     */
    public List<BaseTask> getLoginTasks() {
        return loginTasks;
    }

    public List<BaseTask> getConnectTasks() {
        // Refilling before returning lets the same cached list serve repeated connects.
        queueConnectTasks();
        return connectTasks;
    }

    public List<BaseTask> getReconnectTasks() {
        queueReconnectTasks();
        return reconnectTasks;
    }

    public List<BaseTask> getCloseTasks() {
        queueCloseTasks();
        return closeTasks;
    }

}
