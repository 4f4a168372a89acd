/*
 * Holds one process's currency, the method an alias request registers and its ordered form
 * parameters; add and setBillingData both put their values into that parameter map through
 * PaymentGateway.add.
 */
package ch.datatrans.payment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of a process that every request to the payment server carries.
 */
final class RequestData
{
    /** The currency code. */
    final String currency;

    /** The method that an alias request registers. */
    final PaymentMethod aliasMethod;

    /** The form parameters. */
    final Map<String, List<String>> parameters = new LinkedHashMap<>();

    /** Whether the completion is not announced. */
    private final boolean silent;

    /**
     * Inits the data.
     * @param currency The currency code.
     * @param aliasMethod The method that an alias request registers, or null.
     * @param silent Whether the completion is not announced.
     */
    RequestData(final String currency, final PaymentMethod aliasMethod, final boolean silent)
    {
        this.currency = currency;
        this.aliasMethod = aliasMethod;
        this.silent = silent;
    }

    /**
     * Adds a form parameter; a null value is left out.
     * @param name The name.
     * @param value The value.
     */
    void add(final String name, final Object value)
    {
        // The map is a LinkedHashMap, so the form keeps its names in the order they were first
        // added.
        PaymentGateway.add(this.parameters, name, value);
    }

    void setBillingData(final String billingData)
    {
        add(PaymentGateway.BILLING_DATA, billingData);
    }

    /**
     * The flag is fixed at construction, and nothing in this class changes it.
     */
    boolean isSilent()
    {
        return this.silent;
    }
}
