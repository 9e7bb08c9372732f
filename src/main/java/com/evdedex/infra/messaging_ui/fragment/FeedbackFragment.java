/*
 * Runs the satisfaction screen shown after a conversation: a five-star rating, an optional yes/no
 * question and agent info, then either a thank-you panel or closing. Answers go to a
 * FeedbackListener taken from the parent fragment, or a no-op one, through onFeedbackAnswered and
 * onConversationRated, and skipping also notifies the session's feedback controller. Closing
 * normally posts message code 3 to a handler that holds the fragment weakly; the handler asks the
 * listener to slide this nested fragment out and clears screenState, and onPause drops any pending
 * close. The selected stars, yes/no and submit states and the screen state are saved in the
 * instance bundle and reapplied when the view is rebuilt.
 */
package com.evdedex.infra.messaging_ui.fragment;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.utils.DeviceUtils;
import com.evdedex.infra.utils.PicassoProvider;
import com.squareup.picasso.RequestCreator;

import sdk.core.infra.ChatStatusUtils;
import app.sdk.infra.SdkCore;
import app.config.RuntimeConfig;
import sdk.core.infra.log.SdkLogger;
import sdk.core.infra.ui.views.images.transform.AvatarTransformation;
import sdk.core.infra.ui.views.listeners.ConnectionListener;
import sdk.core.infra.ui.views.style.ThemeStyler;
import sdk.core.messaging.SessionManager;

import java.lang.ref.WeakReference;

public class FeedbackFragment extends Fragment implements FeedbackCallbacks, ConnectionListener {


	//region Internal data structures
	/**
	 * The user action after last Fragment opening. The value are used when Fragment is re-created
	 * because fragment re-creation is quick and UI must still show the last state the user selected.
	 */
	private enum ScreenState {
		/**
		 * newInstance sets CSAT for a fresh screen, and THANK_YOU is set once the thank-you panel
		 * shows; a null state means the screen should close, which onResume acts on.
		 */
		CSAT,
		THANK_YOU
	}
	//endregion

	//region Members
	private FeedbackListener feedbackListener;
	/**
	 * A FeedbackHandler created in onCreate; message code 3 is the only one it acts on.
	 */
	private Handler handler;

	// Fragment options
	private String agentConversationId;
	private String agentAvatar;

	// Views
	private ImageView[] starImages;
    private TextView questionText;
    private TextView agentNameText;
    private Button submitButton;
    private Button yesButton;
    private Button noButton;
    private LinearLayout feedbackLayout;
    private LinearLayout thankYouLayout;

	//user function data
	private String agentName;

	/**
	 * Loaded from a string array in onCreateView and indexed by star position, so it needs at
	 * least as many entries as starImages, which has five.
	 */
	private String [] starDescriptions;
	//endregion

	//region Fragment Restore State
	//helper fields
	private boolean yesSelected = false;
	/**
	 * These flags are read from the saved bundle in onCreate and applied in restoreUiState;
	 * onSaveInstanceState writes live button state instead whenever the views exist.
	 */
	private boolean noSelected = false;
	private boolean submitSelected = false;
	/**
	 * Number of filled stars, from 0 to 5, where 0 means no rating was given.
	 */
	private int selectedStars;

	/**
	 * Saved by ordinal, so reordering the enum changes how saved states map back; it stays null on
	 * a restore without a saved state key.
	 */
	private ScreenState screenState = null;
	//endregion


	//region Listener Interface implementation
	@Override
	public void setSubmitEnabled(boolean enabled) {
		// Before onCreateView has run there is no button, so the request is ignored.
		if (submitButton == null) {
			return;
		}

		if (enabled) {
			if (yesButton.isSelected() || noButton.isSelected() || (selectedStars > 0)) {
				// At least one question was answered - enable submit.
				submitButton.setEnabled(true);
			} else {
				// No questions were answered  - disable submit.
				submitButton.setEnabled(false);
			}
		} else {
			// Disabled explicitly.
			submitButton.setEnabled(false);
		}
	}

