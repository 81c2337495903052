// Stand-in for SumUp's SumUpPayment (com.sumup:merchant-api), the payment app's SDK, not served
// here. Currency lists currencies SumUp takes, in alphabetical order; the app stores one as its
// position in values(), and its default position, 6, is EUR.
package com.sumup.merchant.api;

import java.math.BigDecimal;

public final class SumUpPayment {
    public enum Currency {
        BGN, BRL, CHF, CLP, CZK, DKK, EUR, GBP, HUF, NOK, PLN, RON, SEK, USD
    }

    final String affiliateKey;
    final BigDecimal total;
    final Currency currency;
    final String title;
    final String foreignTransactionId;

    private SumUpPayment(Builder builder) {
        affiliateKey = builder.affiliateKey;
        total = builder.total;
        currency = builder.currency;
        title = builder.title;
        foreignTransactionId = builder.foreignTransactionId;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * This builder keeps only key, total, currency, title and foreign id; SumUp's builder also
     * takes a receipt email and phone number and additional info, which this stub lacks.
     */
    public static final class Builder {
        private String affiliateKey;
        private BigDecimal total;
        private Currency currency;
        private String title;
        private String foreignTransactionId;

        private Builder() {
        }

        public Builder affiliateKey(String affiliateKey) {
            this.affiliateKey = affiliateKey;
            return this;
        }

        public Builder total(BigDecimal total) {
            this.total = total;
            return this;
        }

        public Builder currency(Currency currency) {
            this.currency = currency;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder foreignTransactionId(String foreignTransactionId) {
            this.foreignTransactionId = foreignTransactionId;
            return this;
        }

        public SumUpPayment build() {
            return new SumUpPayment(this);
        }
    }
}
