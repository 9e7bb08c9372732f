package sdk.core.infra;

import android.os.Parcel;
import android.os.Parcelable;

import sdk.chat.infra.BadArgumentException;
import sdk.chat.infra.CampaignInfo;

/**
 * How the conversation screen shows a brand's conversation: read-only shows it without the input,
 * and the campaign (if any) is the one the conversation comes from. No caller names a
 * conversation, so its id is null.
 */
public class ConversationViewParams implements Parcelable {

    public static final Creator<ConversationViewParams> CREATOR = new Creator<ConversationViewParams>() {
        @Override
        public ConversationViewParams createFromParcel(Parcel in) {
            ConversationViewParams params = new ConversationViewParams(in.readInt() != 0);
            if (in.readInt() != 0) {
                try {
                    params.setCampaignInfo(new CampaignInfo((Long) in.readValue(Long.class.getClassLoader()),
                            (Long) in.readValue(Long.class.getClassLoader()), in.readString(), in.readString(),
                            in.readString(), in.readString()));
                } catch (BadArgumentException e) {
                    throw new IllegalStateException(e);
                }
            }
            return params;
        }

        @Override
        public ConversationViewParams[] newArray(int size) {
            return new ConversationViewParams[size];
        }
    };

    private final boolean readOnly;
    private CampaignInfo campaignInfo;

    public ConversationViewParams(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public String getConversationId() {
        return null;
    }

    public void setCampaignInfo(CampaignInfo campaignInfo) {
        this.campaignInfo = campaignInfo;
    }

    public CampaignInfo getCampaignInfo() {
        return campaignInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The read-only flag, then whether a campaign follows and its six fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(readOnly ? 1 : 0);
        dest.writeInt(campaignInfo != null ? 1 : 0);
        if (campaignInfo != null) {
            dest.writeValue(campaignInfo.getCampaignId());
            dest.writeValue(campaignInfo.getEngagementId());
            dest.writeString(campaignInfo.getConnectorId());
            dest.writeString(campaignInfo.getContextId());
            dest.writeString(campaignInfo.getEntryPoint());
            dest.writeString(campaignInfo.getEntryLabel());
        }
    }
}