	@Override
	public void skipFeedback() {
		SdkLogger.d("FeedbackFragment", "CSAT_FLOW: skipFeedBackScreen, sendEmptyMessage SLIDE_OUT_FRAGMENT");
		// The close is posted to the handler instead of run here, so the slide-out happens after
		// this call returns.
		handler.sendEmptyMessage(3);
		// -1 for both values marks no rating and no yes/no answer; getYesNoAnswer uses the same -1
		// for an unanswered question.
		feedbackListener.onFeedbackAnswered(-1, -1);
		SessionManager.getInstance().getMessaging().feedbackController.onFeedbackSkipped();
	}

	/**
	 * Called from onCreate; a parent that does not implement FeedbackListener gets the no-op
	 * listener, so later calls need no null check.
	 */
	public void initFeedbackListener() {
		// Set feedback listener, if applicable.
		feedbackListener = getParentFragment() instanceof FeedbackListener ? (FeedbackListener) getParentFragment() : new FeedbackListener.NoOp();
	}

	@Override
	public void closeFeedback() {
		SdkLogger.d("FeedbackFragment", "CSAT_FLOW: closeFeedBackScreen, sendEmptyMessage SLIDE_OUT_FRAGMENT");
		handler.sendEmptyMessage(3);
	}
	//endregion

	//Handler
	private static class FeedbackHandler extends Handler {
		/**
		 * A weak reference lets a queued or delayed message exist without keeping the fragment
		 * reachable; once the reference is cleared, every later message is dropped.
		 */
		private WeakReference<FeedbackFragment> mFragmentRef;

		public FeedbackHandler(FeedbackFragment fragmentRef) {
			mFragmentRef = new WeakReference<>(fragmentRef);
		}

		@Override
		public void handleMessage(Message msg) {

			if (mFragmentRef == null || mFragmentRef.get() == null) {
				SdkLogger.d("FeedbackFragment", "CSAT_FLOW: handleMessage, reference is not available");
				mFragmentRef = null;
				return;
			}
			final FeedbackFragment feedFragment = mFragmentRef.get();

			switch (msg.what) {
				// Slide out fragment message
				case 3 :
					SdkLogger.d("FeedbackFragment", "CSAT_FLOW: handleMessage SLIDE_OUT_FRAGMENT");
					// Clears all other pending messages, including a delayed close from the
					// thank-you screen, so the slide-out runs only once.
					removeCallbacksAndMessages(null);
					// A detached fragment or a missing listener only produces log lines, but
					// screenState is still cleared below.
					if ((!feedFragment.isDetached()) && (feedFragment.feedbackListener != null)) {
						SdkLogger.d("FeedbackFragment", "CSAT_FLOW: Handler, running Slide out fragment from conversation fragment");
						feedFragment.feedbackListener.slideOutNestedFragment();
					} else {
						SdkLogger.d("FeedbackFragment", "CSAT_FLOW: feedFragment.isDetached() = " + feedFragment.isDetached());
                        SdkLogger.d("FeedbackFragment", "CSAT_FLOW:  feedFragment.mNestedFragmentsContainerCallbacks = " + feedFragment.feedbackListener);
					}

					feedFragment.screenState = null;
					break;

				default :
					break;
			}
		}
	}

    private void bindYesNoListeners(final View yesNoContainer) {
        yesNoContainer.setVisibility(View.VISIBLE);
        noButton.setOnClickListener(v -> onNoClicked(v));
        yesButton.setOnClickListener(v -> onYesClicked(v));
    }

	/**
	 * Apply color theme configuration.
	 */
    private void applyColors(View fragmentView) {
        ThemeStyler.applyTint(fragmentView.findViewById(R.id.feedback_header), R.color.feedback_title);
        ThemeStyler.applyTextColor(agentNameText, R.color.feedback_question);
        ThemeStyler.applyTextColor(questionText, R.color.feedback_subtitle);
        ThemeStyler.applyTextColor((TextView)fragmentView.findViewById(R.id.feedback_subheader), R.color.feedback_sub);
    }

