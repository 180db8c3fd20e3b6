/*
 * Chooses the Response implementation for a request code. getInstance creates one shared factory
 * on first use. createResponse compares the code against a fixed list and returns a new, empty
 * object on each call, for the caller to load. Codes not in the list return null. Several codes
 * share a type: many acknowledgements map to StatusResponse, several login and account codes to
 * AccountInfoResponse, and both session status codes to SessionStatusResponse.
 */
package com.valletro.trade.response;

import com.valletro.trade.Response;
import com.valletro.trade.ResponseProvider;

/**
 * <p>
 * This class is a factory to create instance of {@code Response} according
 * to the request code.
 * </p>
 *
 */
public class ResponseFactory implements ResponseProvider {

    /**
     * The field is typed as ResponseProvider, so only the interface methods are reachable through
     * getInstance.
     */
    private static ResponseProvider instance;

    /**
     * Returns instance of {@code ResponseFactory}.
     *
     * @return the single instance of ResponseFactory
     */
    public static ResponseProvider getInstance() {
        // The first call builds the factory, and later calls return the same object.
        if (null == instance) {
            instance = new ResponseFactory();
        }
        return instance;
    }

    /* ** (non-Javadoc)
     * @see com.valletro.trade.ResponseProvider#createResponse(short)
     */
    @Override
    public Response createResponse(short requestCode) {
        // Each branch creates a new object, so no two requests share a response; because every
        // code appears once, the branch order does not change the result. Example: 508 gives a
        // CurrencyCashResponse.
        if (500 == requestCode) {
            return new AccountInfoResponse();  // login
        }
        else if (525 == requestCode) {
            return new AccountInfoResponse();
        }
        else if (515 == requestCode) {
            return new SessionIdResponse();
        }
        else if (516 == requestCode) {
            return new SessionStatusResponse();
        }
        else if (523 == requestCode) {
            return new SessionStatusResponse();
        }
        else if (524 == requestCode) {
            return new AccountInfoResponse();
        }
        else if (526 == requestCode) {
            return new AccountInfoResponse();
        }
        else if (605 == requestCode) {
            return new StatusResponse();
        }
        else if (527 == requestCode) {
            return new StatusResponse();
        }
        else if (528 == requestCode) {
            return new StatusResponse();
        }
        else if (512 == requestCode) {
            return new StatusResponse();
        }
        else if (513 == requestCode) {
            return new StatusResponse();
        }
        else if (506 == requestCode) {
            return new SpreadTableResponse();
        }
        else if (501 == requestCode) {
            return new PlaceOrderResponse();
        }
        else if (502 == requestCode) {
            return new StatusResponse();
        }
        else if (503 == requestCode) {
            return new StatusResponse();
        }
        else if (504 == requestCode) {
            // 504 uses TodayOrderResponse, while 505 below uses OrderResponse.
            return new TodayOrderResponse();
        }
        else if (507 == requestCode) {
            return new CashInfoResponse();
        }
        else if (508 == requestCode) {
            return new CurrencyCashResponse();
        }
        else if (509 == requestCode) {
            return new PositionResponse();
        }
        else if (511 == requestCode) {
            return new CurrencyRateResponse();
        }
        else if (510 == requestCode) {
            return new ExchangeListResponse();
        }
        else if (505 == requestCode) {
            return new OrderResponse();
        }
        else if (514 == requestCode) {
            return new ExchangeRateResponse();
        }
        else if (1000 == requestCode) {
            return new StatusResponse();
        }
        else if (517 == requestCode) {
            // 517 gives the same execution type that OrderResponse.getTrades builds for its nested
            // rows.
            return new OrderExecutionResponse();
        }
        else if (518 == requestCode) {
            return new CreditLimitResponse();
        }
        else if (519 == requestCode) {
            return new MarketDataResponse();
        }
        /* ** Cash I/O ** */
        else if (600 == requestCode) {
            return new StatusResponse();
        }
        else if (601 == requestCode) {
            return new StatusResponse();
        }
        else if (602 == requestCode) {
            return new CashIoResponse();
        }
        else if (603 == requestCode) {
            return new TextResponse();
        }
        /* ** IPO ** */
        else if (606 == requestCode) {
            return new IpoMasterResponse();
        }
        else if (607 == requestCode) {
            return new StatusResponse();
        }
        else if (608 == requestCode) {
            return new IpoEnquiryResponse();
        }
        else if (609 == requestCode) {
            return new StatusResponse();
        }
        else if (604 == requestCode) {
            // 604 returns an AccountInfoResponse and sits after the IPO branches, apart from the
            // other account codes.
            return new AccountInfoResponse();
        }
        // Any code not listed, 999 for example, returns null, and RequestDefinition.createResponse
        // passes that null on to its caller.
        return null;
    }
}
