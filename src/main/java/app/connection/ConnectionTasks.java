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

/**
 * Builds one instance of each worker and reuses them across the connect, reconnect, close and
 * login lists. Each list is built once and the same object is returned on every call, so changes a
 * caller makes to it persist.
 */
public class ConnectionTasks {

    private final BaseTask authWorker;
    private final BaseTask domainWorker;
    private final BaseTask tokenWorker;
    private final BaseTask idpWorker;
    private final BaseTask pusherWorker;
    private final BaseTask sessionWorker;
    private final BaseTask sessionInfoWorker;
    private final BaseTask leCdnWorker;
    private final BaseTask eventWorker;
    private final BaseTask queueWorker;
    private final BaseTask historyWorker;
    private final BaseTask configWorker;
    private final BaseTask messageWorker;

    private final ConnectionServices services;

    private List<BaseTask> connectTasks;
    private List<BaseTask> reconnectTasks;
    private List<BaseTask> closeTasks;
    private List<BaseTask> loginTasks;

    public ConnectionTasks(EventHub<EventHandler> listener, ConnectionServices services, String brandId) {
        this.services = services;

        SdkCore sdk = SdkCore.instance;
        String appKey = sdk.getAppKey();

        sessionWorker = new SessionTask(sdk.getContext(), services.getConnector(), brandId);
        // Only workers given an EventBridge report to the hub directly. The workers left without
        // one are those added to queueWorker.
        sessionWorker.setListener(new EventBridge(listener, sessionWorker.getClass().getSimpleName()));

        authWorker = new AuthTask(services.getConnector());
        tokenWorker = new TokenTask(services.getConnector());
        idpWorker = new SiteSettingsFetcherTask(services.getConnector());
        pusherWorker = new ACCDNConnectorsTask(services.getConnector());
        pusherWorker.setListener(new EventBridge(listener, pusherWorker.getClass().getSimpleName()));

        sessionInfoWorker = new SessionInfoTask(services.getConnector(), services.getPreferences(), appKey);
        leCdnWorker = new UnAuthGetEngagementTask(services.getConnector());
        leCdnWorker.setListener(new EventBridge(listener, leCdnWorker.getClass().getSimpleName()));

        domainWorker = new DomainTask(brandId);

        eventWorker = new EventTask();
        eventWorker.setListener(new EventBridge(listener, eventWorker.getClass().getSimpleName()));
        configWorker = new ConfigTask(services.getPreferences(), services.getDeviceInfo(), services.getNetworkState());
        historyWorker = new HistoryTask(services.getConnector(), services.getSessionStore());
        historyWorker.setListener(new EventBridge(listener, historyWorker.getClass().getSimpleName()));
        messageWorker = new MessageTask(services.getConnector());
        messageWorker.setListener(new EventBridge(listener, messageWorker.getClass().getSimpleName()));
        queueWorker = new QueueTask();
        queueWorker.setListener(new EventBridge(listener, queueWorker.getClass().getSimpleName()));

        // Must run after every worker field is assigned, because the lists hold references to
        // them.
        connectTasks = createConnectTasks();
        reconnectTasks = createReconnectTasks();
        closeTasks = createCloseTasks();
        loginTasks = createLoginTasks();

    }

    public List<BaseTask> createConnectTasks() {
        List<BaseTask> tasks = new ArrayList<>();
        tasks.add(sessionWorker);
        tasks.add(leCdnWorker);
        tasks.add(pusherWorker);
        tasks.add(queueWorker);
        tasks.add(historyWorker);
        return tasks;
    }

    public List<BaseTask> createReconnectTasks() {
        List<BaseTask> tasks = new ArrayList<>();
        tasks.add(leCdnWorker);
        tasks.add(queueWorker);
        tasks.add(historyWorker);
        return tasks;
    }

    public List<BaseTask> createCloseTasks() {
        List<BaseTask> tasks = new ArrayList<>();
        tasks.add(queueWorker);
        tasks.add(sessionWorker);
        return tasks;
    }

    private List<BaseTask> createLoginTasks() {
        List<BaseTask> tasks = new ArrayList<>();
        tasks.add(messageWorker);
        return tasks;
    }

    // Refills the queue task with the tasks run on a full connect
    private void queueConnectTasks() {
        // Earlier results are cleared before refilling, so each run starts from the tasks added
        // below.
        queueWorker.clearTaskResults();
        queueWorker.add(authWorker);
        queueWorker.add(tokenWorker);
        queueWorker.add(idpWorker);
        queueWorker.add(configWorker);
        queueWorker.add(sessionInfoWorker);
        queueWorker.add(domainWorker);
    }

    private void queueReconnectTasks() {
        queueWorker.clearTaskResults();
        queueWorker.add(configWorker);
        queueWorker.add(sessionInfoWorker);
    }

    private void queueCloseTasks() {
        queueWorker.clearTaskResults();
        queueWorker.add(tokenWorker);
        queueWorker.add(idpWorker);
        queueWorker.add(domainWorker);
        queueWorker.add(authWorker);
    }
    
    /**
     * Unlike the getters below, this does not touch queueWorker's contents.
     */
    public List<BaseTask> getLoginTasks() {
        return loginTasks;
    }

    public List<BaseTask> getConnectTasks() {
        // Every call refills queueWorker as a side effect, even if the caller does not run the
        // returned list.
        queueConnectTasks();
        return connectTasks;
    }

    public List<BaseTask> getReconnectTasks() {
        queueReconnectTasks();
        return reconnectTasks;
    }

    public List<BaseTask> getCloseTasks() {
        // Queues token, idp, domain and auth again, in that order, for the close list.
        queueCloseTasks();
        return closeTasks;
    }

}