	/**
	 * Enable the submit button, if it is disabled and submitting is possible.
	 */
    private void updateSubmitEnabled() {
        // Only ever turns submit on, and ChatStatusUtils.canSubmit decides whether it may; an
        // already enabled button is left as it is.
        if (!submitButton.isEnabled()) {
            submitButton.setEnabled(ChatStatusUtils.canSubmit());
        }
    }

    private void loadAgentAvatar(final View agentInfoView) {
        ((TextView) agentInfoView.findViewById(R.id.feedback_agent_name)).setText(agentName);
        ImageView agentAvatarView = agentInfoView.findViewById(R.id.feedback_agent_avatar);
        // An empty or missing URL shows the tinted placeholder; otherwise the untinted placeholder
        // stays until Picasso replaces it with the transformed avatar.
        if (TextUtils.isEmpty(agentAvatar)) {
            agentAvatarView.setImageResource(R.drawable.avatar_placeholder);
            agentAvatarView.setColorFilter(RuntimeConfig.getColor(R.color.avatar_tint), PorterDuff.Mode.MULTIPLY);
        } else {
            agentAvatarView.setColorFilter(null);
            agentAvatarView.setImageResource(R.drawable.avatar_placeholder);
            RequestCreator request = PicassoProvider.getInstance(getContext()).load(agentAvatar);
            request.noFade();
            request.transform(new AvatarTransformation());
            request.into(agentAvatarView);
        }
    }

    /**
     * Maps the buttons to 0 for no, 1 for yes and -1 when neither is selected; the click handlers
     * keep at most one of them selected.
     */
    private int getYesNoAnswer() {
        if (noButton.isSelected()) {
            return 0;
        } else if (yesButton.isSelected()) {
            return 1;
        }

        return -1;
    }

    private void onNoClicked(final View v) {
        yesButton.setSelected(false);
        noButton.setSelected(true);

        updateSubmitEnabled();
    }

    private void onYesClicked(final View v) {
        noButton.setSelected(false);
        yesButton.setSelected(true);

        updateSubmitEnabled();
    }

    private void onStarSelected(final View button, final View v) {
        // The tag holds the 1-based star number set in bindStarListeners; tapping the current
        // rating again changes nothing.
        int selectedStars = (Integer) button.getTag();

        if (selectedStars != this.selectedStars) {
            this.selectedStars = selectedStars;

            updateStars();
            updateSubmitEnabled();
        }
    }

    private void onSubmitClicked(final View v) {
        int yesNoQuestion = getYesNoAnswer();
		SdkLogger.i("FeedbackFragment", "Submit button presses. rate: " + selectedStars + ", yesNoQuestionValue = " + yesNoQuestion);

        // The star count is 0 when only the yes/no question was answered, and the yes/no value is
        // -1 when only stars were given.
        feedbackListener.onFeedbackAnswered(selectedStars, yesNoQuestion);

        feedbackListener.onConversationRated(agentConversationId, selectedStars);

        SdkLogger.d("FeedbackFragment", "CSAT_FLOW: setSubmitListener");

        showThankYouOrClose();
    }

    /**
	 * Create leaving CSAT fragment instance according to given agent parameters.
	 */
    public static FeedbackFragment newInstance(String agentName, String agentAvatarUrl, String conversationId) {
        Bundle args = new Bundle();
		
        args.putString("AGENT_NAME_KEY", agentName);
        args.putString("AGENT_AVATAR_KEY", agentAvatarUrl);
        args.putString("AGENT_CONVERSATION_ID_KEY", conversationId);

        FeedbackFragment fragment = new FeedbackFragment();
        fragment.setArguments(args);
		// The screen state is set on the object, not in the bundle; a recreated instance gets it
		// back from the saved state in onCreate.
		fragment.screenState = ScreenState.CSAT;
        return fragment;
    }

