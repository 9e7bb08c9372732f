/*
 * Runs the chat screen for one brand. It reads the brand, auth and view parameters from its
 * arguments, binds the message list, input bar, attachment menu and connection status view, and
 * creates a ChatController that resume and pause start and stop. onResume registers broadcast
 * receivers, connects the session and restores the encrypted draft text. onPause unregisters them,
 * saves the draft, and either clears local data or schedules the socket to disconnect. Feedback,
 * secured form, caption preview and full image screens are added over the conversation into
 * fragment_container with back stack entries, and handleBackPressed pops those before the parent
 * stack. Permission request codes 1–3 and activity request codes 1545–1547 carry the attachment
 * flows back through onRequestPermissionsResult and onActivityResult.
 */
package com.evdedex.infra.messaging_ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evdedex.infra.messaging_ui.MessagingUiFactory;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.control.UiController;
import com.evdedex.infra.messaging_ui.dialog.NewUserDialog;
import com.evdedex.infra.messaging_ui.screen.conversation.ConversationFragmentListener;
import com.evdedex.infra.messaging_ui.screen.conversation.behavior.ActivityProvider;
import com.evdedex.infra.messaging_ui.screen.conversation.behavior.ChatViewCallbacks;
import com.evdedex.infra.messaging_ui.screen.conversation.behavior.ContextualBehavior;
import com.evdedex.infra.messaging_ui.screen.conversation.behavior.FullContextualBehavior;
import com.evdedex.infra.messaging_ui.screen.conversation.behavior.SimpleContextualBehavior;
import com.evdedex.infra.messaging_ui.uicomponents.AmsEnterMessage;
import com.evdedex.infra.messaging_ui.uicomponents.AttachmentMenu;
import com.evdedex.infra.messaging_ui.uicomponents.ScrollDownIndicator;
import com.evdedex.infra.messaging_ui.uicomponents.ScrollIndicator;
import com.evdedex.infra.messaging_ui.uicomponents.controller.ChatController;
import com.evdedex.infra.messaging_ui.uicomponents.list.ChatMessageListRecyclerView;
import com.evdedex.infra.messaging_ui.utils.ConversationInBackgroundService;
import com.evdedex.infra.messaging_ui.utils.ConversationScreenState;
import com.evdedex.infra.utils.AccessibilityUtils;
import com.evdedex.infra.utils.ContextInitializer;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.infra.utils.FileUtils;
import com.evdedex.infra.utils.ImageUtils;
import com.evdedex.infra.utils.KeyboardUtils;
import com.evdedex.infra.utils.LocalBroadcast;
import com.evdedex.messaging.background.files.FileExtension;

import sdk.chat.api.model.conversation.ConversationStatus;
import sdk.core.api.model.conversation.CsatInfo;
import sdk.core.api.model.conversation.SurveyType;
import sdk.core.api.permissions.PermissionType;
import sdk.core.infra.ActiveConversationTracker;
import sdk.core.infra.BroadcastRegistrar;
import sdk.core.infra.ConversationViewParams;
import sdk.core.infra.PendingAction;
import app.sdk.infra.SdkCore;
import app.auth.AuthParams;
import app.config.RuntimeConfig;
import sdk.core.infra.crypto.EncryptionSettings;
import sdk.core.infra.crypto.TextEncryption;
import sdk.core.infra.db.DataCommand;
import sdk.core.infra.log.SdkLogger;
import sdk.chat.infra.model.chat.ChatState;
import app.sdk.infra.settings.SettingsStore;
import sdk.core.infra.ui.widgets.listeners.ConnectionListener;
import sdk.core.infra.ui.widgets.listeners.ConversationProvider;
import sdk.core.infra.ui.widgets.listeners.EnterMessageListener;
import sdk.core.infra.ui.widgets.styling.BackgroundHandler;
import sdk.core.infra.ui.widgets.text.links.LinkDetector;
import app.sdk.messaging.MessagingController;
import sdk.core.messaging.SessionManager;
import sdk.core.messaging.files.FileTypeUtils;
import sdk.core.messaging.model.MessageItem;
import app.ams.connection.UserProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The lifecycle order matters: onCreate sets brandId, the conversation provider and the contextual
 * behavior; onViewCreated binds views; onActivityCreated builds the list and chatPresenter.
 * onResume, onPause and setConversationId all rely on chatPresenter, so they assume
 * onActivityCreated found the SDK initialized.
 */
