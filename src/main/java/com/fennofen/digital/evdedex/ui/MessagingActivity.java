package com.fennofen.digital.evdedex.ui;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.evdedex.infra.messaging_ui.fragment.k0;
import com.fennofen.digital.evdedex.DrawableIds;
import com.fennofen.digital.evdedex.LayoutIds;
import com.fennofen.digital.evdedex.StringIds;
import com.fennofen.digital.evdedex.ViewIds;
import com.fennofen.digital.evdedex.support.NotificationHelper;

import e.g.a.b_2;
import e.g.a.f.a;
import e.g.b.d_2;
import e.g.b.g_2;
import e.g.b.j_2;
import app.ams.connection.g3;

/**
 * Hosts the chat fragment under a custom toolbar, and keeps the toolbar title and options menu in
 * step with conversation events.
 */
public class MessagingActivity extends AppCompatActivity
{

    private static final String TAG = MessagingActivity.class.getSimpleName();
    public  Toolbar toolbar;
    public  Boolean hasConversation = false;
    protected ImageView backButton;
    protected ImageView menuButton;
    protected TextView titleView;
    ListView optionsList;
    private k0 conversationFragment;
    private String brandId;
    private String appId;
    public Boolean urgent = false;

    /**
     * The cases here must match the actions in createIntentFilter. An action added to only one of
     * them is either never delivered or received and ignored.
     */
    BroadcastReceiver eventReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (intent.getAction())
            {
                case "LP_ON_AGENT_DETAILS_CHANGED_INTENT_ACTION":
                    g3 agentDetails = b_2.a(intent);
                    onAgentDetailsChanged(agentDetails);
                    break;
                case "LP_ON_CONVERSATION_RESOLVED_INTENT_ACTION":
                    a conversationInfo = b_2.b(intent);
                    onConversationResolved(conversationInfo);
                    break;
                case "LP_ON_CONVERSATION_STARTED_INTENT_ACTION":
                    onConversationStarted(b_2.b(intent));
                    break;
                case "LP_ON_CONVERSATION_MARKED_AS_NORMAL_INTENT_ACTION":
                    onConversationMarkedNormal();
                    break;
                // A connection change triggers a fresh fetch of the agent details, so the title is
                // refreshed after reconnecting.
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
     * The option index follows the array order in updateOptionsMenu: 0 is end conversation and 1
     * is the urgency toggle. Reordering that array changes what each row does. Any other index
     * only dismisses the dialog.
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

    private void showOptionsDialog(AlertDialog dialog, View view)
    {
        // Dismiss the dialog before setting the view again, so a dialog that is already open is
        // shown fresh instead of stacking on itself.
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
        dialog.setView(optionsList);
        dialog.show();
    }

    private void onAgentDetailsChanged(g3 agentDetails)
    {
        updateTitle(agentDetails.r);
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

    private void onConversationResolved(a conversationInfo)
    {
        if (U() != null)
        {
            // The title goes back to the default, because updateTitle maps null to defaultTitle().
            updateTitle(null);
        }
        fetchConversationState();
    }

    private void onConversationStarted(a conversationInfo)
    {
        fetchConversationState();
        fetchAgentDetails();
    }

    private void endConversation()
    {
        e.g.f.y0.b.c_2.t();
    }

    private void initViews()
    {
        setContentView(LayoutIds.activityMessaging);
        toolbar = findViewById(ViewIds.toolbarId);
        setSupportActionBar(toolbar);
        // backButton is assigned inside setSupportActionBar, so that call must come before this
        // line.
        backButton.setImageResource(DrawableIds.backIcon);
        backButton.setOnClickListener(view -> onBackClicked(view));
    }

    private void toggleUrgentState()
    {
        if (urgent)
        {
            e.g.f.y0.b.c_2.q();
        }
        else
        {
            e.g.f.y0.b.c_2.r();
        }
    }

    private void updateOptionsMenu()
    {
        // The second entry's label follows the current urgent flag, so the menu is rebuilt
        // whenever that flag changes.
        String[] options = {getString(StringIds.endConversationOption), urgent ? getString(StringIds.urgentStateOption) : getString(StringIds.normalStateOption)};
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, LayoutIds.optionItem, options);
        optionsList.setAdapter(arrayAdapter);
        // INVISIBLE rather than GONE keeps the toolbar layout the same whether or not a
        // conversation exists.
        menuButton.setVisibility(hasConversation ? View.VISIBLE : View.INVISIBLE);
    }

    private void reattachFragment()
    {
        if (conversationFragment.M0())
        {
            Log.d(TAG, "initFragment. attaching fragment");
            if (isActive())
            {
                 K().l().h(conversationFragment).j();
            }
        }
    }

    private void fetchAgentDetails()
    {
        e.g.f.y0.b.c_2.d(new g_2<g3, Exception>()
        {
            @Override
            public void b(Exception e)
            {
                e.printStackTrace();
            }

            private void applyAgentTitle(final g3 agentDetails)
            {
                updateTitle(agentDetails != null ? agentDetails.r : null);
            }

            @Override
            public void a(g3 agentDetails)
            {
                // The title is applied on the UI thread because this callback may arrive on
                // another thread. A null agent falls back to the default title.
                runOnUiThread(() -> applyAgentTitle(agentDetails));
            }
        });
    }

    private void fetchConversationState()
    {
        e.g.f.y0.b.c_2.c(new g_2<Boolean, Exception>()
        {
            @Override
            public void b(final Exception e)
            {
                // A failure here is only logged. hasConversation keeps its old value and the
                // urgency fetch is skipped.
                Log.d(TAG, e.getLocalizedMessage());
            }

            @Override
            public void a(final Boolean state)
            {
                Log.d(TAG, "State :: " + state);
                // hasConversation is set before fetchUrgentState runs, so the menu rebuilt there
                // sees both the new conversation state and the new urgency.
                hasConversation = state;
                fetchUrgentState();
            }
        });
    }

    private void fetchUrgentState()
    {
        e.g.f.y0.b.c_2.e(new g_2<Boolean, Exception>()
        {
            @Override
            public void b(final Exception e)
            {
                Log.d(TAG, e.getLocalizedMessage());
            }

            @Override
            public void a(final Boolean state)
            {
                Log.d(TAG, "Urgent :: " + state);
                urgent = state;
                updateOptionsMenu();
            }
        });
    }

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

    private void initFragment(e.g.b.x.a authParams, d_2 viewParams)
    {
        // A fragment left under the same tag, for example after the activity is recreated, is
        // reused instead of adding a second one.
        conversationFragment = (k0) K().j0(Constants.FRAGMENT_TAG);

        Log.d(TAG, "initFragment. mConversationFragment = " + conversationFragment);
        if (conversationFragment == null)
        {
            conversationFragment = (k0) e.g.f.y0.b.c_2.f(authParams, viewParams);
            // Fragment transactions are skipped once the activity is finishing or destroyed.
            if (isActive())
            {
                Notification.Builder imageUploadNotifBuilder = NotificationHelper.createUploadBuilder(getApplicationContext());
                Notification.Builder imageDownloadNotifBuilder = NotificationHelper.createDownloadBuilder(getApplicationContext());
                // The notification builders are handed over before the fragment is added.
                e.g.f.y0.b.c_2.v(imageUploadNotifBuilder);
                e.g.f.y0.b.c_2.u(imageDownloadNotifBuilder);
                 K().l().c(ViewIds.containerId, conversationFragment, Constants.FRAGMENT_TAG).j();
            }
        }
        else
        {
            reattachFragment();
        }
    }

    private void initSdk(final e.g.b.x.a authParams, final d_2 viewParams)
    {
        final j_2 initParams = new j_2(brandId, appId, new e.g.b.y.c_2()
        {
            @Override
            public void a(Exception e)
            {
                Log.e(TAG, "onInitFailed : " + e.getMessage());
            }

            @Override
            public void b()
            {
                Log.i(TAG, "onInitSucceed");
                // The fragment is created only after init succeeds, and on the UI thread. If init
                // fails, it is only logged and no fragment appears.
                runOnUiThread(() -> initFragmentFrom(authParams, viewParams));
            }

            private void initFragmentFrom(e.g.b.x.a authParams, d_2 viewParams)
            {
                initFragment(authParams, viewParams);
            }
        });
        e.g.f.y0.b.c_2.k(this.getApplicationContext(), initParams);
    }

    private boolean isActive()
    {
        return !isFinishing() && !isDestroyed();
    }

    private void onBackClicked(View view)
    {
        onBackPressed();
    }

    public void updateTitle(String title)
    {
        if (titleView != null)
        {
            // A null or empty title falls back to the default. Before the toolbar is set,
            // titleView is null and the call does nothing.
            if (title == null || title.length() == 0)
            {
                title = defaultTitle();
            }
            titleView.setText(title);
        }
    }

    public void initMenu()
    {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        optionsList = new ListView(this);
        // The same dialog instance is shared by the click handler and the menu button. menuButton
        // comes from setSupportActionBar, so initViews must run first.
        optionsList.setOnItemClickListener((parent, view, option, id) -> handleOptionClick(dialog, parent, view, option, id));
        updateOptionsMenu();
        menuButton.setImageResource(DrawableIds.menuIcon);
        menuButton.setOnClickListener((view) -> showOptionsDialog(dialog, view));
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar)
    {
        // With a null toolbar, the base method is not called and titleView, backButton and
        // menuButton stay null.
        if (toolbar != null)
        {
            toolbar.H(0, 0);
            toolbar.setPadding(0, 0, 0, 0);
            super.setSupportActionBar(toolbar);
            titleView = toolbar.findViewById(ViewIds.titleId);
            titleView.setText(defaultTitle());
            // createFromAsset throws if this font file is missing from the assets.
            final Typeface fontFamily = Typeface.createFromAsset(this.getAssets(), "fonts/Avenir-Heavy.ttf");
            titleView.setPaintFlags(128);
            titleView.setTypeface(fontFamily);
            backButton = toolbar.findViewById(ViewIds.backButtonId);
            menuButton = toolbar.findViewById(ViewIds.menuButtonId);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Default back handling runs only when there is no fragment or when G3() returns false.
        if ((conversationFragment == null) || (!conversationFragment.G3()))
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        brandId = getIntent().getStringExtra(Constants.BRAND_ID_KEY);
        appId = getIntent().getStringExtra(Constants.APP_ID_KEY);
        e.g.b.x.a authParams = getIntent().getParcelableExtra(Constants.AUTH_KEY);
        d_2 viewParams = getIntent().getParcelableExtra(Constants.VIEW_PARAMS_KEY);
        // Only the presence of the "conversationId" extra matters here. Its value is not read.
        hasConversation = getIntent().hasExtra("conversationId");

        initViews();
        initMenu();

        Log.i(TAG, "onCreate savedInstanceState :: " + savedInstanceState);
        // The receiver is registered before initSdk, so events sent during init are not missed.
        c.p.a.a.b(getApplicationContext()).c(eventReceiver, createIntentFilter());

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
        super.onResume();
        // The fragment is null until SDK init has succeeded, so early resumes skip reattaching.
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

class Constants
{

    final static String BRAND_ID_KEY = "brand_id";
    final static String APP_ID_KEY = "app_id";
    final static String AUTH_KEY = "auth_key";
    final static String VIEW_PARAMS_KEY = "view_params";
    /**
     * The same tag is used both to look up and to add the fragment. Changing it on only one side
     * breaks reuse after recreation.
     */
    final static String FRAGMENT_TAG = "evdedex_fragment";
}