    //region Fragment Restore State
    private void restoreUiState() {
		//restore selected states
		yesButton.setSelected(yesSelected);
		// On first creation all three flags are false, so both buttons start unselected and submit
		// starts disabled.
		noButton.setSelected(noSelected);
		submitButton.setEnabled(submitSelected);
		SdkLogger.d("FeedbackFragment", "CSAT_FLOW: restoreUIState " + selectedStars);
    }
	//endregion

	//region Configuration Logic
	/**
	 * Set up agent info widget.
	 */
    private void setupAgentInfo(final View yesNoContainer, final View agentInfoView) {
        // When agent info is shown, the yes/no block is hidden even though setupYesNo already
        // bound it, so the two never appear together.
        if (RuntimeConfig.getBooleanValue(R.bool.feedback_agent_info_enabled)) {
            // Show agent info screen.
            agentInfoView.setVisibility(View.VISIBLE);
            if (RuntimeConfig.getBooleanValue(R.bool.feedback_yes_no_enabled)) {
                yesNoContainer.setVisibility(View.GONE);
            }
            loadAgentAvatar(agentInfoView);
        } else {
            agentInfoView.setVisibility(View.GONE);
        }
    }

    private void bindStarListeners() {
        for (int i = 0; i < starImages.length; i++) {
            View button = starImages[i];
            // Tags run from 1 to 5, with index i tagged i+1, and onStarSelected reads them back.
            button.setTag(i + 1);
            button.setOnClickListener(v -> onStarSelected(button, v));
        }
    }

    private void updateStars() {
        // Fills stars up to the rating, and only the last filled one announces the selection for
        // accessibility; a rating of 3 fills indices 0 to 2, announces index 2 and empties indices
        // 3 and 4.
        for (int i = 0; i < selectedStars; i++) {
            starImages[i].setImageResource(R.drawable.star_filled);
            if (i == selectedStars - 1) {
                String selectedStarStr = SdkCore.instance.getAppContext()
                        .getResources().getString(R.string.feedback_star_selected) + " " + starDescriptions[i];
                starImages[i].announceForAccessibility(selectedStarStr);
                starImages[i].setContentDescription(selectedStarStr);
            } else {
                starImages[i].setContentDescription(starDescriptions[i]);
            }
        }
        for (int i = selectedStars; i < starImages.length; i++) {
            starImages[i].setImageResource(R.drawable.star_empty);
            starImages[i].setContentDescription(starDescriptions[i]);

        }
        // Shows the description for the chosen rating, or clears the question text at 0 stars.
        int currentInfo = selectedStars - 1;
        if (currentInfo >= 0) {
            questionText.setText(starDescriptions[currentInfo]);
        } else {
            questionText.setText("");
        }
    }

    private void bindSubmitListener() {
        submitButton.setOnClickListener(v -> onSubmitClicked(v));
    }

    private void setupYesNo(final View yesNoContainer) {
        if (RuntimeConfig.getBooleanValue(R.bool.feedback_yes_no_enabled)) {
            bindYesNoListeners(yesNoContainer);
        } else {
            yesNoContainer.setVisibility(View.GONE);
        }
    }

    private void showThankYouScreen () {
        // Recorded first, so a saved state taken while the panel shows restores the thank-you
        // screen.
        screenState = ScreenState.THANK_YOU;

        feedbackLayout.setVisibility(View.GONE);
        thankYouLayout.setVisibility(View.VISIBLE);
        thankYouLayout.requestFocus();

        // The timed close is posted only when the device is offline.
        if (!DeviceUtils.isOnline(getActivity())) {
            // Close the screen after a delay; the message is removed if the fragment pauses.
            handler.sendEmptyMessageDelayed(3, 3000L);
        }
    }

    private void showThankYouOrClose () {
        // With the thank-you panel turned off, the state goes to null and the close message is
        // sent at once.
        if (RuntimeConfig.getBooleanValue(R.bool.feedback_thank_you_enabled)) {
            //show thank you page after submission
            showThankYouScreen();
        } else {
            //skip thank you page after submission
			SdkLogger.d("FeedbackFragment", "show thank you page configuration is false");
            screenState = null;
            handler.sendEmptyMessage(3);
        }
    }
    //endregion