public class ConversationFragment extends Fragment implements ConversationViewListener,
        ChatViewCallbacks, ConversationFragmentListener, ConversationUiListener, FeedbackListener {

    /**
     * Used as the log tag, and as the tag under which NewUserDialog is shown.
     */
    public static final String TAG = ConversationFragment.class.getSimpleName();
    /**
     * Set when a document pick is requested on API 23+. Request code 1 then knows whether to open
     * the document picker or the gallery, and whether to report DOCUMENT_SHARING or PHOTO_SHARING.
     * It is cleared once the picker starts or the permission is refused.
     */
    private boolean pendingDocumentRequest;
    /**
     * Requested under code 1 by checkStoragePermission.
     */
    private static String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Requested under code 3 by checkAudioPermissions.
     */
    private static String[] mediaPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    /**
     * Bound in onViewCreated, so registerReceivers, unregisterReceivers and onResume must run
     * after the view exists.
     */
    private ConnectionStatusController connectionStatusController;

    protected TextView emptyView;
    protected ChatMessageListRecyclerView messageListView;
    protected AmsEnterMessage enterMessageView;
    protected String conversationId;
    protected String brandId;
    protected AuthParams authKey;
    protected ConversationProvider conversationProvider;
    protected ConversationViewParams viewParams;
    protected RelativeLayout rootLayout;
    protected ConversationNavigator fragmentNavigator;

    /**
     * Last socket state seen. onSocketBroadcast compares against it so that repeated broadcasts
     * with the same value do not re-run onConnectionChanged. onResume re-seeds it from the
     * session.
     */
    private boolean socketConnected;
    /**
     * Set in onActivityCreated to true only when both typing_indicator_enabled and
     * agent_typing_enabled are on. It gates setTypingIndicator.
     */
    private boolean csatEnabled;

    /**
     * Filled from saved state in onActivityCreated before initMessageList passes it to
     * messageListView.init, so the list can return to its scroll position.
     */
    private Parcelable listViewState;
    /**
     * Restored in onCreate and handed to the contextual behavior's constructor together with
     * contextualBehaviorState.
     */
    private boolean contextualBehaviorFileState;
    protected ContextualBehavior contextualBehavior;
    /**
     * Taken first from the arguments, then from viewParams, then from saved state in onCreateView.
     * The last value to arrive wins and decides whether the input bar is shown.
     */
    private boolean readOnly = false;
    /**
     * When false, onCreateView paints the conversation background on the root view.
     */
    private boolean sdkMode;
    /**
     * Parcelable list saved from contextualBehavior.getState() and read back in onCreate, so it is
     * already set when initContextualBehavior runs.
     */
    private ArrayList contextualBehaviorState = null;
    private AttachmentMenu attachmentMenu;
    protected ChatController chatPresenter;
    /**
     * Reused when the child fragment manager already holds one, otherwise created for the
     * requested path.
     */
    protected FullImageFragment fullImageFragment;
    /**
     * Every registrar is built lazily by its register method the first time registerReceivers
     * runs. A null socketReadyReceiver means none of them exist yet.
     */
    protected BroadcastRegistrar socketReadyReceiver;
    protected BroadcastRegistrar conversationUpdateReceiver;
    protected BroadcastRegistrar csatDialogReceiver;
    protected BroadcastRegistrar formUrlReceiver;
    protected BroadcastRegistrar agentTypingReceiver;
    protected BroadcastRegistrar unauthenticatedUserReceiver;
    protected BroadcastRegistrar fileUploadFailedReceiver;

    /**
     * Set to true just before the gallery, camera, document picker or a file chooser is launched,
     * and reset in onResume. While it is true, onPause keeps local data and onStop starts the
     * background service for an active conversation.
     */
    private boolean externalActivityLaunched;

    static {
        // Lets AppCompat inflate vector drawables from resources in places such as drawable
        // containers; it runs once, when the class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Called from onPause. For an active conversation it clears local data, unless an external
     * activity was just launched, and schedules the disconnect with no delay. Otherwise it
     * disconnects after the configured close_socket_delay. Any exception is logged and swallowed
     * so the pause still completes.
     */
    private void clearConversationData() {
        try {
            if (SessionManager.getInstance().getSession().conversations.isConversationActive(brandId)) {
                if (!externalActivityLaunched) {
                    clearLocalData();
                }
                SessionManager.getInstance().getSession().scheduleDisconnect(brandId, 0);
            } else {
                SessionManager.getInstance().getSession().scheduleDisconnect(brandId,
                        RuntimeConfig.getIntValue(R.integer.close_socket_delay));
            }
        } catch (Exception e) {
            SdkLogger.error(TAG, "Failed to clear database or to close socket.");
        }
    }

    /**
     * Runs on each onResume with the stored auth and view parameters. retryConnection uses
     * reconnect with the same arguments.
     */
    private void reconnectConversation() {
        SessionManager.getInstance().getSession().connect(brandId, authKey, viewParams);

    }

    /**
     * The argument keys must match those read in onCreate. viewParams must be non-null here
     * because isReadOnly is called on it. read_only is stored separately, but onCreate overrides
     * it from the view params.
     */
    public static ConversationFragment newInstance(String brandId, AuthParams authKey, ConversationViewParams viewParams, boolean sdkMode) {
        Bundle args = new Bundle();
        args.putString("brand_id", brandId);
        args.putParcelable("auth_key", authKey);
        args.putBoolean("read_only", viewParams.isReadOnly());
        args.putParcelable("view_params", viewParams);
        args.putBoolean("SDKMode", sdkMode);
        ConversationFragment fragment = new ConversationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An existing instance is looked up by the class simple name and keeps the path it was created
     * with. Otherwise a new one is made for localFilePath.
     */
    private void showFullImage(String localFilePath) {
        fullImageFragment = (FullImageFragment) getChildFragmentManager().findFragmentByTag(FullImageFragment.class.getSimpleName());
        if (fullImageFragment == null) {
            fullImageFragment = FullImageFragment.newInstance(localFilePath);
        }

        // The conversation is hidden from accessibility services while the image covers it.
        // handleBackPressed restores this when it pops the entry.
        setAccessibilityImportant(false);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // The back stack entry lets handleBackPressed and closeTopFragment dismiss the image with
        // popBackStack.
        fragmentTransaction.addToBackStack(FullImageFragment.logTag);
        fragmentTransaction.add(R.id.fragment_container, fullImageFragment, FullImageFragment.logTag);
        fragmentTransaction.commit();
    }

    /**
     * The first call builds the registrar with onTypingBroadcast as handler. Later calls
     * re-register the same instance after unregisterReceivers dropped it.
     */
    private void registerTypingReceiver() {
        if (agentTypingReceiver == null) {
            BroadcastRegistrar.Builder builder = new BroadcastRegistrar.Builder();
            builder.addAction("agent_typing");
            agentTypingReceiver = builder.build(this::onTypingBroadcast);
        } else {
            agentTypingReceiver.register();
        }
    }

    /**
     * Each matching broadcast creates a new NewUserDialog and shows it on the parent fragment
     * manager. The anonymous handler's dialog field keeps only the latest instance.
     */
    private void registerUnauthenticatedReceiver() {
        if (unauthenticatedUserReceiver == null) {
            BroadcastRegistrar.Builder builder = new BroadcastRegistrar.Builder();
            builder.addAction("LP_ON_UNAUTHENTICATED_USER_EXPIRED_INTENT_ACTION");
            unauthenticatedUserReceiver = builder.build(new BroadcastRegistrar.BroadcastActionHandler() {
                NewUserDialog dialog = null;

                @Override
                public void onBroadcastReceived(Context context, Intent intent) {
                    dialog = NewUserDialog.newInstance();
                    dialog.show(getParentFragmentManager(), TAG);
                }
            });
        } else {
            unauthenticatedUserReceiver.register();
        }
    }

    /**
     * Copies the file into the public Downloads directory under the same file name. For example, a
     * source ending in report.pdf becomes <external storage root>/Download/report.pdf.
     */
    private void saveFileToDownloads(String filePath) {

        File fileSource = new File(filePath);
        File fileDest = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS
                + File.separator + fileSource.getName());

        boolean isFileSaved = FileUtils.copyFile(fileSource, fileDest);
        // Only a successful copy shows the toast and asks the media scanner to index the new file
        // so other apps can see it. A failure is only visible in the debug log below.
        if (isFileSaved) {
            String text = getResources().getString(R.string.file_saved);

            Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();

            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(fileDest));
            getActivity().sendBroadcast(intent);
        }
        SdkLogger.debug(TAG, "Saving file from: srcPath = [" + fileSource.getPath() + "] to dstPath [" + fileDest.getPath() + "] isFileSaved = " + isFileSaved);
    }

    /**
     * Applies only when accessibility is enabled and the platform is API 16 or later.
     * NO_HIDE_DESCENDANTS hides the whole conversation subtree while an overlay is on top.
     */
    private void setAccessibilityImportant(boolean status) {
        if (AccessibilityUtils.isEnabled(getActivity()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            rootLayout.setImportantForAccessibility(status ? RelativeLayout.IMPORTANT_FOR_ACCESSIBILITY_YES : RelativeLayout.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    /**
     * Called from onStart and undone in onStop by detachContextualBehavior, so the contextual
     * behavior can reach the activity only while the fragment is started.
     */
    private void attachActivityProvider() {
        contextualBehavior.setActivityProvider(new ActivityProvider() {
            @Override
            public Activity getActivity() {
                return ConversationFragment.this.getActivity();
            }
        });
    }

    /**
     * Skipped unless csatEnabled is true, so typing broadcasts have no effect when the typing
     * indicator configuration is off.
     */
    private void setTypingIndicator(boolean isTyping, String originatorId) {
        if (csatEnabled) {
            messageListView.showTypingIndicator(isTyping, originatorId);
        }
    }

    /**
     * Only the exact text "Unsupported file size" opens a dialog; any other error string is
     * ignored. The dialog cannot be cancelled by touching outside it and closes with its OK
     * button. Exceptions, including a null error, are caught and logged.
     */
    private void showFileError(String error) {
        try {
            if (error.equals("Unsupported file size")) {
                String errorTitle = getResources().getString(R.string.file_error_title);
                String errorMessage = getResources().getString(R.string.file_size_error);
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(errorTitle)
                        .setMessage(errorMessage)
                        .setCancelable(false)
                        .setPositiveButton("OK", null);
                dialog.show();
            }
        } catch (Exception e) {
            SdkLogger.logException(TAG, "Failed to display error dialog.", e);
        }
    }

    private void applyRootBackground() {
        BackgroundHandler.applyBackground(rootLayout, R.color.conversation_background);
    }

    /**
     * Returns at once when show_feedback is off. Otherwise it marks the dialog closed and loads
     * the conversation's messages. If any of them is a post-survey question, or no agent id is
     * known, it only switches to the conversation id. If not, it loads the agent profile and shows
     * the feedback screen with that agent's nickname and avatar.
     */
    private void showCsatIfNeeded(final String conversationId, final String agentId) {
        SdkLogger.info(TAG, "Dialog is closed.");
        final boolean showRating = RuntimeConfig.getBooleanValue(R.bool.show_feedback);
        if (!showRating) {
            SdkLogger.info(TAG, "show_feedback configuration is set to false");
            return;
        }

        final MessagingController session = SessionManager.getInstance().getSession();
        session.dialogs.updateClosedDialog(brandId, conversationId);

        final DataCommand<ArrayList<MessageItem>> fetchSurveyRequest = session.messages.getMessagesOfConversation(conversationId);

        fetchSurveyRequest.setResultListener(new DataCommand.ResultListener<ArrayList<MessageItem>>() {
            @Override
            public void onResult(ArrayList<MessageItem> items) {
                // Check if there's post-survey questions inside the history
                boolean isPostSurveyQuestionPresent = false;
                // The loop keeps scanning after a match; any single POST_SURVEY item is enough to
                // skip the feedback screen.
                for (MessageItem item : items) {
                    if (item.getSurveyType() == SurveyType.POST_SURVEY) {
                        isPostSurveyQuestionPresent = true;
                    }
                }
                if (isPostSurveyQuestionPresent || (TextUtils.isEmpty(agentId))) {
                    // setConversationId refreshes the presenter and hides the keyboard, so it is
                    // posted to the main thread from this result callback.
                    SdkCore.instance.postOnMainThread(() -> setConversationIdOnly(conversationId));
                } else {
                    final DataCommand<UserProfile> fetchAgentRequest = session.users.getUserById(agentId);
                    fetchAgentRequest.setPostResultListener((agentProfile) -> showCsat(conversationId, agentProfile));
                    fetchAgentRequest.execute();
                }
            }

            private void showCsat(String conversationId, UserProfile agentProfile) {
                // When no profile comes back, neither the conversation id nor the feedback screen
                // changes.
                if (agentProfile != null) {
                    SdkLogger.info(TAG, "Agent available, showing csat screen.");
                    setConversationId(conversationId);
                    showFeedbackFragment(agentProfile.getNickname(), agentProfile.getAvatarUrl(), conversationId);
                }
            }

            private void setConversationIdOnly(String conversationId) {
                setConversationId(conversationId);
            }
        });

        fetchSurveyRequest.execute();
    }

    /**
     * Shows the agent feedback screen over the conversation and tells the navigator that feedback
     * is visible.
     */
    private void showFeedbackFragment(String agentNickname, String agentAvatarUrl, String conversationId) {
        SdkLogger.debug(TAG, "Showing FeedbackFragment - agentNickname = " + agentNickname);
        // Input stays disabled while feedback is on screen; slideOutFragment and hideFeedbackFragment
        // enable it again.
        enterMessageView.setInputEnabled(false);

        // A feedback fragment that is found but not added is removed first, so the new one can
        // take the same tag. If one is already added, nothing new is added, but input is still
        // disabled above.
        Fragment frag = findFeedbackFragment();
        if (frag == null || !frag.isAdded()) {
            removeFragment(frag);

            SessionManager.getInstance().getSession().events.onFeedbackShown();

            FeedbackFragment feedbackFragment = FeedbackFragment.newInstance(agentNickname, agentAvatarUrl, conversationId);
            fragmentNavigator.setFeedbackShown(true, feedbackFragment);

            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            // The same slide animations are used for entering and for popping, in both directions.
            fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out,
                    R.anim.slide_in, R.anim.slide_out);
            fragmentTransaction.add(R.id.fragment_container, feedbackFragment, "FeedbackFragment");
            fragmentTransaction.addToBackStack("FeedbackFragment");
            setAccessibilityImportant(false);
            fragmentTransaction.commit();
        }
    }

    /**
     * An empty result array counts as not granted. The platform delivers one when the permission
     * request was interrupted.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same add-if-absent pattern as showFeedbackFragment. The url, invitation id and
     * title reach SecuredFormFragment through its arguments bundle.
     */
    private void showSecuredForm(String url, String invitationId, String formTitle) {
        Fragment frag = findSecuredFormFragment();
        if (frag == null || !frag.isAdded()) {
            removeFragment(frag);

            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putString("invitation_id", invitationId);
            bundle.putString("form_title", formTitle);
            SecuredFormFragment securedFormFragment = new SecuredFormFragment();
            securedFormFragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out,
                    R.anim.slide_in, R.anim.slide_out);
            fragmentTransaction.add(R.id.fragment_container, securedFormFragment, "SecuredFormFragment");
            fragmentTransaction.addToBackStack("SecuredFormFragment");
            setAccessibilityImportant(false);
            fragmentTransaction.commit();
        }
    }

    /**
     * Counterpart of attachActivityProvider; runs in onStop.
     */
    private void detachContextualBehavior() {
        this.contextualBehavior.setActivityProvider(null);
    }

    /**
     * Removes the brand's stored conversation preference, its connections and history, and the
     * app's cached files. It uses brandId, so brandId must be set before this runs.
     */
    private void clearLocalData() {
        SettingsStore.getInstance().remove("hide_closed_conversations", this.brandId);
        SessionManager.getInstance().getSession().connections.clear(this.brandId);
        SessionManager.getInstance().getSession().clearHistory(this.brandId);
        FileUtils.clearData(getActivity().getApplicationContext());
    }

    /**
     * Runs from onStop while an external app is in front and the conversation is active. onResume
     * stops the service again.
     */
    private void startBackgroundService() {
        try {
            // Keep the brand's conversation subscribed while the screen is in the background
            Intent serviceIntent = new Intent(getActivity().getBaseContext(), ConversationInBackgroundService.class);
            // Define the brand ID in the service
            serviceIntent.putExtra("bundle_brand_id", this.brandId);
            // Start service
            getActivity().startService(serviceIntent);
        } catch (Exception e) {
            SdkLogger.error(TAG, "Failed to start ConversationInBackgroundService: " + e);
        }
    }

    /**
     * Fans one connection state out to the input bar, the message list, a ConnectionListener host
     * activity and the feedback screen's submit button.
     */
    private void onConnectionChanged(boolean isConnected) {
        SdkLogger.debug(TAG, "onConnectionChanged isConnected = " + isConnected);
        enterMessageView.onConnectionChanged(isConnected);

        /** update the connection status of the message list*/
        if (messageListView != null) {
            messageListView.onConnectionChanged(isConnected);
        }

        // On connect, sends an ACTIVE chat state and records the last message id. When there is no
        // last message, an empty string is recorded.
        if (isConnected) {
            SessionManager.getInstance().getSession().sendChatState(this.brandId, this.brandId, ChatState.ACTIVE);
            MessageItem item = SessionManager.getInstance().getSession().messages.getLastMessage();
            String itemId = (item != null) ? item.getId() : "";
            SessionManager.getInstance().getSession().dialogs.setLastMessage(this.brandId, itemId);
        }

        if (getActivity() instanceof ConnectionListener) {
            ((ConnectionListener) getActivity()).onConnectionChanged(isConnected);
        }
        FeedbackFragment feedbackFragment = findFeedbackFragment();
        if (feedbackFragment != null) {
            // Feedback cannot be submitted while disconnected; submission is enabled again when
            // the connection returns.
            feedbackFragment.setSubmitEnabled(isConnected);
        }
    }

    private void initContextualBehavior() {
        // Picks FullContextualBehavior when contextual_behavior_enabled is on and
        // SimpleContextualBehavior otherwise. Both get any state restored in onCreate.
        this.contextualBehavior = RuntimeConfig.getBooleanValue(R.bool.contextual_behavior_enabled) ? new FullContextualBehavior(this, this.contextualBehaviorState, this.contextualBehaviorFileState) : new SimpleContextualBehavior(this, this.contextualBehaviorState, this.contextualBehaviorFileState);
    }

    /**
     * Opens the caption preview for a picked or captured image. TARGET_ID is brandId, because the
     * conversation provider returns brandId for both its ids.
     */
    private void showCaptionPreview(Uri imageUri, int orientation, boolean isFromCamera) {
        Fragment frag = findCaptionPreviewFragment();
        if (frag == null || !frag.isAdded()) {
            removeFragment(frag);

            Bundle bundle = new Bundle();
            bundle.putString("BRAND_ID", this.brandId);
            bundle.putString("TARGET_ID", this.conversationProvider.getTargetId());
            bundle.putString("IMAGE_URI", imageUri.toString());
            bundle.putInt("IMAGE_ORIENTATION", orientation);
            bundle.putBoolean("IMAGE_FROM_CAMERA", isFromCamera);
            CaptionPreviewFragment captionPreviewFragment = new CaptionPreviewFragment();
            captionPreviewFragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, captionPreviewFragment, "CaptionPreviewFragment");
            fragmentTransaction.addToBackStack("CaptionPreviewFragment");
            setAccessibilityImportant(false);
            fragmentTransaction.commit();
        }
    }

    /**
     * Acts only on a fragment that exists but is not added, which is the stale case the show
     * methods clear out. executePendingTransactions finishes the removal before the caller adds a
     * new fragment with the same tag. A null argument does nothing.
     */
    private void removeFragment(Fragment fragmentToRemove) {
        if (fragmentToRemove != null && !fragmentToRemove.isAdded()) {
            FragmentTransaction fragmentTransactions = getChildFragmentManager().beginTransaction();
            fragmentTransactions.remove(fragmentToRemove);
            fragmentTransactions.commit();

            getChildFragmentManager().executePendingTransactions();
        }
    }

    /**
     * The result comes back to onActivityResult under request code 1545.
     */
    private void startGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        SdkLogger.debug(TAG, "startGallery: starting gallery");
        // Set before launching so onPause, which runs as the picker opens, keeps local data.
        externalActivityLaunched = true;
        startActivityForResult(intent, 1545);
    }

    private CaptionPreviewFragment findCaptionPreviewFragment() {
        return (CaptionPreviewFragment) getChildFragmentManager().findFragmentByTag("CaptionPreviewFragment");
    }

    /**
     * Checks that the service is running before stopping it. Failures are logged, so onResume
     * continues either way.
     */
    private void stopBackgroundService() {
        try {
            if (isServiceRunning(ConversationInBackgroundService.class)) {
                getActivity().stopService(new Intent(getActivity().getBaseContext(), ConversationInBackgroundService.class));
            }
        } catch (Exception e) {
            SdkLogger.error(TAG, "Failed to stop ConversationInBackground service: " + e);
        }
    }

    private FeedbackFragment findFeedbackFragment() {
        return (FeedbackFragment) getChildFragmentManager().findFragmentByTag("FeedbackFragment");
    }

    private FullImageFragment findFullImageFragment() {
        return (FullImageFragment) getChildFragmentManager().findFragmentByTag(FullImageFragment.logTag);
    }

    private SecuredFormFragment findSecuredFormFragment() {
        return (SecuredFormFragment) getChildFragmentManager().findFragmentByTag("SecuredFormFragment");
    }

    /**
     * Checks whether the manifest declares the permission, not whether it is granted. It returns
     * true only when some entry in requestedPermissions equals the name exactly, and false when
     * the list is null or the package cannot be found.
     */
    private static boolean hasPermission(Context context, String permission) {
        int permissionFlags = PackageManager.GET_PERMISSIONS;
        String packageName = context.getPackageName();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, permissionFlags);
            final String[] permissionsArray = packageInfo.requestedPermissions;
            if (permissionsArray == null) {
                return false;
            }
            for (String tempPermission : permissionsArray) {
                if (tempPermission.equals(permission)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }

    /**
     * Input is re-enabled even when no feedback fragment is present. When one is present, its
     * slideOutFragment starts the close.
     */
    private void hideFeedbackFragment() {
        enterMessageView.setInputEnabled(true);

        final FeedbackFragment feedbackFragment = findFeedbackFragment();
        SdkLogger.debug(TAG, "CSAT_FLOW: hideFeedBackFragment, fragment = " + feedbackFragment);
        if (feedbackFragment != null) {
            feedbackFragment.slideOutFragment();
        }
    }

    private void hideSecuredFormFragment() {
        SecuredFormFragment securedFormFragment = findSecuredFormFragment();
        SdkLogger.debug(TAG, "hideSecuredFormFragment, fragment = " + securedFormFragment);
        if (securedFormFragment != null && securedFormFragment.isAdded()) {
            securedFormFragment.closeForm();
        }
    }

    /**
     * Scans every running service, up to Integer.MAX_VALUE entries, and matches on the fully
     * qualified class name.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void onTypingBroadcast(Context context, Intent intent) {
        // A missing is_typing extra reads as false and hides the indicator.
        boolean isTyping = intent.getBooleanExtra("is_typing", false);
        String originatorId = intent.getStringExtra("originator_id");
        setTypingIndicator(isTyping, originatorId);
    }

    /**
     * Handles both socket actions but acts only on broadcasts for this brand. For example, with
     * socketConnected false, a ready broadcast with true sets the field and calls
     * onConnectionChanged(true). A second true broadcast changes nothing.
     */
    private void onSocketBroadcast(Context context, Intent intent) {
        String broadcastBrandId = intent.getStringExtra("BROADCAST_KEY_BRAND_ID");
        if ("BROADCAST_KEY_SOCKET_READY_ACTION".equals(intent.getAction())) {
            // Called on this.brandId, so a broadcast without a brand extra is ignored instead of
            // matched.
            if (this.brandId.equals(broadcastBrandId)) {
                boolean isConnected = intent.getBooleanExtra("BROADCAST_KEY_SOCKET_READY_EXTRA", false);
                SdkLogger.info(TAG, "Connection changed! new status: " + isConnected + " last status: " + socketConnected);
                if (socketConnected != isConnected) {
                    socketConnected = isConnected;
                    onConnectionChanged(isConnected);
                }
            }
        } else if ("BROADCAST_AMS_CONNECTION_UPDATE_ACTION".equals(intent.getAction()) && this.brandId.equals(broadcastBrandId)) {
            boolean isConnected = intent.getBooleanExtra("BROADCAST_AMS_CONNECTION_UPDATE_EXTRA", false);
            enterMessageView.setAmsConnected(isConnected);
        }
    }

    /**
     * Filters on CONVERSATION_TARGET_ID against the provider's target id, which is brandId. It
     * then routes a closed conversation to onConversationClosed and a CSAT update to
     * handleConversationState.
     */
    private void onConversationBroadcast(Context context, Intent intent) {
        String brandId = intent.getStringExtra("CONVERSATION_TARGET_ID");
        SdkLogger.debug(TAG, "Got update on brand " + brandId);

        if (conversationProvider.getTargetId().equals(brandId)) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("BROADCAST_UPDATE_CONVERSATION_CLOSED")) {
                    String closedConversationId = intent.getStringExtra("CONVERSATION_ID");
                    String agentId = intent.getStringExtra("CONVERSATION_ASSIGNED_AGENT");
                    this.onConversationClosed(closedConversationId, agentId);
                } else if (intent.getAction().equals("BROADCAST_UPDATE_CSAT_CONVERSATION")) {
                    String conId = intent.getStringExtra("CONVERSATION_ID");
                    // The sender must put the ConversationStatus ordinal in CONVERSATION_STATE,
                    // since it is used as an index into values().
                    ConversationStatus conState = ConversationStatus.values()[intent.getIntExtra("CONVERSATION_STATE", -1)];
                    // A missing CONVERSATION_SHOWED_CSAT extra maps to NO_VALUE, which
                    // handleConversationState treats like any status other than NOT_SHOWN.
                    CsatInfo.ShowStatus showStatus = CsatInfo.ShowStatus.fromValue(intent.getIntExtra("CONVERSATION_SHOWED_CSAT", CsatInfo.ShowStatus.NO_VALUE.getValue()));
                    String agentId = intent.getStringExtra("CONVERSATION_ASSIGNED_AGENT");
                    this.handleConversationState(conId, conState, showStatus, agentId);
                }
            }
        }
    }

    private void onFileErrorBroadcast(Context context, Intent intent) {
        showFileError(intent.getStringExtra("KEY_FILE_UPLOAD_ERROR"));
    }

    /**
     * Opens the secured form screen when a form URL broadcast arrives with a non-empty url.
     */
    private void onFormUrlBroadcast(Context context, Intent intent) {
        SdkLogger.debug(TAG, "Got PCI update onBroadcastReceived");
        if (intent != null) {
            String url = intent.getStringExtra("url");
            String invitationId = intent.getStringExtra("invitation_id");
            String title = intent.getStringExtra("form_title");
            if (!url.isEmpty()) {
                showSecuredForm(url, invitationId, title);

            }
        }
    }

    /**
     * Saved contextual behavior state is read before initContextualBehavior, because that
     * constructor consumes it. brandId is read before the version check because clearLocalData
     * uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.contextualBehaviorState = savedInstanceState.getParcelableArrayList("bundle_contextual_behavior_state");
            this.contextualBehaviorFileState = savedInstanceState.getBoolean("bundle_contextual_behavior_state_file", false);
        }
        this.brandId = this.getArguments().getString("brand_id");
        this.authKey = this.getArguments().getParcelable("auth_key");
        this.readOnly = this.getArguments().getBoolean("read_only");
        this.viewParams = this.getArguments().getParcelable("view_params");
        if (viewParams != null) {
            // viewParams overrides the read_only argument; with null viewParams the argument value
            // stands.
            this.readOnly = viewParams.isReadOnly();
        }
        this.sdkMode = this.getArguments().getBoolean("SDKMode");

        // The app-level flag triggers a single wipe: it is reset to false right after the clear,
        // so later creations skip this block.
        if (SettingsStore.getInstance().getBoolean("SDK_VERSION_CHANGED_CLEAR_DATABASE_KEY", "appLevelPreferences", false)) {
            clearLocalData();
            FileUtils.clearData(getActivity().getApplicationContext());
            SettingsStore.getInstance().setBoolean("SDK_VERSION_CHANGED_CLEAR_DATABASE_KEY", "appLevelPreferences", false);
        }
        // The provider must exist before onViewCreated hands it to the input bar and before
        // onResume reads its target id.
        initConversationProvider();
        this.initContextualBehavior();
    }

    /**
     * Overlays are checked in order: feedback, secured form, then full image or caption preview,
     * and finally the parent back stack. Returns false while the fragment is not visible, so the
     * host handles back.
     */
    public boolean handleBackPressed() {
        if (!isVisible()) {
            return false;
        }
        // Check for feedback form
        FeedbackFragment feedbackFragment = findFeedbackFragment();
        if (feedbackFragment != null) {
            // A feedback fragment that is found but not added still consumes the check and returns
            // false, so later overlays and the parent stack are not considered.
            if (feedbackFragment.isAdded()) {
                SessionManager.getInstance().getSession().events.onFeedbackBackPressed();
                return feedbackFragment.slideOutFragment();
            }
            return false;
        }

        SecuredFormFragment securedFormFragment = findSecuredFormFragment();
        if (securedFormFragment != null) {
            // The press is consumed only if the form is added and its exit dialog reports that it
            // took the press.
            return securedFormFragment != null && securedFormFragment.isAdded() && securedFormFragment.showExitDialog();
        }

        FullImageFragment fullImageFragment = findFullImageFragment();
        // Either image overlay is popped from the child stack, and accessibility is restored for
        // the conversation underneath.
        if (fullImageFragment != null || ((findCaptionPreviewFragment()) != null)) {
            getChildFragmentManager().popBackStack();
            setAccessibilityImportant(true);
            return true;
        }

        FragmentManager fm = getParentFragmentManager();
        boolean popped = fm.getBackStackEntryCount() > 0;
        if (popped) {
            fm.popBackStack();
        }
        // Reached only when no overlay took the press. The dialogs are reset; a popped entry
        // consumes the press, else false lets the host handle back.
        resetSession();

        return popped;
    }

    /**
     * Resets the session's dialog state. handleBackPressed calls it when no overlay took the back
     * press.
     */
    public void resetSession() {
        SessionManager.getInstance().getSession().dialogs.reset();
    }

    /**
     * Inflates the layout only. Views are bound in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SdkLogger.debug(TAG, "onCreateView = " + brandId);

        View view = inflater.inflate(R.layout.fragment_conversation, container, false);

        // Saved conversation id and read-only state take priority over the values set in onCreate.
        if (savedInstanceState != null) {
            conversationId = savedInstanceState.getString("bundle_conversation_id");
            readOnly = savedInstanceState.getBoolean("read_only");
        }

        if (!sdkMode) {
            view.setBackgroundColor(getResources().getColor(R.color.conversation_background));
        }

        return view;
    }

    /**
     * Needs chatPresenter, which onActivityCreated creates, so this must not run before then.
     */
    protected void setConversationId(String conId) {
        conversationId = conId;
        chatPresenter.refresh();
        KeyboardUtils.hideKeyboard(getActivity());
    }

    /**
     * The presenter is released only if onActivityCreated created it; it stays null when the SDK
     * was not initialized.
     */
    @Override
    public void onDestroy() {
        if (chatPresenter != null) {
            chatPresenter.release();
        }
        SdkLogger.debug(TAG, "onDestroy");
        super.onDestroy();
        // The host hears that the screen closed for good, not for a configuration change
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            LocalBroadcast.sendBroadcast("LP_ON_CONVERSATION_FRAGMENT_CLOSED_INTENT_ACTION");
        }

        // Cleared here and set in onStart, so ConversationScreenState reflects whether a
        // conversation screen is live.
        ConversationScreenState.setStarted(false);
    }

    /**
     * Lets the user pick a pdf, docx, pptx or xlsx document, or any image, from the system file
     * browser. The result arrives under request code 1547.
     */
    public void startDocumentPicker()
    {
        String[] mimeTypes = {"pdf", "docx", "pptx", "xlsx"};
        List<String> types = new ArrayList<>();
        for (String mimeType: mimeTypes)
        {
            // Each extension is mapped to its MIME type, for example "pdf" to application/pdf,
            // through the platform's MimeTypeMap.
            types.add(MimeTypeMap.getSingleton().
                    getMimeTypeFromExtension(mimeType));
        }
        types.add("image/*");
          /*
             ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
             browser.
          */
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
        // Asks the system file browser to show its advanced storage locations.
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);

        externalActivityLaunched = true;

        startActivityForResult(intent, 1547);

    }

    /**
     * Builds or re-registers every receiver, plus the connection status view. Called from onResume
     * and undone by unregisterReceivers in onPause.
     */
    protected void registerReceivers() {
        registerSocketReceiver();
        registerConversationReceiver();
        registerCsatDialogReceiver();
        registerFormReceiver();
        connectionStatusController.register(this);
        registerTypingReceiver();
        registerUnauthenticatedReceiver();
        registerFileUploadReceiver();
    }

    /**
     * Unlike the other register methods, this one calls register after building as well as on
     * later calls.
     */
    protected void registerSocketReceiver() {
        if (socketReadyReceiver == null) {
            BroadcastRegistrar.Builder builder = new BroadcastRegistrar.Builder();
            builder.addAction("BROADCAST_KEY_SOCKET_READY_ACTION");
            builder.addAction("BROADCAST_AMS_CONNECTION_UPDATE_ACTION");
            socketReadyReceiver = builder.build(this::onSocketBroadcast);
        }
        socketReadyReceiver.register();
    }

    /**
     * One registrar covers both the CSAT update and conversation closed actions;
     * onConversationBroadcast tells them apart.
     */
    protected void registerConversationReceiver() {
        if (conversationUpdateReceiver == null) {
            BroadcastRegistrar.Builder csatBuilder = new BroadcastRegistrar.Builder();
            csatBuilder.addAction("BROADCAST_UPDATE_CSAT_CONVERSATION");
            csatBuilder.addAction("BROADCAST_UPDATE_CONVERSATION_CLOSED");
            conversationUpdateReceiver = csatBuilder.build(this::onConversationBroadcast);
        } else {
            conversationUpdateReceiver.register();
        }
    }

    /**
     * Both dialog actions are registered. The handler forwards closed dialogs for this target to
     * onDialogClosed.
     */
    protected void registerCsatDialogReceiver() {
        if (csatDialogReceiver == null) {
            BroadcastRegistrar.Builder csatBuilder = new BroadcastRegistrar.Builder();
            csatBuilder.addAction("BROADCAST_UPDATE_CSAT_DIALOG");
            csatBuilder.addAction("BROADCAST_UPDATE_DIALOG_CLOSED");
            csatDialogReceiver = csatBuilder.build(new BroadcastRegistrar.BroadcastActionHandler() {
                @Override
                public void onBroadcastReceived(Context context, Intent intent) {
                    String brandId = intent.getStringExtra("KEY_DIALOG_TARGET_ID");
                    SdkLogger.debug(TAG, "Got update on brand " + brandId);
                    if (conversationProvider.getTargetId().equals(brandId)) {
                        if (intent.getAction() != null) {
                            if (intent.getAction().equals("BROADCAST_UPDATE_DIALOG_CLOSED")) {
                                String closedCsatId = intent.getStringExtra("DIALOG_ID");
                                String agentId = intent.getStringExtra("KEY_DIALOG_ASSIGNED_AGENT");
                                ConversationFragment.this.onDialogClosed(closedCsatId, agentId);
                            }
                        }
                    }
                }
            });
        } else {
            csatDialogReceiver.register();
        }
    }

    protected void registerFileUploadReceiver() {
        if (fileUploadFailedReceiver == null) {
            BroadcastRegistrar.Builder builder = new BroadcastRegistrar.Builder();
            builder.addAction("BROADCAST_FILE_UPLOAD_FAILED");
            fileUploadFailedReceiver = builder.build(this::onFileErrorBroadcast);
        } else {
            fileUploadFailedReceiver.register();
        }
    }

    protected void registerFormReceiver() {
        if (formUrlReceiver == null) {
            BroadcastRegistrar.Builder builder = new BroadcastRegistrar.Builder();
            builder.addAction("BROADCAST_UPDATE_FORM_URL");
            formUrlReceiver = builder.build(this::onFormUrlBroadcast);
        } else {
            formUrlReceiver.register();
        }
    }

    /**
     * Stops the subscriptions and receivers first, then clears data or disconnects, marks the
     * screen paused, and finally saves the draft and pauses the list.
     */
    @Override
    public void onPause() {
        super.onPause();
        SdkLogger.debug(TAG, "onPause: ");
        pauseSubscriptions();
        // Check if need to close conversation
        clearConversationData();

        ConversationScreenState.setPaused(true);

        if (enterMessageView != null) {
            enterMessageView.pause();
            String typedText = enterMessageView.getText();
            // The draft is encrypted with the current version, and that version's ordinal is
            // stored next to it. onResume can then decrypt with the same version even if the
            // current one changes in between.
            EncryptionVersion updatedEncryptVersion = EncryptionSettings.getCurrentVersion();
            typedText = TextEncryption.encrypt(updatedEncryptVersion, typedText);
            SettingsStore.getInstance().setString("KEY_TYPED_TEXT", brandId, typedText);
            SettingsStore.getInstance().setInt("KEY_TYPED_TEXT_ENCRYPT_VERSION", brandId, updatedEncryptVersion.ordinal());
        }

        if (messageListView != null) {
            messageListView.pause();
        }
    }

    /**
     * Request code 2 is camera, 1 is storage for saving, documents or the gallery, and 3 is audio.
     * A full grant resumes the matching flow; a refusal reports the matching PermissionType as
     * denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionType permissionType = null;
        switch (requestCode) {
            // Camera flow: once permissions are granted, the camera opens straight away.
            case 2:
                if (allPermissionsGranted(grantResults)) {
                    startCamera();
                    return;
                } else {
                    permissionType = PermissionType.PHOTO_SHARING;
                }
                break;
            case 1:
                if (grantResults.length > 0) {
                    SdkLogger.debug(TAG, "permission result = " + grantResults[0]);
                }
                if(allPermissionsGranted(grantResults)) {
                    // The pending-save flag is read and cleared at once, so a stored save runs no
                    // more than once. A saved path takes priority over a pending document or
                    // gallery request.
                    boolean savingFile = SettingsStore.getInstance().getBoolean("pref_save_file_with_permissions", brandId, false);
                    SettingsStore.getInstance().setBoolean("pref_save_file_with_permissions", brandId, false);
                    if (savingFile) {
                        String fileSrcPath = SettingsStore.getInstance().getString("pref_save_file_path", brandId, null);
                        saveFileToDownloads(fileSrcPath);
                    } else if (pendingDocumentRequest) {
                        startDocumentPicker();
                        pendingDocumentRequest = false;
                    } else {
                        startGallery();
                    }
                    return;
                }
                //If there are some permissions missing - set correct permission type for update the SDK's listener
                SettingsStore.getInstance().setBoolean("pref_save_file_with_permissions", brandId, false);
                if (pendingDocumentRequest) {
                    permissionType = PermissionType.DOCUMENT_SHARING;
                    pendingDocumentRequest = false;
                } else {
                    permissionType = PermissionType.PHOTO_SHARING;
                }
                break;
            case 3:
                if (allPermissionsGranted(grantResults)) {
                    // For audio, a full grant returns with nothing else done here.
                    return;
                } else {
                    permissionType = PermissionType.VOICE_RECORDING;
                }
                break;

        }

        // Request codes outside 1–3 leave permissionType null and end here.
        if (permissionType == null) {
            SdkLogger.warn(TAG, "onRequestPermissionsResult: permissionType was not set");
            return;
        }

        // The first denied permission is the one reported
        int denied = 0;
        // Finds the first non-granted result, stopping at the last index. For example, [GRANTED,
        // DENIED, DENIED] gives 1. An empty array leaves 0, which the length checks below guard.
        while (denied < grantResults.length - 1 && grantResults[denied] == PackageManager.PERMISSION_GRANTED) {
            denied++;
        }
        // A rationale can still be shown: the permission was denied without 'do not ask again'
        if (grantResults.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[denied])) {
            SessionManager.getInstance().getSession().events.onPermissionDenied(permissionType, false);

        } else if (grantResults.length > 0 && grantResults[denied] == PackageManager.PERMISSION_DENIED) {
            SdkLogger.debug(TAG, "User pressed 'deny' with flag 'do not show this again' or just pressed to access the gallery anytime afterwards");
            SessionManager.getInstance().getSession().events.onPermissionDenied(permissionType, true);
        }
    }

    /**
     * Stops the background service and clears externalActivityLaunched. If the screen was marked
     * to hide, the fragment removes itself and skips registration, which is why
     * unregisterReceivers checks for null. Otherwise it reconnects, syncs connection state and
     * restores the draft.
     */
    @Override
    public void onResume() {
        super.onResume();
        SdkLogger.debug(TAG, "onResume: ");
        ConversationScreenState.setPaused(false);
        stopBackgroundService();
        externalActivityLaunched = false;
        if (ConversationScreenState.shouldHide()) {
            SdkLogger.info(TAG, "Hiding the conversation screen");
            ConversationScreenState.setShouldHide(false);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commit();
        } else {
            // Registers all broadcast receiver
            registerReceivers();
            ActiveConversationTracker.getInstance().setActive(brandId, conversationProvider.getTargetId());
            reconnectConversation();
            UiController.instance.onConversationResumed(getActivity(), brandId);

            // Seeds socketConnected from the session so that later broadcasts are compared against
            // the current state, not a stale one.
            boolean socketConnected = SessionManager.getInstance().getSession().connections.isSocketReady(brandId);
            this.socketConnected = socketConnected;
            onConnectionChanged(socketConnected);
            boolean amsConnection = SessionManager.getInstance().getSession().connections.isAmsConnected(brandId);
            enterMessageView.setAmsConnected(amsConnection);
            String typedText = SettingsStore.getInstance().getString("KEY_TYPED_TEXT", brandId, "");

            // The draft is decrypted and set only when an encryption version was stored with it;
            // the default of 1 is not used because contains guards the read.
            if (SettingsStore.getInstance().contains("KEY_TYPED_TEXT_ENCRYPT_VERSION", brandId)) {
                int cryptoVersion = SettingsStore.getInstance().getInt("KEY_TYPED_TEXT_ENCRYPT_VERSION", brandId, 1);
                EncryptionVersion encryptVersion = EncryptionVersion.fromInt(cryptoVersion);
                typedText = TextEncryption.decrypt(encryptVersion, typedText);
                enterMessageView.setText(typedText);
            }
            // The status view shows progress while the socket is connecting or while the
            // conversation is active.
            boolean uiProcessing = SessionManager.getInstance().getSession().connections.isConnecting(brandId);
            uiProcessing |= SessionManager.getInstance().getSession().conversations.isConversationActive(brandId);
            connectionStatusController.updateStatus(socketConnected, uiProcessing);
            chatPresenter.start(brandId);
            if (messageListView != null) {
                messageListView.resume();
            }
        }
    }

    /**
     * A NoOp navigator stands in when the host activity does not implement ConversationNavigator,
     * so calls through fragmentNavigator need no null checks.
     */
    protected void initFragmentNavigator(FragmentActivity activity) {
        fragmentNavigator = (activity instanceof ConversationNavigator) ? (ConversationNavigator) activity : new ConversationNavigator.NoOp();
    }

    /**
     * Saves the conversation id, read-only flag, list scroll position and contextual behavior
     * state. onCreate, onCreateView and onActivityCreated read these keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putString("bundle_conversation_id", conversationId);
        outState.putBoolean("read_only", readOnly);
        // Requires the message list to have been bound in onViewCreated.
        Parcelable recyclerLayoutState = messageListView.getLayoutManager().onSaveInstanceState();
        outState.putParcelable("chat_messaging_list_recycler_view_state", recyclerLayoutState);
        outState.putParcelableArrayList("bundle_contextual_behavior_state", this.contextualBehavior.getState());
        outState.putBoolean("bundle_contextual_behavior_state_file", this.contextualBehavior.getFileState());

        super.onSaveInstanceState(outState);
    }

    /**
     * Marks the screen started and gives the contextual behavior access to the activity until
     * onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        ConversationScreenState.setStarted(true);
        attachActivityProvider();
    }

    /**
     * Opens the camera only when an app can handle ACTION_IMAGE_CAPTURE; otherwise it does
     * nothing. The result arrives under request code 1546.
     */
    public void startCamera() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure there is camera app installed
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {

            // Create a temporary image file
            Uri imageUri = null;
            try {
                // The output URI is stored under pref_lp_photo, because the camera result carries
                // no data when EXTRA_OUTPUT is set. onActivityResult reads it back from there.
                imageUri = ImageUtils.createImageUri(getContext(), this.brandId);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // persist the uri in preferences
                SettingsStore.getInstance().setString("pref_lp_photo", this.brandId, imageUri.toString());

                SdkLogger.debug(TAG, "startCamera: starting camera");
                // Before Lollipop, grant the camera apps access to the output URI explicitly
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // Before Lollipop, each camera app that can handle the intent is given read
                    // and write access to the URI. onActivityResult revokes this on the same API
                    // levels.
                    List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getContext().grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
                SdkLogger.debug(TAG, "startCamera: imageUri = " + imageUri);
                externalActivityLaunched = true;
                startActivityForResult(intent, 1546);
            } catch (IOException e) {
                // If the image URI cannot be created, the camera is not launched and the error is
                // logged.
                SdkLogger.logException(TAG, "IOException launching camera Intent", e);
            }
        }
    }

    /**
     * Starts the background service only when an external activity was launched and the
     * conversation is active, so the conversation stays subscribed while another app is in front.
     */
    @Override
    public void onStop() {
        super.onStop();
        SdkLogger.debug(TAG, "onStop:");
        boolean isConnected = SessionManager.getInstance().getSession().conversations.isConversationActive(this.brandId);
        // Start background service if required
        if (externalActivityLaunched && isConnected) {
            startBackgroundService();
        }

        detachContextualBehavior();
    }

    /**
     * Binds the views, applies the cache size and background, and wires the input bar and
     * attachment menu listeners.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootLayout = view.findViewById(R.id.root_layout);
        attachmentMenu = view.findViewById(R.id.attachment_menu);
        messageListView = view.findViewById(R.id.message_list);
        emptyView = view.findViewById(R.id.empty_list_view);

        // Items kept off-screen without rebinding, from the message_list_cache_size configuration.
        int cacheSize = RuntimeConfig.getIntValue(R.integer.message_list_cache_size);
        messageListView.setItemViewCacheSize(cacheSize);
        SdkLogger.debug(TAG, "onViewCreated: Set RecyclerView cache size to " + cacheSize);

        applyRootBackground();

        enterMessageView = view.findViewById(R.id.enter_message);
        enterMessageView.setBrandIdProvider(this.conversationProvider);
        enterMessageView.setEnterMessageListener(new EnterMessageListener() {
            @Override
            public void onActionRequested(final PendingAction uploadIntent) {
                // On API 23+ the upload runs only when audio permissions are already granted. If
                // the check has to request them, this action is not executed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkAudioPermissions(getActivity()) && (uploadIntent != null)) {
                        uploadIntent.execute();
                    }
                } else if (uploadIntent != null) {
                    uploadIntent.execute();
                }
            }

            @Override
            public void onCancel() {
                // no-op
            }
        });
        // A read-only conversation hides the input bar entirely.
        enterMessageView.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        enterMessageView.setOverflowMenu(attachmentMenu);

        attachmentMenu.setListener(new AttachmentMenu.Listener() {
            @Override
            public void onCameraClicked() {
                attachmentMenu.hide();
                // Before API 23 permissions are granted at install, so the camera opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkCameraPermissions(getActivity())) {
                        startCamera();
                    }
                } else {
                    startCamera();
                }
            }

            @Override
            public void onDocumentClicked() {
                attachmentMenu.hide();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Set before the check so that checkStoragePermission reports DOCUMENT_SHARING
                    // and the code 1 result opens the document picker. If permission is already
                    // granted, the picker opens at once and the flag is cleared.
                    pendingDocumentRequest = true;
                    if (checkStoragePermission(getActivity())) {
                        startDocumentPicker();
                        pendingDocumentRequest = false;
                    }
                } else {
                    startDocumentPicker();
                }
            }

            @Override
            public void onGalleryClicked() {

                attachmentMenu.hide();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkStoragePermission(getActivity())) {
                        startGallery();
                    }
                } else {
                    startGallery();
                }
            }
        });

        // The connection status view is bound last. registerReceivers and onResume use it.
        connectionStatusController = view.findViewById(R.id.connection_status);
    }

    /**
     * Restores accessibility when the panel slides down, then passes the slide to the navigator.
     */
    @Override
    public void slidePanel(boolean slideUpPanel, String isFrom) {
        if (!slideUpPanel) {
            setAccessibilityImportant(true);
        }
        fragmentNavigator.slidePanel(slideUpPanel, isFrom);
    }

    @Override
    public void setSlideAnimation(boolean slideAnimation) {
        fragmentNavigator.setSlideAnimation(slideAnimation);
    }

    @Override
    public void setMenuItemsHidden(boolean hideMenuItems, String fragment) {
        fragmentNavigator.setMenuItemsHidden(hideMenuItems, fragment);
    }

    /**
     * Both ids are brandId, so the tracker clears the same value as brand and as target.
     */
    protected void unsubscribeConversation() {
        ActiveConversationTracker.getInstance().clearBrand(conversationProvider.getBrandId());
        ActiveConversationTracker.getInstance().clearTarget(conversationProvider.getTargetId());
    }

    /**
     * Runs at the start of onPause. chatPresenter must exist, so this assumes onActivityCreated
     * found the SDK initialized.
     */
    protected void pauseSubscriptions() {
        unsubscribeConversation();
        unregisterReceivers();
        chatPresenter.stop();
    }

    /**
     * Shows the menu items again and pops the top child fragment. Focus then goes to the last
     * message when accessibility is on, or to the input bar otherwise.
     */
    @Override
    public void closeTopFragment() {
        fragmentNavigator.setMenuItemsHidden(false, null);

        // Pop the top fragment
        if (getActivity() != null) {
            getChildFragmentManager().popBackStack();
        }

        /** Restore accessibility focus to the message list*/
        if (AccessibilityUtils.isEnabled(getActivity())) {
            setAccessibilityImportant(true);
            messageListView.requestFocus();
            messageListView.focusLastMessage();
        } else {
            enterMessageView.requestFocus();
        }
    }

    /**
     * The registrars are built by registerReceivers. A resume that hides the screen builds none,
     * and the pause that follows has nothing to unregister.
     */
    protected void unregisterReceivers() {
        // Checking one registrar stands for all of them, since registerReceivers builds every one
        // in the same call.
        if (this.socketReadyReceiver == null) {
            return;
        }
        this.socketReadyReceiver.unregister();
        this.conversationUpdateReceiver.unregister();
        this.csatDialogReceiver.unregister();
        this.connectionStatusController.unregister();
        this.formUrlReceiver.unregister();
        this.agentTypingReceiver.unregister();
        this.unauthenticatedUserReceiver.unregister();
        this.fileUploadFailedReceiver.unregister();
    }

    /**
     * Protected so it can be overridden; this version passes only the dialog id to the message
     * list.
     */
    protected void onDialogClosed(String dialogId, String agentId) {
        messageListView.onDialogClosed(dialogId);
    }

    /**
     * Write storage is always required. Camera is required only if the manifest declares it,
     * because an undeclared permission cannot be requested. For example, with no CAMERA entry,
     * only WRITE_EXTERNAL_STORAGE is checked and requested under code 2.
     */
    public boolean checkCameraPermissions(Activity activity) {
        boolean isCameraPermissionDeclared = hasPermission(activity, Manifest.permission.CAMERA);
        int isStoragePermissionsGranted = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int isCameraPermissionsGranted = (isCameraPermissionDeclared) ? ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) : PackageManager.PERMISSION_GRANTED;

        if (isStoragePermissionsGranted == PackageManager.PERMISSION_GRANTED
                && (isCameraPermissionsGranted == PackageManager.PERMISSION_GRANTED)) {
            return true;
        } else {
            SessionManager.getInstance().getSession().events.onPermissionRequested(PermissionType.PHOTO_SHARING);

            String[] permissions = isCameraPermissionDeclared ?
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA} :
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

            requestPermissions(permissions, 2);
            return false;
        }
    }

    /**
     * Protected so it can be overridden; this version passes only the conversation id to the
     * message list.
     */
    protected void onConversationClosed(String conversationId, String agentId) {
        messageListView.onConversationClosed(conversationId);
    }

    /**
     * Both write storage and record audio must be granted. Otherwise the listener hears
     * VOICE_RECORDING and both permissions, plus read storage, are requested under code 3.
     */
    public boolean checkAudioPermissions(Activity activity) {
        int writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int audioRecordPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        if (writePermission == PackageManager.PERMISSION_GRANTED && audioRecordPermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            SessionManager.getInstance().getSession().events.onPermissionRequested(PermissionType.VOICE_RECORDING);
            requestPermissions(mediaPermissions, 3);
            return false;
        }
    }

    /**
     * A CLOSE with NOT_SHOWN status asks for the feedback screen. Any other CLOSE status falls
     * through to the OPEN branch and hides it. Both closing paths first close the secured form and
     * stop the typing indicator.
     */
    protected void handleConversationState(String conversationId,
                                           ConversationStatus conversationState,
                                           CsatInfo.ShowStatus showStatus, String agentId) {
        switch (conversationState) {
            case CLOSE:
                SdkLogger.debug(TAG, "handle Dialog Update - conversation is closed. csatShowStatus = " + showStatus);
                hideSecuredFormFragment();
                // stop typing indicator
                setTypingIndicator(false, null);
                if (showStatus == CsatInfo.ShowStatus.NOT_SHOWN) {
                    showCsatIfNeeded(conversationId, agentId);
                    break;
                }
                // No CSAT to show: hide the feedback screen as for an open conversation
            case OPEN:
                hideFeedbackFragment();
                break;
            default:
                break;
        }
    }

    /**
     * Only write storage is checked, but read and write are both requested under code 1. The
     * reported type follows pendingDocumentRequest, so callers set that flag first.
     */
    public boolean checkStoragePermission(Activity activity) {
        int isGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (isGranted == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        PermissionType permissionType = pendingDocumentRequest ? PermissionType.DOCUMENT_SHARING : PermissionType.PHOTO_SHARING;
        SessionManager.getInstance().getSession().events.onPermissionRequested(permissionType);
        requestPermissions(storagePermissions, 1);
        return false;
    }

    /**
     * Clears the navigator's feedback state, re-enables input, pops the child stack and reports
     * the close. Accessibility focus then returns to the last message.
     */
    @Override
    public void slideOutFragment() {
        SdkLogger.debug(TAG, "CSAT_FLOW: slideOutFragment, popping back stack");
        fragmentNavigator.setFeedbackShown(false, null);
        enterMessageView.setInputEnabled(true);

        // Pop feedback fragment
        if (getActivity() != null) {
            getChildFragmentManager().popBackStack();
        }
        SdkLogger.debug(TAG, "CSAT_FLOW: slideOutFragment, popping back stack completed. getFeedbackFragment() = " + findFeedbackFragment());
        SessionManager.getInstance().getSession().events.onFeedbackClosed();

        /** Restore accessibility focus to the message list*/
        if (AccessibilityUtils.isEnabled(getActivity())) {
            setAccessibilityImportant(true);
            messageListView.requestFocus();
            messageListView.focusLastMessage();
        }
    }

    @Override
    public void openLink(final String url, final boolean isUserInteraction, final LinkDetector.LinkType type) {
        try {
            Intent intent = null;
            Uri uri = null;
            switch (type) {
                case PHONE:
                    intent = new Intent(Intent.ACTION_DIAL);
                    uri = Uri.parse("tel:" + url);
                    break;

                case EMAIL:
                    intent = new Intent(Intent.ACTION_SENDTO);
                    uri = Uri.parse("mailto:" + url);
                    break;

                case URL:
                    intent = new Intent(Intent.ACTION_VIEW);
                    if (isUserInteraction || url.startsWith("http://") || url.startsWith("https://")) {
                        uri = Uri.parse(url);
                    } else {
                        uri = Uri.parse("http://" + url);
                    }
                    break;
            }

            // If intent data available, set intent data and run intent (if supported)
            if (intent != null && uri != null) {
                intent.setData(uri);
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
            }

        } catch (Exception e) {
            SdkLogger.logException(TAG, "Failed to open a link.", e);
        }
    }

    @Override
    public void copyToClipboard(String text) {
        // Uses the application context from SdkCore, so it does not depend on the fragment being
        // attached. The clip label is empty.
        ClipboardManager clipboard = (ClipboardManager) SdkCore.instance.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", text);

        clipboard.setPrimaryClip(clip);
    }

    /**
     * Reads brandId again from the arguments, and the provider returns the field's current value
     * for both brand and target.
     */
    protected void initConversationProvider() {
        SdkLogger.debug(TAG, "initConversationProvider");
        this.brandId = this.getArguments().getString("brand_id");

        this.conversationProvider = new ConversationProvider() {
            @Override
            public String getBrandId() {
                return brandId;
            }

            @Override
            public String getTargetId() {
                return brandId;
            }
        };
    }

    /**
     * An empty path is ignored. On API 23+ without storage permission, the path and a pending flag
     * are stored, so the code 1 permission result can finish the save after a grant.
     */
    @Override
    public void saveFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            SdkLogger.debug(TAG, "invalid filepath = " + filePath + " cannot save file ");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkStoragePermission(getActivity())) {
                SettingsStore.getInstance().setBoolean("pref_save_file_with_permissions", brandId, true);
                SettingsStore.getInstance().setString("pref_save_file_path", brandId, filePath);
                return;
            }
            saveFileToDownloads(filePath);
            SettingsStore.getInstance().setBoolean("pref_save_file_with_permissions", brandId, false);
        } else {
            saveFileToDownloads(filePath);
        }
    }

    /**
     * Uses the real scroll-down indicator view when scroll_down_indicator_enabled is on, and a
     * NoOp otherwise. It needs the view, the contextual behavior and any restored list state, so
     * it runs from onActivityCreated.
     */
    protected void initMessageList() {

        ScrollIndicator scrollDownIndicator = RuntimeConfig.getBooleanValue(R.bool.scroll_down_indicator_enabled) ? (ScrollDownIndicator) getView().
                findViewById(R.id.scroll_down_indicator) : new ScrollIndicator.NoOp();

        messageListView.init(SessionManager.getInstance().getSession(),
                this.conversationProvider.getBrandId(),
                emptyView,
                scrollDownIndicator,
                this.contextualBehavior,
                this.listViewState, this);
    }


    /**
     * Reports the visible range of the current conversation to the session.
     */
    @Override
    public void onVisibleItemsChanged(int firstVisibleItemPosition, int lastVisibleItemPosition) {
        SessionManager.getInstance().getSession().updateVisibleItems(brandId, conversationId, firstVisibleItemPosition, lastVisibleItemPosition);
    }

    /**
     * After recreation, a feedback fragment restored by the child manager is registered with the
     * navigator again, since the navigator was rebuilt.
     */
    public void resumeFeedbackFragment() {
        FeedbackFragment frag = findFeedbackFragment();
        if (frag != null) {
            fragmentNavigator.setFeedbackShown(true, frag);
        }
    }

    /**
     * An empty path means the file is not on disk yet, so a download is requested. Otherwise, when
     * no contextual action is pending, images open full screen and documents open in an external
     * app; other file types do nothing.
     */
    @Override
    public void onFileClicked(FileExtension itemType, String path, String altText, long startTime, long endTime, String cdnFilePath) {
        if (TextUtils.isEmpty(path)) {
            SessionManager.getInstance().getSession().downloadFile(itemType, this.brandId, this.brandId, altText, startTime, endTime, cdnFilePath);
        } else if (!contextualBehavior.hasPendingAction()) {
            switch (itemType.getFileType()) {
                case IMAGE:
                    showFullImage(path);
                    break;
                case DOCUMENT:
                    performFileAction(path, ChatViewCallbacks.FileAction.OPEN);
                    break;
            }
        }
    }

    /**
     * The MIME type comes from the lowercased extension; for example, a path ending in Report.PDF
     * gives "PDF", then "pdf", then application/pdf. The file is exposed through a FileProvider
     * URI and launched through a chooser.
     */
    @Override
    public void performFileAction(String path, ChatViewCallbacks.FileAction itemAction) {
        if (TextUtils.isEmpty(path)) {
            SdkLogger.debug(TAG, "invalid filepath = " + path + " cannot perform action " + itemAction.name());
            return;
        }

        File item = new File(path);
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

        // The authority is SdkCore.getAuthorityPrefix() followed by the package name, and it
        // has to match a FileProvider declared for the app.
        Uri intentUri = FileProvider.getUriForFile(getActivity(), SdkCore.getAuthorityPrefix() + getActivity().getApplicationInfo().packageName, item);
        Intent intent = new Intent();
        String chooserText = null;
        switch (itemAction) {
            case OPEN:
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(intentUri, mimeType);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                chooserText = getResources().getString(R.string.open_file_with);
                break;
            case SHARE:
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, intentUri);
                intent.setDataAndType(intentUri, mimeType);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                chooserText = getResources().getString(R.string.share_file_with);
                break;
        }

        // Grant read access to every app that can handle the intent
        List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfoList != null && !resInfoList.isEmpty()) {

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, intentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        // Set before launching so the following pause keeps local data and the stop can start the
        // background service.
        externalActivityLaunched = true;
        getActivity().startActivity(Intent.createChooser(intent, chooserText));
    }

    /**
     * Triggered from the UI; unlike onResume, it asks the session to reconnect instead of connect.
     */
    @Override
    public void retryConnection() {
        SessionManager.getInstance().getSession().reconnect(brandId, authKey, viewParams);
    }

    /**
     * The navigator hears about the submission only when a feedback fragment is present, but the
     * session event is sent in every case.
     */
    @Override
    public void onFeedbackSubmitted(String conversationId, int surveyScore) {

        final FeedbackFragment feedbackFragment = findFeedbackFragment();
        if (feedbackFragment != null) {
            fragmentNavigator.onFeedbackSubmitted(feedbackFragment);
        }

        SessionManager.getInstance().getSession().events.onFeedbackSubmitted(conversationId, surveyScore);
    }

    /**
     * If the SDK is not initialized, the fragment removes itself and chatPresenter stays null.
     * Otherwise it sets the view params and active brand, restores list state and feedback, builds
     * the list, and then creates the presenter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        SdkLogger.debug(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        initFragmentNavigator(getActivity());
        // Check if Sdk has been initialized
        boolean isInitialized = MessagingUiFactory.getInstance().isInitialized();
        SdkLogger.debug(TAG, "onActivityCreated isInitialized = " + isInitialized);
        if (isInitialized) {

            //Pass the viewParams to SessionManager
            SessionManager.getInstance().getSession().setViewParams(viewParams);

            SessionManager.getInstance().getSession().setActiveBrand(this.brandId);

            // Check for saved instance state data
            if (savedInstanceState != null) {

                // Restore list view position
                this.listViewState = savedInstanceState.getParcelable("chat_messaging_list_recycler_view_state");
                resumeFeedbackFragment();
            }

            // UI ready, init list
            this.initMessageList();
            // Both typing configuration flags must be on for setTypingIndicator to take effect.
            this.csatEnabled = RuntimeConfig.getBooleanValue(R.bool.typing_indicator_enabled) && RuntimeConfig.getBooleanValue(R.bool.agent_typing_enabled);
            chatPresenter = new ChatController(getActivity(), getResources(), getView(), conversationProvider);
        } else {
            SdkLogger.debug(TAG, "onActivityCreated removing fragment! ");
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commit();
        }
    }

    /**
     * Routes the three launch codes: 1545 gallery, 1546 camera and 1547 document picker. Each
     * success opens the caption preview with the image orientation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SdkLogger.debug(TAG, "onActivityResult");

        super.onActivityResult(requestCode, resultCode, data);
        SdkLogger.debug(TAG, "onActivityResult: resultCode = " + resultCode);

        // Gallery: a cancelled pick or null data does nothing. The orientation is read from the
        // resolved local path.
        if (requestCode == 1545) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    return;
                }
                Uri imageUri = data.getData();
                String attachedImagePath = ImageUtils.getPath(getActivity(), imageUri, brandId);
                int orientation = ImageUtils.getOrientation(attachedImagePath, false);
                showCaptionPreview(data.getData(), orientation, false);
            }
        } else if (requestCode == 1546) {
            if (resultCode == Activity.RESULT_OK) {
                // Camera: the URI comes from the preference written in startCamera. The
                // orientation read is told that the image came from the camera.
                String imageUriStr = SettingsStore.getInstance().getString("pref_lp_photo", this.brandId, null);
                if (imageUriStr == null) {
                    SdkLogger.error(TAG, "onActivityResult: image URI from preferences is null");
                    return;
                }
                Uri imageUri = Uri.parse(imageUriStr);
                String attachedImagePath = ImageUtils.getPath(getActivity(), imageUri, brandId);
                int orientation = ImageUtils.getOrientation(attachedImagePath, true);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // Revokes the pre-Lollipop grants that startCamera gave to the camera apps.
                    getContext().revokeUriPermission(imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                showCaptionPreview(Uri.parse(imageUriStr), orientation, true);
            }
        } else if (requestCode == 1547 && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }

            // Orientation is read only for files that are not documents
            int orientation = 0;
            if (!FileTypeUtils.isDocument(FileTypeUtils.getFileType(data.getData().toString(), getActivity()))) {
                Uri imageUri = data.getData();
                String attachedImagePath = ImageUtils.getPath(getActivity(), imageUri, brandId);
                orientation = ImageUtils.getOrientation(attachedImagePath, false);
            }
            showCaptionPreview(data.getData(), orientation, false);
        }
    }

    @Override
    public void onAttach(Context context) {
        // Initializes ContextInitializer with the attaching context, ahead of onCreate.
        super.onAttach(context);

        ContextInitializer.getInstance().init(context);
    }

    // FeedbackListener: the screens shown over the conversation name the methods above so.
    @Override public void onFeedbackAnswered(int stars, int yesNoAnswer) { SessionManager.getInstance().getSession().sendCsat(brandId, conversationId, stars, yesNoAnswer); }
    /**
     * Same path as onFeedbackSubmitted, with the stars as the survey score.
     */
    @Override public void onConversationRated(String conversationId, int stars) { onFeedbackSubmitted(conversationId, stars); }
    /**
     * Closing a nested screen runs the same close as the feedback screen.
     */
    @Override public void slideOutNestedFragment() { slideOutFragment(); }
    /**
     * Passes the show flag and title straight to setMenuItemsHidden.
     */
    @Override public void showTitle(boolean show, String title) { setMenuItemsHidden(show, title); }
    /**
     * Dismisses the top child fragment, as closeTopFragment does.
     */
    @Override public void close() { closeTopFragment(); }
    /**
     * Passes the visibility and hint on to slidePanel.
     */
    @Override public void onCaptionPreviewVisibilityChanged(boolean visible, String hint) { slidePanel(visible, hint); }
    /**
     * Passes the active flag to setSlideAnimation.
     */
    @Override public void setActive(boolean active) { setSlideAnimation(active); }
}
