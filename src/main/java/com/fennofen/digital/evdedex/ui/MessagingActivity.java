/*
 * Hosts a conversation fragment supplied by the SDK inside a custom toolbar screen, with an
 * options dialog that ends the conversation or switches its urgency. onCreate reads the brand,
 * app, auth and view parameters from the launching intent, builds the views and the menu,
 * registers a local broadcast receiver, and then initializes the SDK. The fragment is added or
 * reused only once initialization completes. SDK broadcasts drive the rest: hasConversation and
 * urgent are refreshed by two chained asynchronous queries, and each refresh rebuilds the option
 * labels and the menu-button visibility. The toolbar title shows the agent's nickname, or a
 * default string when there is none.
 */
package com.fennofen.digital.evdedex.ui;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evdedex.infra.messaging_ui.fragment.ConversationFragment;
import com.fennofen.digital.evdedex.DrawableIds;
import com.fennofen.digital.evdedex.LayoutIds;
import com.fennofen.digital.evdedex.StringIds;
import com.fennofen.digital.evdedex.ViewIds;
import com.fennofen.digital.evdedex.support.NotificationHelper;

import app.auth.AuthParams;
import app.callbacks.FailureCallback;
import app.sdk.infra.Callback;
import sdk.core.infra.ConversationViewParams;
import sdk.core.infra.InitProperties;
import sdk.core.messaging.BroadcastIntents;
import sdk.core.messaging.agent.AgentInfo;
import sdk.core.messaging.model.ConversationInfo;
import sdk.facade.SdkFacade;

public class MessagingActivity extends AppCompatActivity
{

    private static final String TAG = MessagingActivity.class.getSimpleName();
    public  Toolbar toolbar;
    /**
     * True while an open conversation is known. It starts as whether the launching intent carries
     * a conversationId extra, and checkOpenConversations later overwrites it. It decides whether
     * the menu button is visible.
     */
    public  Boolean hasConversation = false;
    protected ImageView backButton;
    protected ImageView menuButton;
    protected TextView titleView;
    /**
     * Created in initMenu and used as the content of the options dialog. updateOptionsMenu
     * replaces its adapter each time the state changes, so it must exist before that method first
     * runs.
     */
    ListView optionsList;
    /**
     * Either restored from the fragment manager by tag or created by the SDK in initFragment. It
     * stays null until SDK initialization completes, and onResume and onBackPressed check for
     * that.
     */
    private ConversationFragment conversationFragment;
    private String brandId;
    private String appId;
    /**
     * Mirrors the conversation's urgency. It picks the label of the second option and which
     * priority call toggleUrgentState makes.
     */
    public Boolean urgent = false;

