package sdk.core.infra;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How the conversation screen shows a brand's conversation: read-only shows it without the input.
 */
public class ConversationViewParams implements Parcelable {

    public static final Creator<ConversationViewParams> CREATOR = new Creator<ConversationViewParams>() {
        @Override
        public ConversationViewParams createFromParcel(Parcel in) {
            return new ConversationViewParams(in.readInt() != 0);
        }

        @Override
        public ConversationViewParams[] newArray(int size) {
            return new ConversationViewParams[size];
        }
    };

    private final boolean readOnly;

    public ConversationViewParams(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(readOnly ? 1 : 0);
    }
}
