/*
 * Maps numeric trade request codes to request definitions, and lets each definition build its
 * matching response. The constructor registers every code with a RequestDefinition that holds a
 * service path and a format number, and every registration uses the POST constructor. At send time
 * a definition turns numeric parameter ids into wire names through paramName. It encodes the
 * parameters in encode after setting the cipher and key parameter. It passes the request code to
 * ResponseFactory to get an empty Response of the right type.
 */
package com.valletro.trade.request;

import com.valletro.trade.Response;
import com.valletro.trade.response.ResponseFactory;

/**
 * Registers the trade service requests together with their
 * {@code RequestDefinition}.
 *
 */
public final class TradeRequests extends RequestRegistry {

    /**
     * Definition of a trade service request, sent with encrypted parameters.
     */
    private static final class RequestDefinition extends RequestDefinitionBase {

        /**
         * Fixes the HTTP method to POST, so new RequestDefinition("heartbeat", 0) is the same as
         * passing path "heartbeat", method "POST" and format 0.
         */
        protected RequestDefinition(String path, int format) {
            this(path, "POST", format);
        }

        /**
         * Instantiates a new Request definition.
         *
         * @param path the path
         * @param method the HTTP method
         * @param format the format
        */
        protected RequestDefinition(String path, String method, int format) {
            super(path, method, format);
        }

        /* (non-Javadoc)
         * @see com.valletro.trade.request.RequestDefinitionBase#createResponse(short)
         */
        @Override
        public Response createResponse(short requestCode) {
            // Goes through the shared ResponseFactory instance, so the response type depends only
            // on the request code; a code the factory has no branch for yields null.
            return ResponseFactory.getInstance().createResponse(requestCode);
        }

        /**
         * Returns the request parameter name of the given parameter id.
         *
         * @param id the parameter id
         * @return the parameter name, or null if unknown
         */
        public String paramName(int id) {
            // Ids are sparse and fall in three ranges, 0 to 61, 100 to 200 and 601 to 609, and the
            // case order does not matter. Any id not listed returns null so the caller can tell it
            // is unknown. Example: id 151 gives "product_code" and id 7 gives null.
            switch (id) {
                case 2:
                    return "lang";
                case 0:
                    return "client_acc_code";
                case 1:
                    return "password";
                case 102:
                    return "qty";
                case 101:
                    return "price";
                case 151:
                    return "product_code";
                case 100:
                    return "order_no";
                case 602:
                    return "amount";
                case 150:
                    return "bs_flag";
                case 601:
                    return "ccy";
                case 3:
                    return "exchange_code";
                case 604:
                    return "bank_code";
                case 605:
                    return "bank_acc";
                case 603:
                    return "remark";
                case 26:
                    return "old_pwd";
                case 27:
                    return "new_pwd";
                case 606:
                    return "fromDate";
                case 153:
                    return "condition_code";
                case 154:
                    return "trigger_price";
                case 152:
                    return "order_type";
                case 162:
                    return "enableApprovalWarning";
                case 200:
                    return "order_status";
                case 29:
                    return "token";
                case 609:
                    return "loan_ratio";
                case 20:
                    return "input_channel";
                case 61:
                    return "aa_compatible_version";
                case 50:
                    return "log_login";
                case 608:
                    return "close_time";
                case 51:
                    return "log_login_remark";
                case 54:
                    return "session_id";
                case 55:
                    return "encoded_password";
                case 607:
                    return "toDate";
                default:
                    return null;
            }
        }

        /* (non-Javadoc)
         * @see com.valletro.trade.request.RequestDefinitionBase#encode(java.lang.String)
         */
        @Override
        public String encode(String source) {
            // Both values are set on every call and before delegating, so super.encode always runs
            // with this cipher and key parameter even if they were changed since the previous
            // call.
            setCipher("BlowFishECB");
            setParameter("encryptionKey", "ENCRYPTION_KEY_PLACEHOLDER");
            return super.encode(source);
        }

        /* (non-Javadoc)
         * @see com.valletro.trade.request.RequestDefinitionBase#paramName(short, int)
         */
        @Override
        public String paramName(short requestCode, int id) {
            // The request code is ignored: every request in this registry shares one id-to-name
            // table.
            return paramName(id);
        }

        /* (non-Javadoc)
         * @see com.valletro.trade.request.RequestDefinitionBase#setParameter(String, Object)
         */
        @Override
        public void setParameter(String key, Object value) {
            // Forwards unchanged; encode relies on it to store the key parameter before each
            // encoding.
            super.setParameter(key, value);
        }

        /* (non-Javadoc)
         * @see com.valletro.trade.request.RequestDefinitionBase#setCipher(java.lang.String)
        */
        @Override
        public void setCipher(String cipherName) {
            // Forwards unchanged; encode calls it with the cipher name before each encoding.
            super.setCipher(cipherName);
        }
    }

    /**
     * Instantiates a new Trade requests.
     */
    public TradeRequests() {
        // Registration runs in the constructor, so each new TradeRequests starts with the full
        // table. Each code should also have a branch in ResponseFactory.createResponse, or its
        // response comes back null. The format argument passes unchanged to RequestDefinitionBase:
        // 2 is used only by getSingleOrder, 1 by most enquiries, and 0 by the rest.
        register((short) 506, new RequestDefinition("getSpreadTable", 0));
        register((short) 500, new RequestDefinition("loginAuthen", 0));
        register((short) 524, new RequestDefinition("secLoginAuthen", 0));
        register((short) 501, new RequestDefinition("PlaceOrder", 0));
        register((short) 502, new RequestDefinition("UpdateOrder", 0));
        register((short) 503, new RequestDefinition("CancelOrder", 0));
        register((short) 505, new RequestDefinition("getSingleOrder", 2));
        register((short) 504, new RequestDefinition("getTodayOrder", 1));
        register((short) 507, new RequestDefinition("getCashInfo", 0));
        register((short) 508, new RequestDefinition("getCashInfoByCurrency", 1));
        register((short) 509, new RequestDefinition("getPosition", 1));
        register((short) 510, new RequestDefinition("ExchangeEnq", 1));
        register((short) 511, new RequestDefinition("getCurrencyRateEnq", 1));
        register((short) 513, new RequestDefinition("changePassword", 0)); // Reqt Code: 513
        register((short) 515, new RequestDefinition("sessionCheck", 0));
        register((short) 516, new RequestDefinition("getSessionStatus", 0));
        register((short) 523, new RequestDefinition("getSecSessionStatus", 0));
        register((short) 1000, new RequestDefinition("heartbeat", 0));
        /* ** Cash I/O ** */
        register((short) 600, new RequestDefinition("cashIn", 0));
        register((short) 601, new RequestDefinition("cashOut", 0));
        register((short) 602, new RequestDefinition("cashIo", 1));
        register((short) 603, new RequestDefinition("getBCAN", 0));
        /* ** IPO ** */
        register((short) 606, new RequestDefinition("IPOMasterEnq", 1));
        register((short) 607, new RequestDefinition("IPOAdd", 0));
        register((short) 608, new RequestDefinition("IPOEnq", 1));
        register((short) 609, new RequestDefinition("IPOCancel", 0));
    }

}