    //region Fragment Life Cycle
    //region Activity Creation Handling
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler must exist before any close request, because skipFeedback, closeFeedback and
		// showThankYouOrClose post to it without a null check.
		handler = new FeedbackHandler(this);
		initFeedbackListener();

		SdkLogger.d("FeedbackFragment", "CSAT_FLOW: onCreate " + hashCode());
		if (savedInstanceState != null) {
			// A null state is never saved, so an absent key restores as null.
			int ordinal = savedInstanceState.getInt("screen_state", -1);
			// The saved ordinal maps back through values(); a missing key gives -1 and therefore a
			// null state.
			screenState = ordinal >= 0 ? ScreenState.values()[ordinal] : null;
			selectedStars = savedInstanceState.getInt("num_stars_selected", 0);

			//restore buttons states
			yesSelected = savedInstanceState.getBoolean("yes_button_selected", false);
			noSelected = savedInstanceState.getBoolean("no_button_selected", false);
			submitSelected = savedInstanceState.getBoolean("submit_button_selected", false);

			SdkLogger.d("FeedbackFragment", "CSAT_FLOW: restoreUIState, mScreenState = " + screenState + " mSelectedStarNumber = " + selectedStars);
		} else {
			SdkLogger.d("FeedbackFragment", "CSAT_FLOW: NO DATA to restore, mScreenState = " + screenState);
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
		// A zero resource means no custom animation, so no focus handling runs either.
		if (nextAnim == 0) {
			return null;
		}

		try {
			Animation loadAnimation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			loadAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// After an enter animation, focus is requested on the feedback layout and then
					// on the agent name label.
					if (enter) {
						if (feedbackLayout != null) {
							feedbackLayout.requestFocus();
						}
						if (agentNameText != null) {
							agentNameText.requestFocus();
						}
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {}
			});

			return loadAnimation;
		} catch (Resources.NotFoundException e) {
			// No animation for this transition
			return null;
		}
	}
	//endregion

	// region Fragment Restore State
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.conversation_feedback, container, false);
		fragmentView.setClickable(true);
		Bundle bundle = getArguments();

		// Missing arguments default to empty strings, which loadAgentAvatar treats as having no
		// avatar.
		agentName = bundle.getString("AGENT_NAME_KEY", "");
		agentConversationId = bundle.getString("AGENT_CONVERSATION_ID_KEY", "");
		agentAvatar = bundle.getString("AGENT_AVATAR_KEY", "");

		feedbackLayout = fragmentView.findViewById(R.id.feedback_layout);

        LinearLayout starsLayout = feedbackLayout.findViewById(R.id.feedback_stars);
        // Exactly five stars; updateStars and bindStarListeners both index into this array.
        starImages = new ImageView[5];
		starImages[0] = starsLayout.findViewById(R.id.feedback_star_1);
		starImages[1] = starsLayout.findViewById(R.id.feedback_star_2);
		starImages[2] = starsLayout.findViewById(R.id.feedback_star_3);
		starImages[3] = starsLayout.findViewById(R.id.feedback_star_4);
		starImages[4] = starsLayout.findViewById(R.id.feedback_star_5);
		starDescriptions = getResources().getStringArray(R.array.feedback_star_descriptions);
		questionText = feedbackLayout.findViewById(R.id.feedback_question_text);
		agentNameText = feedbackLayout.findViewById(R.id.feedback_agent_name_text);
		submitButton = feedbackLayout.findViewById(R.id.feedback_submit);
		thankYouLayout = fragmentView.findViewById(R.id.feedback_thank_you);
		yesButton = feedbackLayout.findViewById(R.id.feedback_yes);
		noButton = feedbackLayout.findViewById(R.id.feedback_no);
        final View yesNoContainer = feedbackLayout.findViewById(R.id.feedback_yes_no);
        final View agentInfoView = feedbackLayout.findViewById(R.id.feedback_agent_info);
        applyColors(fragmentView);

		// Restored selections and stars are drawn before any listener is bound; on first creation
		// this shows five empty stars and a disabled submit.
		restoreUiState();

		updateStars();

		agentNameText.setText(getText(R.string.feedback_agent_name_label).toString());

        setupYesNo(yesNoContainer);
        setupAgentInfo(yesNoContainer, agentInfoView);
        bindStarListeners();
        bindSubmitListener();
        feedbackLayout.findViewById(R.id.feedback_skip).setOnClickListener(v -> skipFeedback());

		// A restored thank-you state shows the panel again, or closes the screen if the panel has
		// been turned off in the meantime.
		if (screenState == ScreenState.THANK_YOU) {
			showThankYouOrClose();
		}

		return fragmentView;
	}

	@Override
	public void onPause() {
		super.onPause();
		SdkLogger.d("FeedbackFragment", "onPause");
		SdkLogger.d("FeedbackFragment", "CSAT_FLOW: onPause, removing message SLIDE_OUT_FRAGMENT");
		// Drops any pending or delayed close, so no slide-out runs while the fragment is paused;
		// onResume sends it again if the state calls for closing.
		handler.removeMessages(3);
	}

	@Override
	public void onResume() {
		super.onResume();
		SdkLogger.d("FeedbackFragment", "onResume");
		// Resuming with a null state or after the thank-you panel closes the screen; only the CSAT
		// state keeps it open.
		if (screenState == ScreenState.THANK_YOU || screenState == null) {
			SdkLogger.d("FeedbackFragment", "CSAT_FLOW: onResume, calling closeFeedBackScreen, mScreenState = " + screenState);
			closeFeedback();
		}
	}



	@Override
	public void onSaveInstanceState(Bundle outState) {
		SdkLogger.d("FeedbackFragment", "CSAT_FLOW: onSaveInstanceState, mSelectedStarNumber = " + selectedStars);
		outState.putInt("num_stars_selected", selectedStars);
		// Live view state is written when the views exist; otherwise the last restored values are
		// written back unchanged.
		outState.putBoolean("yes_button_selected", yesButton != null ? yesButton.isSelected() : yesSelected);
		outState.putBoolean("no_button_selected", noButton != null ? noButton.isSelected() : noSelected);
		outState.putBoolean("submit_button_selected", submitButton != null ? submitButton.isEnabled() : submitSelected);
		// A null state writes no key, which onCreate reads as -1 and restores as null.
		if (screenState != null) {
			SdkLogger.d("FeedbackFragment", "CSAT_FLOW: onSaveInstanceState, mScreenState = " + screenState);
            outState.putInt("screen_state", screenState.ordinal());
		}
		super.onSaveInstanceState(outState);
	}

	// endregion


	/**
	 * Backing out of the CSAT - return to the Conversation screen.
	 */
	public boolean slideOutFragment() {
		SdkLogger.d("FeedbackFragment", "slideOutFragment");
		// Without a handler, which happens before onCreate, the parent's child back stack is
		// popped directly.
		if (handler != null) {
			SdkLogger.d("FeedbackFragment", "CSAT_FLOW: slideOutFragment, mStarHandler is not null");
            // A close that is already queued, such as the delayed one from the thank-you screen,
            // is not sent a second time.
            if (!handler.hasMessages(3)) {
                handler.sendEmptyMessage(3);
            } else {
                SdkLogger.d("FeedbackFragment", "CSAT_FLOW: slideOutFragment, there is an identical call in queue on delay");
            }
		} else {
			SdkLogger.d("FeedbackFragment", "CSAT_FLOW: slideOutFragment, mStarHandler IS null, popBackStack");
			getParentFragment().getChildFragmentManager().popBackStack();
		}
		screenState = null;

		// Every path reports the back action as handled.
		return true;
	}
//endregion
}
