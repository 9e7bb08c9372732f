/*
 * Shows a preview of a file chosen for sending, lets the user type a caption, and passes the file
 * and caption to the messaging session when a send control is tapped. onCreate reads the brand,
 * target, URI, rotation and camera flag from the arguments. onViewCreated then works out the file
 * type, finds and styles the views and draws the preview, so the arguments must be in place before
 * the view exists. Documents get a type icon and their file name, and other files are loaded as an
 * image. A parent fragment implementing FeedbackListener is told when the preview shows and hides,
 * along with the hint for the current file type, and a camera image closed without being sent is
 * deleted in onDestroy.
 */
package com.evdedex.infra.messaging_ui.fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.utils.FileUtils;
import com.evdedex.infra.utils.PicassoProvider;
import com.evdedex.infra.utils.UriUtils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.RequestCreator;

import com.evdedex.messaging.background.filesharing.FileType;

import app.config.RuntimeConfig;
import sdk.core.infra.log.SdkLogger;
import sdk.core.messaging.SessionManager;
import sdk.core.messaging.files.FileTypeUtils;

import java.io.File;

public class CaptionPreviewFragment extends Fragment {

	/**
	 * Filled from the argument bundle in onCreate and passed unchanged to sendFileMessage;
	 * imageUri is kept as a string and parsed where a Uri is needed.
	 */
	private String brandId;
	private String targetId;
	private String imageUri;
	/**
	 * Degrees handed to Picasso's rotate for image previews; 0 when the argument is absent.
	 */
	private int imageOrientation;
	/**
	 * When true, onDestroy deletes the file at imageUri unless startFileUpload has run.
	 */
	private boolean imageFromCamera;

	private ImageView previewImage;
	private TextView fileNameView;
	private EditText captionEditText;
	private Button sendButton;
	private ImageButton imageButton;
	private TextView captionLabel;
	private FileType fileType; // To decide if previewImage will show document or image
	/**
	 * Chosen in onViewCreated by file type and sent with every visibility callback; it is still
	 * null if onDestroy runs before the view was created.
	 */
	private String captionHint;
	/**
	 * Set only by startFileUpload. It keeps onDestroy from deleting a camera image that has already been
	 * handed off for sending.
	 */
	private boolean fileUploaded;

	/**
	 * Set in onAttach to the parent fragment when it implements FeedbackListener, otherwise to a
	 * no-op listener, so callers never need a null check.
	 */
	private FeedbackListener feedbackListener;

	/**
	 * Deletes the image file at its absolute file path.
	 */
	private void deleteImageFile() {
		// FileUtils resolves the URI to a local path using the brand id; a path with no regular
		// file behind it is skipped without logging.
		String filePath = FileUtils.getFilePath(getActivity().getApplicationContext(), Uri.parse(imageUri), brandId);
		File f = new File(filePath);
		if (f.isFile()) {
			if (f.delete()) {
				SdkLogger.d("CaptionPreviewFragment", "deleteImageFile: File deleted successfully (" + filePath + ")");
			} else {
				SdkLogger.w("CaptionPreviewFragment", "deleteImageFile: Error deleting file (" + filePath + ")");
			}
		}
	}

