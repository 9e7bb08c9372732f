/*
 * Shows a secured web form in a WebView, using the URL, invitation id and title passed as
 * arguments, and reports its progress through the session controller's form records. The page
 * calls onPCIMessage on the JavaScript bridge object named "android" with a JSON state. "viewed"
 * marks the form viewed. "submit" stores the token, sends the submission and closes. "error" and
 * "aborted" mark that status and show the exit dialog, as does any other state. The screen
 * orientation is locked in onStart and restored on close, and closing is delegated to the
 * FeedbackListener chosen in onAttach. formState is shared between the bridge and the abort
 * handler.
 */
package com.evdedex.infra.messaging_ui.fragment;

import com.evdedex.infra.messaging_ui.R;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;


import app.sdk.api.model.state.DeliveryStatus;
import sdk.core.infra.log.SdkLogger;
import sdk.core.messaging.SessionManager;
import sdk.modules.messaging.forms.Form;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment that handles the secured form flow.
 */
public class SecuredFormFragment extends Fragment {

    private String url;
    private String invitationId;
    private String formTitle;
    private WebView webView;
    private String formState = null;
    /**
     * Marks that no original requested orientation has been recorded yet; holdCurrentOrientation
     * replaces it only while it still holds this marker.
     */
    private int oldOrientation = -9999;

