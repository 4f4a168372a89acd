/*
 * Holds per-payment settings as plain mutable fields with getters and setters and no validation.
 * The boolean flags default to false, except displayShippingDetails and enabled, which start as
 * true. The Easypay text fields start as null, and the environment getter ignores every field.
 */
package ch.datatrans.payment;

import ch.melrivel.payment.sdk.MelrivelEnvironment;

public class PaymentOptions {
    private boolean aliasOnly = false;
    private boolean autoSettlement = false;
    private boolean certificatePinning = false;
    private boolean enabled = true;

    /**
     * Because the constructor is protected, instances can only be created from this package or
     * from a subclass.
     */
    protected PaymentOptions() {
    }

    public String getEasypayTitle() {
        return easypayTitle;
    }

    /**
     * The title is stored exactly as given, including null; nothing here trims or checks it.
     */
    public void setEasypayTitle(String title) {
        this.easypayTitle = title;
    }

    public String getEasypayDescription() {
        return easypayDescription;
    }

    public void setEasypayDescription(String description) {
        this.easypayDescription = description;
    }

    public String getEasypayPaymentInfo() {
        return easypayPaymentInfo;
    }

    public void setEasypayPaymentInfo(String paymentInfo) {
        this.easypayPaymentInfo = paymentInfo;
    }

    private String easypayTitle;
    private String easypayDescription;
    private String easypayPaymentInfo;

    public boolean isAliasOnly() {
        return aliasOnly;
    }

    /**
     * Unlike the other setters, this one is package-private, so only code in ch.datatrans.payment
     * can switch alias-only mode, while isAliasOnly stays public.
     */
    void setAliasOnly(boolean aliasOnly) {
        this.aliasOnly = aliasOnly;
    }

    public boolean isDisplayShippingDetails() {
        return displayShippingDetails;
    }

    public void setDisplayShippingDetails(boolean displayShippingDetails) {
        this.displayShippingDetails = displayShippingDetails;
    }

    public boolean isRecurringPayment() {
        return recurringPayment;
    }

    public void setRecurringPayment(boolean recurringPayment) {
        this.recurringPayment = recurringPayment;
    }

    private
    boolean displayShippingDetails = true;
    private
    boolean recurringPayment = false;

    public boolean isAutoSettlement() {
        return autoSettlement;
    }

    public void setAutoSettlement(boolean autoSettlement) {
        this.autoSettlement = autoSettlement;
    }

    public boolean isCertificatePinning() {
        return certificatePinning;
    }

    public void setCertificatePinning(boolean certificatePinning) {
        this.certificatePinning = certificatePinning;
    }

    /**
     * Always returns PROD, whatever the other options are set to.
     */
    public MelrivelEnvironment getMELRIVELEnvironment() {
        return MelrivelEnvironment.PROD;
    }
}