	/**
	 * Display a preview of the file to upload.
	 * If the file is an document the application icon of that file is shown. In the general case
	 * the actual file is shown.
	 */
	private void showPreview() {
		// Documents of the four listed types get a matching icon, and any other document type
		// falls through to the generic file icon.
		if (FileTypeUtils.isDocument(fileType)) {
			int iconResource;
			switch (fileType) {
				case PDF:
					iconResource = R.drawable.icon_pdf;
					break;
				case DOCX:
					iconResource = R.drawable.icon_docx;
					break;
				case XLSX:
					iconResource = R.drawable.icon_xlsx;
					break;
				case PPTX:
					iconResource = R.drawable.icon_pptx;
					break;
				default:
					iconResource = R.drawable.icon_file;
			}
			// Wrap-content sizing shows the icon at its natural size instead of the layout's
			// preview size.
			previewImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			previewImage.setImageResource(iconResource);
			previewImage.setContentDescription(getResources().getString(R.string.caption_file_icon));
			//show file name
			String fileName = UriUtils.getFileName(Uri.parse(imageUri), getActivity());
			// When no name can be read from the URI, the name view keeps the visibility set in the
			// layout.
			if (fileName != null) {
				fileNameView.setVisibility(View.VISIBLE);
				fileNameView.setText(fileName);
			}
		} else {
			// Non-document files load through Picasso, rotated by the saved orientation, scaled to
			// fit inside the view, and replaced by the file icon if loading fails.
			RequestCreator request = PicassoProvider.getInstance(requireContext()).load(imageUri);
			request.error(R.drawable.icon_file);
			request.rotate(imageOrientation);
			request.fit();
			request.centerInside();
			// Both cache policies are disabled, so every preview reads the file fresh and leaves
			// nothing in Picasso's memory or disk cache.
			request.memoryPolicy(MemoryPolicy.NO_STORE, MemoryPolicy.NO_CACHE);
			request.networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE);
			request.into(previewImage);
		}
	}

	private void setupViews() {
		sendButton.setEnabled(true);
		imageButton.setEnabled(true);
		sendButton.setTextColor(RuntimeConfig.getColor(R.color.caption_send_button));
		imageButton.getDrawable().setColorFilter(RuntimeConfig.getColor(R.color.caption_send_button), PorterDuff.Mode.SRC_IN);

		// A boolean resource picks one of the two send controls; only the visible one gets a click
		// listener, and both lead to startFileUpload.
		if (RuntimeConfig.getBooleanValue(R.bool.caption_image_button_enabled)) {
			imageButton.setVisibility(View.VISIBLE);
			sendButton.setVisibility(View.GONE);
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startFileUpload();
				}
			});
		} else {
			imageButton.setVisibility(View.GONE);
			sendButton.setVisibility(View.VISIBLE);
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startFileUpload();
				}
			});
		}

		captionEditText.setHint(R.string.caption_hint);
		captionEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
		// Sentence capitalization and the IME multi-line flag are combined with the send action
		// set above; the field grows to at most three lines.
		captionEditText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
		captionEditText.setMaxLines(3);
		captionEditText.setTextColor(RuntimeConfig.getColor(R.color.caption_text));
		captionEditText.setHintTextColor(RuntimeConfig.getColor(R.color.caption_hint));

		captionLabel.setText(R.string.caption_label);

		setPreviewMaxWidth();
	}

	private void setPreviewMaxWidth() {
		// Caps the send button at half the screen width, so a 1080 px wide display gives a 540 px
		// limit.
		DisplayMetrics outMetrics = new DisplayMetrics();
		((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(outMetrics);
		sendButton.setMaxWidth(outMetrics.widthPixels / 2);
	}

	private void startFileUpload() {
		SdkLogger.d("CaptionPreviewFragment", "startFileUpload: uploading file...");

		// The caption is sent exactly as typed, including an empty string.
		String caption = captionEditText.getText().toString();
		SessionManager.getInstance().getMessaging().sendFileMessage(fileType, brandId, targetId, imageUri, caption, imageFromCamera);
		// Set before the back stack is popped, so the onDestroy that follows leaves the camera
		// file for the send.
		fileUploaded = true;
		getParentFragmentManager().popBackStack();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The brand, target and URI keys have no defaults and read as null when absent;
        // orientation and the camera flag fall back to 0 and false.
        Bundle args = getArguments();
        brandId = args.getString("BRAND_ID");
        targetId = args.getString("TARGET_ID");
        imageUri = args.getString("IMAGE_URI");
		imageOrientation = args.getInt("IMAGE_ORIENTATION", 0);
		imageFromCamera = args.getBoolean("IMAGE_FROM_CAMERA", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

		return inflater.inflate(R.layout.caption_preview, container, false);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Reports the hidden state to the parent, matching the visible calls made in onViewCreated
		// and onResume.
		feedbackListener.onCaptionPreviewVisibilityChanged(false, captionHint);

		// Remove a camera image that was never uploaded
		if (imageFromCamera && !fileUploaded) {
			deleteImageFile();
		}
	}

	@Override
    public void onResume() {
        super.onResume();

        // Sends the visible notice again on each resume, so the parent hears it after returning
        // from another screen.
        feedbackListener.onCaptionPreviewVisibilityChanged(true, captionHint);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

		// The file type must be known before setupViews, the hint choice and showPreview, all of
		// which follow.
		fileType = FileTypeUtils.getFileType(imageUri, getActivity());
		previewImage = view.findViewById(R.id.caption_preview_image);
		fileNameView = view.findViewById(R.id.caption_file_name);
		captionEditText = view.findViewById(R.id.caption_edit);
		// The layout's image switcher is hidden; the preview is drawn in previewImage instead.
		ImageSwitcher imageSwitcher = view.findViewById(R.id.caption_image_switcher);
		imageSwitcher.setVisibility(View.GONE);
		sendButton = view.findViewById(R.id.caption_send);
		imageButton = view.findViewById(R.id.caption_image_button);
		captionLabel = view.findViewById(R.id.caption_label);

		setupViews();
		// Documents and images get different hint strings, which the parent receives through the
		// listener.
		int hintId = FileTypeUtils.isDocument(fileType) ? R.string.caption_file_hint : R.string.caption_image_hint;
		captionHint = getString(hintId);
		feedbackListener.onCaptionPreviewVisibilityChanged(true, captionHint);

		SdkLogger.d("CaptionPreviewFragment", "onCreate: Displaying preview image with URI: " + imageUri);
		showPreview();
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Only the parent fragment is checked, never the host activity; anything else gets the
		// no-op listener.
		feedbackListener = getParentFragment() instanceof FeedbackListener ? (FeedbackListener)getParentFragment() : new FeedbackListener.NoOp();
	}
}
