package com.evdedex.infra.messaging_ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.screen.conversation.behavior.ChatViewCallbacks;
import com.evdedex.infra.utils.PicassoProvider;
import com.squareup.picasso.Callback;

import sdk.core.infra.log.SdkLogger;

import java.io.File;

public class FullImageFragment extends Fragment implements MenuItem.OnMenuItemClickListener{

    public static final String logTag = FullImageFragment.class.getSimpleName();
    // Responsible to save the image URI in the bundle
    public static String imageUriKey = "imageUri";

    private String imageUriString;

    // event listener for menu items
    private ChatViewCallbacks shareListener;
    private FeedbackListener lifecycleListener;

    private void populateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater()
                .inflate(R.menu.image_context_menu, menu);

        // With an empty or null path, the share and image items keep whatever visibility the menu
        // resource gives them and get no click listener from this fragment.
        if(!TextUtils.isEmpty(imageUriString)) {
            menu.findItem(R.id.menu_item_share).setVisible(true);
            menu.findItem(R.id.menu_item_share).setOnMenuItemClickListener(this);
            menu.findItem(R.id.menu_item_image).setVisible(true);
            menu.findItem(R.id.menu_item_image).setOnMenuItemClickListener(this);
            menu.findItem(R.id.menu_item_other).setVisible(false);
        }
    }

    /**
     * Builds the fragment with the path stored under imageUriKey; onCreateView reads it back from
     * the arguments, so other ways of creating the fragment must set the same key.
     */
    public static FullImageFragment newInstance(String uri){
        Bundle bundle = new Bundle();
        bundle.putString(imageUriKey, uri);
        FullImageFragment fragment = new FullImageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    // attach listeners
    private void attachListeners() {
        // shareListener is assigned when getParentFragment() implements ChatViewCallbacks.
        // Otherwise it keeps its previous value.
        if (getParentFragment() instanceof ChatViewCallbacks){
            shareListener = (ChatViewCallbacks) getParentFragment();
        }
        // The NoOp fallback means lifecycleListener is never null once onCreate has run, so
        // onResume and onDestroy can call it without checks.
        lifecycleListener = (getParentFragment() instanceof FeedbackListener) ? (FeedbackListener) getParentFragment() : new FeedbackListener.NoOp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        attachListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater ,ViewGroup container, Bundle savedInstanceState){
        // The path is read here, before onViewCreated runs, because onViewCreated uses it for
        // logging and loading, and the context menu uses it too.
        imageUriString = getArguments().getString(imageUriKey);
        return inflater.inflate(R.layout.full_image_fragment, container, false);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        lifecycleListener.setActive(false);
    }

    @Override
    public void onResume(){
        super.onResume();
        lifecycleListener.setActive(true);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Returns before the keyboard, menu and image setup if the fragment is no longer attached
        // to an activity.
        if (getActivity() == null) {return;}

        SdkLogger.debug(logTag, "onViewCreated: ImageUriString: " + imageUriString);
        // Hides any soft keyboard still open from the conversation screen so it does not cover the
        // full-screen image.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        ImageView imageView = view.findViewById(R.id.full_image_view);

        // Registering this listener makes a long press on the image open the menu that
        // populateContextMenu fills.
        imageView.setOnCreateContextMenuListener((menu, v, menuInfo) -> populateContextMenu(menu, v, menuInfo));

        ViewCompat.setAccessibilityDelegate(imageView, new AccessibilityDelegateCompat() {
            @Override
            public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onPopulateAccessibilityEvent(host, event);


                // These are set after the super call so they win: the view is not clickable but
                // is long-clickable, which matches the long press that opens the context menu.
                host.setClickable(false);
                host.setLongClickable(true);
            }
        });

        // The path is loaded as a local File, not a URL. On success the spinner is hidden and the
        // image shown. On error only the spinner is hidden, so the image view keeps the visibility
        // the layout gives it.
        PicassoProvider.getInstance(requireContext())
                .load(new File(imageUriString))
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        view.findViewById(R.id.full_image_loading).setVisibility(View.GONE);
                        view.findViewById(R.id.full_image_view).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Exception e) {
                        view.findViewById(R.id.full_image_loading).setVisibility(View.GONE);
                    }
                });
    }

    // on context menu item clicked

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true when one of the two items is handled. Any other item returns false so
        // normal menu handling continues.
        if (item.getItemId() == R.id.menu_item_share) {
            shareListener.onImageAction(imageUriString, ChatViewCallbacks.ImageAction.SHARE);
            return true;
        }

        if (item.getItemId() == R.id.menu_item_image) {
            shareListener.onImageItemSelected(imageUriString);
            return true;
        }
        return false;
    }
}
