package com.elvalio.itelmobiledialer.profile.subscription;

// One credit amount that the account server offers for a top-up.
public final class CreditShare {
    private final String amount;

    public CreditShare(String amount) {
        this.amount = amount;
    }

    public final String getAmount() {
        return amount;
    }
}
