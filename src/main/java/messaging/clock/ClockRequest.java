/*
 * Sends a clock query over the socket and, when the reply arrives, computes local time minus
 * server time. The value is written to a ClockOffsetStore under the brand id and also set on
 * ClockUtils, so readers of either see the same figure. Parsing and handling live in the inner
 * handler returned by createResponseParser.
 */
package messaging.clock;

import com.evdedex.infra.utils.ClockUtils;

import sdk.chat.api.request.BaseRequest;
import sdk.chat.api.request.ClockProtocol;
import app.errors.ErrorCode;
import app.sdk.infra.log.Logger;
import sdk.chat.infra.network.socket.ResponseParser;
import sdk.chat.messaging.store.ClockOffsetStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for its time and keeps the difference from the local clock, per brand and
 * globally.
 */
public class ClockRequest extends BaseRequest<ClockProtocol.ClockResponse, ClockRequest> {
    private final String brandId;
    private ClockOffsetStore store;

    @Override
    protected String getRequestName() {
        return "ClockRequest";
    }

    public ClockRequest(ClockOffsetStore store, String socketUrl, String brandId) {
        super(socketUrl);
        this.brandId = brandId;
        this.store = store;
    }

    @Override
    protected String getData() {
        return new ClockProtocol().toJsonString(getRequestId());
    }

    @Override
    protected ResponseParser<ClockProtocol.ClockResponse, ClockRequest> createResponseParser() {
        return new ClockResponseHandler();
    }

    public class ClockResponseHandler extends ResponseParser<ClockProtocol.ClockResponse, ClockRequest> {
        public ClockResponseHandler() {
        }

        @Override
        public String getMessageType() {
            return ClockProtocol.ClockResponse.RESPONSE_TYPE;
        }

        @Override
        protected boolean handle(ClockProtocol.ClockResponse response) {
            // Local minus server. If the device reads 1,000,500 and the server reported 1,000,000,
            // the diff is 500, meaning the device is ahead; a device that is behind gives a
            // negative value. The time the reply spent in transit is included in the result.
            long clockDiff = System.currentTimeMillis() - response.body.time;
            Logger.INSTANCE.debug("ClockRequest", "The clock diff is " + clockDiff);
            // Saved for the brand and also set globally, so both views hold the same value.
            ClockRequest.this.store.saveClockDiff(ClockRequest.this.brandId, clockDiff);
            ClockUtils.setClockDiff(clockDiff);
            return true;
        }

        @Override
        protected ClockProtocol.ClockResponse parse(JSONObject jsonObject) {
            try {
                return new ClockProtocol.ClockResponse(jsonObject);
            } catch (JSONException e) {
                Logger.INSTANCE.error("ClockRequest", ErrorCode.ERR_000000C3, "Error parsing get clock response", e);
                return null;
            }
        }
    }
}