    private FeedbackListener controller;

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkLogger.debug("SecuredFormFragment", "On Create");
        // Requires arguments with the keys "url", "invitation_id" and "form_title"; invitationId
        // is later used to find the form record in every status update.
        url =  getArguments().getString("url");
        invitationId =  getArguments().getString("invitation_id");
        formTitle =  getArguments().getString("form_title");
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        SdkLogger.debug("SecuredFormFragment", "onActivityCreated");
        View view = inflater.inflate(R.layout.secured_form_fragment,container,false);
        webView = view.findViewById(R.id.secured_form_web_view);
        // The URL is read again from the arguments here, so the value loaded below always comes
        // from the arguments even if the view is re-created.
        url =  getArguments().getString("url");
        SdkLogger.debug("SecuredFormFragment", "Url = " + url);
        webView.getSettings().setJavaScriptEnabled(true);
        // Forced dark is switched on only when both boolean resources are true, and is switched
        // off explicitly otherwise, so neither the system nor the page theme decides it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // force dark mode is supported since Android 29
            if (getResources().getBoolean(R.bool.is_dark_mode) && getResources().getBoolean(R.bool.web_view_force_dark)) {
                webView.getSettings().setForceDark(WebSettings.FORCE_DARK_ON);
            } else {
                webView.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
            }
        }
        // Exposes a WebAppInterface instance to page scripts as window.android. Only its
        // @JavascriptInterface method, onPCIMessage, can be called from the page.
        webView.addJavascriptInterface(new WebAppInterface(), "android");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                int sdk = Build.VERSION.SDK_INT;
                SdkLogger.debug("SecuredFormFragment", "onPageFinished sdk - " + sdk);
                if (sdk >= Build.VERSION_CODES.KITKAT) {

                    // Logs the whole loaded document as HTML by wrapping the root element's
                    // innerHTML in html tags.
                    webView.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();", s -> SdkLogger.debugTagged("SecuredFormFragment", "HTML", s));
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                super.onReceivedError(view, request, error);
                SdkLogger.info("SecuredFormFragment", "PCI receive  error: " + error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

                super.onReceivedHttpError(view, request, errorResponse);
                SdkLogger.info("SecuredFormFragment", "PCI receive http error: " + errorResponse);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                SdkLogger.info("SecuredFormFragment", "PCI receive  redirect: " + url);
                // Returning false lets the WebView follow every redirect itself; this override
                // only logs the target.
                return false;
            }
        });
        webView.loadUrl(url);

        // Setting a listener makes the root view clickable, so taps land on it instead of reaching
        // views behind the form.
        view.setOnClickListener(v -> {
            //Avoid taps.
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start. The original orientation is captured only on the first call, so
        // later restarts do not overwrite it with the already-locked value.
        holdCurrentOrientation();
    }

    /**
     * The neutral button aborts through onAbortDialogClick. The negative button only dismisses the
     * dialog and leaves the form open. The method always returns true.
     */
    public boolean showExitDialog(){
        AlertDialog dialog = new AlertDialog.Builder(super.getContext(), R.style.dialog_theme)
                .create();
        dialog.setTitle(getString(R.string.secured_form_exit_title));
        dialog.setMessage(getString(R.string.secured_form_exit_message));

        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.secured_form_exit_abort), (clicked, which) -> onAbortDialogClick(clicked,which));
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.secured_form_exit_cancel), (clicked, which) -> clicked.dismiss());

        dialog.show();
        return true;
    }

    public boolean closeForm(){
        // Calls arrive from the WebView's JavaScript bridge thread, so the close is posted to the
        // UI thread, where orientation and fragment changes must happen.
        getActivity().runOnUiThread(() -> closeFormOnUiThread());
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SdkLogger.debug("SecuredFormFragment", "onActivityCreated");
        // Safe to dereference because onAttach runs before onActivityCreated and always assigns
        // either the parent or a NoOp.
        controller.showTitle(true, formTitle);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        controller = (getParentFragment() instanceof FeedbackListener) ? (FeedbackListener) getParentFragment() : new FeedbackListener.NoOp();
    }

    public class WebAppInterface {

        @JavascriptInterface
        public void onPCIMessage(final String message) {
            try {
                // An input like {"state":"submit","token":"t","gatewayDomain":"d"} takes the
                // submit branch. Any key read with getString that is missing throws JSONException,
                // which is only logged below, so no status change or dialog follows.
                JSONObject messageJson = new JSONObject(message);
                formState = messageJson.getString("state");
                SdkLogger.debug("WebAppInterface", "the state is: "+ formState);

                // The states are matched ignoring case, so "Viewed" and "SUBMIT" are accepted as
                // well.
                if(formState.equalsIgnoreCase("viewed")){
                    sendViewedStatus();
                }
                else if(formState.equalsIgnoreCase("submit")){
                    String token = messageJson.getString("token");
                    String gatewayDomain = messageJson.getString("gatewayDomain");
                    // The token is stored on the form record found by invitationId before the
                    // submission for the same id is sent.
                    SessionManager.getInstance().getController().messages.forms.getForm(invitationId).setToken(token);
                    SessionManager.getInstance().getController().sendFormSubmission(invitationId);
                    closeForm();
                }
                else if(formState.equalsIgnoreCase("error")){
                    String errorReason = messageJson.getString("errorReason");
                    SessionManager.getInstance().getController().messages.forms.getForm(invitationId).setStatus(Form.Status.ERROR);
                    // The form's own status and its delivery status are both set to ERROR on the
                    // same record.
                    SessionManager.getInstance().getController().messages.updateFormStatus(
                            SessionManager.getInstance().getController().messages.forms.getForm(invitationId),
                            DeliveryStatus.ERROR);
                    // The dialog must be built and shown on the UI thread, not the bridge thread
                    // this method runs on.
                    getActivity().runOnUiThread(SecuredFormFragment.this::showExitDialog);
                }
                else if(formState.equalsIgnoreCase("aborted")){
                    SessionManager.getInstance().getController().messages.forms.getForm(invitationId).setStatus(Form.Status.ABORTED);
                    SessionManager.getInstance().getController().messages.updateFormStatus(
                            SessionManager.getInstance().getController().messages.forms.getForm(invitationId),
                            DeliveryStatus.ABORTED);
                    getActivity().runOnUiThread(SecuredFormFragment.this::showExitDialog);
                }
                else{
                    SdkLogger.warn("WebAppInterface", "Couldn't parse the response");
                    // Unknown states still leave formState set, so a later abort from the dialog
                    // does not send the viewed status.
                    getActivity().runOnUiThread(SecuredFormFragment.this::showExitDialog);
                }
            }
            catch(JSONException e){
                SdkLogger.error("WebAppInterface", "Exception while parsing json.", e);
            }
        }
    }

    /**
     * Marks the form viewed in two places: the form object's status and the message delivery
     * status.
     */
    private void sendViewedStatus(){
        SessionManager.getInstance().getController().messages.forms.getForm(invitationId).setStatus(Form.Status.VIEWED);
        SessionManager.getInstance().getController().messages.updateFormStatus(
                SessionManager.getInstance().getController().messages.forms.getForm(invitationId),
                DeliveryStatus.VIEWED);
    }

    private void holdCurrentOrientation(){
        int config = getResources().getConfiguration().orientation;
        SdkLogger.debug("SecuredFormFragment", "holdCurrentOrientation: config = "+
                ( (config == Configuration.ORIENTATION_PORTRAIT) ?
                        "Configuration.ORIENTATION_PORTRAIT": "Configuration.ORIENTATION_LANDSCAPE"));

        // Logs the activity's current requested orientation before it is captured.
        SdkLogger.debug("SecuredFormFragment", "holdCurrentOrientation: old orientation = "+ this.getActivity().getRequestedOrientation());

        // Example: the activity starts at the marker value and requests an unspecified
        // orientation; the first onStart stores that request, and later onStart calls keep it
        // after the screen has been locked to portrait.
        if(oldOrientation == -9999){
            oldOrientation = this.getActivity().getRequestedOrientation();
        }

        SdkLogger.debug("SecuredFormFragment", "holdCurrentOrientation: Getting old orientation: "+ oldOrientation);

        // Any configuration that is neither portrait nor landscape leaves the requested
        // orientation unchanged. The log above still prints landscape for it.
        if(config == Configuration.ORIENTATION_PORTRAIT){
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if(config == Configuration.ORIENTATION_LANDSCAPE){
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void onAbortDialogClick(DialogInterface dialog, int which){
        dialog.dismiss();
        // A null formState means the page never reported a state, so the form is marked viewed
        // before closing.
        if(formState == null){
            sendViewedStatus();
        }
       closeForm();
    }

    private void closeFormOnUiThread(){
            // The orientation is restored before the controller closes the form, while
            // getActivity() still returns the host.
            restoreOriginalOrientation();
            controller.close();
    }

    private void restoreOriginalOrientation(){
        SdkLogger.debug("SecuredFormFragment", "restoreOriginalOrientation: oldOrientation = "+ oldOrientation);
        // Sets back the value captured on the first onStart. If onStart never ran, the marker
        // value itself is passed.
        this.getActivity().setRequestedOrientation(oldOrientation);
    }
}
