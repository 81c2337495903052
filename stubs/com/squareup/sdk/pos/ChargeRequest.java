// Stand-in for the Square Point of Sale SDK's ChargeRequest (com.squareup.sdk:point-of-sale-sdk),
// the payment app's SDK, not served here: an amount in the currency's smallest unit, and the
// Success and Error that PosClient reads back from the app's result.
package com.squareup.sdk.pos;

public final class ChargeRequest {
    public final int totalAmount;
    public final CurrencyCode currencyCode;

    private ChargeRequest(int totalAmount, CurrencyCode currencyCode) {
        this.totalAmount = totalAmount;
        this.currencyCode = currencyCode;
    }

    /**
     * Only the amount and currency are held here; the SDK's builder also offers options such as a
     * note, tender types and auto return, which this stub lacks.
     */
    public static final class Builder {
        private final int totalAmount;
        private final CurrencyCode currencyCode;

        public Builder(int totalAmount, CurrencyCode currencyCode) {
            this.totalAmount = totalAmount;
            this.currencyCode = currencyCode;
        }

        public ChargeRequest build() {
            return new ChargeRequest(totalAmount, currencyCode);
        }
    }

    public static class Success {
        public final String clientTransactionId;
        public final String serverTransactionId;

        public Success(String clientTransactionId, String serverTransactionId) {
            this.clientTransactionId = clientTransactionId;
            this.serverTransactionId = serverTransactionId;
        }
    }

    public static class Error {
        public final ErrorCode code;
        public final String debugDescription;

        public Error(ErrorCode code, String debugDescription) {
            this.code = code;
            this.debugDescription = debugDescription;
        }
    }

    public enum ErrorCode {
        CUSTOMER_MANAGEMENT_NOT_SUPPORTED, DISABLED, GIFT_CARDS_NOT_SUPPORTED, ILLEGAL_LOCATION_ID,
        INSUFFICIENT_CARD_BALANCE, INVALID_CUSTOMER_ID, INVALID_REQUEST, NO_EMPLOYEE_LOGGED_IN,
        NO_NETWORK, NO_RESULT, TRANSACTION_ALREADY_IN_PROGRESS, TRANSACTION_CANCELED,
        UNAUTHORIZED_CLIENT_ID, UNEXPECTED, UNSUPPORTED_API_VERSION, USER_NOT_ACTIVATED,
        USER_NOT_LOGGED_IN
    }
}