    /**
     * Routes the six actions registered in createIntentFilter. A connection change only re-fetches
     * agent details, while a start or a resolve also re-queries the conversation state. Any other
     * action falls through the switch and is ignored.
     */
    BroadcastReceiver eventReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (intent.getAction())
            {
                case "LP_ON_AGENT_DETAILS_CHANGED_INTENT_ACTION":
                    onAgentDetailsChanged(BroadcastIntents.getAgentInfo(intent));
                    break;
                case "LP_ON_CONVERSATION_RESOLVED_INTENT_ACTION":
                    onConversationResolved(BroadcastIntents.getConversationInfo(intent));
                    break;
                case "LP_ON_CONVERSATION_STARTED_INTENT_ACTION":
                    onConversationStarted(BroadcastIntents.getConversationInfo(intent));
                    break;
                case "LP_ON_CONVERSATION_MARKED_AS_NORMAL_INTENT_ACTION":
                    onConversationMarkedNormal();
                    break;
                case "LP_ON_CONNECTION_CHANGED_INTENT_ACTION":
                    fetchAgentDetails();
                    break;
                case "LP_ON_CONVERSATION_MARKED_AS_URGENT_INTENT_ACTION":
                    onConversationMarkedUrgent();
                    break;
            }
        }
    }
            ;

    /**
     * The option position matches the array built in updateOptionsMenu: 0 ends the conversation
     * and 1 flips the priority. The dialog is dismissed for every position, including unmatched
     * ones.
     */
    private void handleOptionClick(AlertDialog dialog, AdapterView parent, View view, int option, long id)
    {
        switch (option)
        {
            case 0:
                endConversation();
                break;
            case 1:
                toggleUrgentState();
                break;
        }
        dialog.dismiss();
    }

    /**
     * A dialog that is already showing is dismissed first, then the options list is set as its
     * view and the dialog is shown again.
     */
    private void showOptionsDialog(AlertDialog dialog, View view)
    {
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
        dialog.setView(optionsList);
        dialog.show();
    }

    private void onAgentDetailsChanged(AgentInfo agentDetails)
    {
        updateTitle(agentDetails.getNickname());
    }

    private void onConversationMarkedNormal()
    {
        urgent = false;
        updateOptionsMenu();
    }

    private void onConversationMarkedUrgent()
    {
        urgent = true;
        updateOptionsMenu();
    }

    /**
     * Resets the title to the default through updateTitle(null) when an action bar is set. It then
     * re-queries whether a conversation is still open, so that the menu reflects the resolution.
     */
    private void onConversationResolved(ConversationInfo conversationInfo)
    {
        if (getSupportActionBar() != null)
        {
            updateTitle(null);
        }
        fetchConversationState();
    }

    private void onConversationStarted(ConversationInfo conversationInfo)
    {
        fetchConversationState();
        fetchAgentDetails();
    }

    /**
     * Only asks the SDK to resolve the conversation. Local state changes later, when the resolved
     * broadcast arrives and onConversationResolved re-queries it.
     */
    private void endConversation()
    {
        SdkFacade.resolveConversation();
    }

    /**
     * setSupportActionBar is overridden below, and it is that override that assigns backButton. It
     * must therefore run before backButton is used here, and it relies on the layout containing
     * the toolbar view.
     */
    private void initViews()
    {
        setContentView(LayoutIds.activityMessaging);
        toolbar = findViewById(ViewIds.toolbarId);
        setSupportActionBar(toolbar);
        backButton.setImageResource(DrawableIds.backIcon);
        backButton.setOnClickListener(view -> onBackClicked(view));
    }

    /**
     * Requests the opposite of the current flag; for example, urgent true leads to
     * markNormalPriority. urgent is not changed here. It changes when a marked-as broadcast
     * arrives or when fetchUrgentState sets it.
     */
    private void toggleUrgentState()
    {
        if (urgent)
        {
            SdkFacade.markNormalPriority();
        }
        else
        {
            SdkFacade.markUrgentPriority();
        }
    }

    private void updateOptionsMenu()
    {
        // With urgent true the list is {end label, urgent label}; with urgent false it is {end
        // label, normal label}. The order must stay in step with the positions used in
        // handleOptionClick.
        String[] options = {getString(StringIds.endConversationOption), urgent ? getString(StringIds.urgentStateOption) : getString(StringIds.normalStateOption)};
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, LayoutIds.optionItem, options);
        optionsList.setAdapter(arrayAdapter);
        // INVISIBLE rather than GONE keeps the button's space in the toolbar layout.
        menuButton.setVisibility(hasConversation ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Only a detached fragment is attached again, and only while the activity is neither finishing
     * nor destroyed. commitAllowingStateLoss avoids the exception that a plain commit throws after
     * the instance state has been saved.
     */
    private void reattachFragment()
    {
        if (conversationFragment.isDetached())
        {
            Log.d(TAG, "initFragment. attaching fragment");
            if (isActive())
            {
                 getSupportFragmentManager().beginTransaction().attach(conversationFragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * The result arrives through the callback. onSuccess posts to the main thread before touching
     * the title view, and a null agent falls back to the default title.
     */
    private void fetchAgentDetails()
    {
        SdkFacade.fetchAgentInfo(new Callback<AgentInfo, Exception>()
        {
            @Override
            public void onError(Exception e)
            {
                e.printStackTrace();
            }

            private void applyAgentTitle(final AgentInfo agentDetails)
            {
                updateTitle(agentDetails != null ? agentDetails.getNickname() : null);
            }

            @Override
            public void onSuccess(AgentInfo agentDetails)
            {
                runOnUiThread(() -> applyAgentTitle(agentDetails));
            }
        });
    }

    /**
     * First of two chained queries. On success it stores hasConversation and then calls
     * fetchUrgentState, which is the only step that rebuilds the menu. A failure here is only
     * logged and leaves the menu as it was.
     */
    private void fetchConversationState()
    {
        SdkFacade.checkOpenConversations(new Callback<Boolean, Exception>()
        {
            @Override
            public void onError(final Exception e)
            {
                Log.d(TAG, e.getLocalizedMessage());
            }

            @Override
            public void onSuccess(final Boolean state)
            {
                Log.d(TAG, "State :: " + state);
                hasConversation = state;
                fetchUrgentState();
            }
        });
    }

    /**
     * Stores the urgency result, then rebuilds the options and the menu-button visibility from
     * both flags.
     */
    private void fetchUrgentState()
    {
        SdkFacade.checkUrgentConversations(new Callback<Boolean, Exception>()
        {
            @Override
            public void onError(final Exception e)
            {
                Log.d(TAG, e.getLocalizedMessage());
            }

            @Override
            public void onSuccess(final Boolean state)
            {
                Log.d(TAG, "Urgent :: " + state);
                urgent = state;
                updateOptionsMenu();
            }
        });
    }

    /**
     * Must list the same action strings that the receiver's switch handles. An action missing here
     * never reaches onReceive.
     */
    private IntentFilter createIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LP_ON_CONNECTION_CHANGED_INTENT_ACTION");
        intentFilter.addAction("LP_ON_AGENT_DETAILS_CHANGED_INTENT_ACTION");
        intentFilter.addAction("LP_ON_CONVERSATION_RESOLVED_INTENT_ACTION");
        intentFilter.addAction("LP_ON_CONVERSATION_STARTED_INTENT_ACTION");
        intentFilter.addAction("LP_ON_CONVERSATION_MARKED_AS_NORMAL_INTENT_ACTION");
        intentFilter.addAction("LP_ON_CONVERSATION_MARKED_AS_URGENT_INTENT_ACTION");
        return intentFilter;
    }

    /**
     * Looks up the fragment by tag first, so that a fragment restored by the fragment manager, for
     * example after the activity is recreated, is reattached instead of a second one being added
     * to the container. A new fragment gets the upload and download notification builders set on
     * the SDK before it is added.
     */
    private void initFragment(AuthParams authParams, ConversationViewParams viewParams)
    {
        conversationFragment = (ConversationFragment) getSupportFragmentManager().findFragmentByTag(Constants.FRAGMENT_TAG);

        Log.d(TAG, "initFragment. mConversationFragment = " + conversationFragment);
        if (conversationFragment == null)
        {
            conversationFragment = (ConversationFragment) SdkFacade.getConversationFragment(authParams, viewParams);
            if (isActive())
            {
                Notification.Builder imageUploadNotifBuilder = NotificationHelper.createUploadBuilder(getApplicationContext());
                Notification.Builder imageDownloadNotifBuilder = NotificationHelper.createDownloadBuilder(getApplicationContext());
                SdkFacade.setImageUploadNotificationBuilder(imageUploadNotifBuilder);
                SdkFacade.setImageDownloadNotificationBuilder(imageDownloadNotifBuilder);
                 getSupportFragmentManager().beginTransaction().add(ViewIds.containerId, conversationFragment, Constants.FRAGMENT_TAG).commitAllowingStateLoss();
            }
        }
        else
        {
            reattachFragment();
        }
    }

    /**
     * SDK initialization is asynchronous. onComplete posts initFragment through runOnUiThread, so
     * the fragment transaction runs on the main thread whichever thread delivers the callback. A
     * failure is only logged and leaves no fragment.
     */
    private void initSdk(final AuthParams authParams, final ConversationViewParams viewParams)
    {
        final InitProperties initParams = new InitProperties(brandId, appId, new FailureCallback()
        {
            @Override
            public void onFailure(Exception e)
            {
                Log.e(TAG, "onInitFailed : " + e.getMessage());
            }

            @Override
            public void onComplete()
            {
                Log.i(TAG, "onInitSucceed");
                runOnUiThread(() -> initFragmentFrom(authParams, viewParams));
            }

            private void initFragmentFrom(AuthParams authParams, ConversationViewParams viewParams)
            {
                initFragment(authParams, viewParams);
            }
        });
        SdkFacade.initialize(this.getApplicationContext(), initParams);
    }

    /**
     * False once finish() has been called or the activity is destroyed. It guards every fragment
     * transaction in this class.
     */
    private boolean isActive()
    {
        return !isFinishing() && !isDestroyed();
    }

    private void onBackClicked(View view)
    {
        onBackPressed();
    }

    /**
     * A null or empty title shows the default string. Nothing happens until setSupportActionBar
     * has found the title view.
     */
    public void updateTitle(String title)
    {
        if (titleView != null)
        {
            if (title == null || title.length() == 0)
            {
                title = defaultTitle();
            }
            titleView.setText(title);
        }
    }

    /**
     * Needs menuButton from setSupportActionBar, so it runs after initViews. Both listeners
     * capture the same dialog instance, and it is reused on every menu click.
     */
    public void initMenu()
    {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        optionsList = new ListView(this);
        optionsList.setOnItemClickListener((parent, view, option, id) -> handleOptionClick(dialog, parent, view, option, id));
        updateOptionsMenu();
        menuButton.setImageResource(DrawableIds.menuIcon);
        menuButton.setOnClickListener((view) -> showOptionsDialog(dialog, view));
    }

    /**
     * Besides installing the toolbar, it clears the toolbar's insets and padding, styles the title
     * with a font loaded from assets on each call, and looks up the back and menu buttons. A null
     * toolbar is ignored and leaves those fields unset.
     */
    @Override
    public void setSupportActionBar(Toolbar toolbar)
    {
        if (toolbar != null)
        {
            toolbar.setContentInsetsAbsolute(0, 0);
            toolbar.setPadding(0, 0, 0, 0);
            super.setSupportActionBar(toolbar);
            titleView = toolbar.findViewById(ViewIds.titleId);
            titleView.setText(defaultTitle());
            final Typeface fontFamily = Typeface.createFromAsset(this.getAssets(), "fonts/Avenir-Heavy.ttf");
            titleView.setPaintFlags(Paint.SUBPIXEL_TEXT_FLAG);
            titleView.setTypeface(fontFamily);
            backButton = toolbar.findViewById(ViewIds.backButtonId);
            menuButton = toolbar.findViewById(ViewIds.menuButtonId);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Default back handling runs only when there is no fragment or when handleBackPressed()
        // returns false.
        if ((conversationFragment == null) || (!conversationFragment.handleBackPressed()))
        {
            super.onBackPressed();
        }
    }

    /**
     * The order matters: views come before the menu, and the receiver is registered before
     * initSdk, so broadcasts sent while the SDK starts can be received.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        brandId = getIntent().getStringExtra(Constants.BRAND_ID_KEY);
        appId = getIntent().getStringExtra(Constants.APP_ID_KEY);
        AuthParams authParams = getIntent().getParcelableExtra(Constants.AUTH_KEY);
        ConversationViewParams viewParams = getIntent().getParcelableExtra(Constants.VIEW_PARAMS_KEY);
        hasConversation = getIntent().hasExtra("conversationId");

        initViews();
        initMenu();

        Log.i(TAG, "onCreate savedInstanceState :: " + savedInstanceState);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(eventReceiver, createIntentFilter());

        initSdk(authParams, viewParams);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // Reattaches a fragment that was detached while the activity was away. Before SDK
        // initialization completes the field is null and nothing happens.
        super.onResume();
        if (conversationFragment != null)
        {
            reattachFragment();
        }
    }

    public String defaultTitle()
    {
        return getString(StringIds.defaultTitle);
    }
}

/**
 * Holds the intent extra keys read in onCreate, plus the tag used both to add the fragment and to
 * find it again, so those two uses share one value.
 */
class Constants
{

    final static String BRAND_ID_KEY = "brand_id";
    final static String APP_ID_KEY = "app_id";
    final static String AUTH_KEY = "auth_key";
    final static String VIEW_PARAMS_KEY = "view_params";
    final static String FRAGMENT_TAG = "evdedex_fragment";
}
