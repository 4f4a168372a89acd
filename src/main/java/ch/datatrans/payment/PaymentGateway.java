/*
 * Turns a process's request data and payment methods into a form for the server's authorize
 * address, and posts it. The base URL comes from a system property, or else from the production or
 * test server. The success, cancel and error URLs are built from it and travel in every form. The
 * currency variant of createForm prepares the form that PaymentProcess hands to the page.
 * submitRegistration posts a form itself, pins the certificate first when asked, and parses the
 * line-based answer into an AuthResponse or a BusinessException.
 */
package ch.datatrans.payment;

import app.net.pinning.HttpUtils;
import app.net.pinning.SslPinning;
import ch.datatrans.payment.android.Constants;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Builds the forms for the payment server and sends them.
 */
final class PaymentGateway
{
    /** The system property that sets the payment server's base URL. */
    static final String SERVER_PROPERTY = "ch.datatrans.payment.server";

    /** The payment server's base URLs for production and for testing. */
    static final String PRODUCTION_SERVER = "https://pay.example.com";
    static final String TEST_SERVER = "https://pay.sandbox.example.com";

    /** Names of form parameters and answer fields. */
    static final String ALIAS = "alias";
    /**
     * These names serve both as form parameters and as keys of the parsed answer fields that
     * AuthResponse and PaymentProcess read.
     */
    static final String TRANSACTION_ID = "transactionId";
    static final String TOKEN = "token";
    static final String MASKED_NUMBER = "maskedCC";
    static final String BILLING_DATA = "billingData";
    /**
     * An answer that contains this field is a decline, whatever else it holds.
     */
    private static final String ERROR = "error";

    /** The form encoding and its content type. */
    private static final String ENCODING = "UTF-8";
    /**
     * The form body is sent as UTF-8 form-urlencoded, and the answer is read as UTF-8 too.
     */
    private static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

    /** The base URL. */
    final String baseUrl;

    /** Whether the test server is used. */
    private final boolean testing;

    /** Whether the server's certificate is pinned. */
    private final boolean certificatePinning;

    /**
     * Inits the gateway.
     * @param testing Whether the test server is used.
     * @param certificatePinning Whether the server's certificate is pinned.
     */
    PaymentGateway(final boolean testing, final boolean certificatePinning)
    {
        // The property wins over both servers, and testing only picks the default. ExampleRunner
        // sets it to its stub's URL, so all the URLs below then start there.
        this.baseUrl = System.getProperty(SERVER_PROPERTY, testing ? TEST_SERVER : PRODUCTION_SERVER);
        this.testing = testing;
        this.certificatePinning = certificatePinning;
    }

    /**
     * Creates the payment page's form for the given currency.
     * @param merchantId The merchant id.
     * @param data The request data.
     * @param currency The currency code.
     * @param referenceId The merchant's reference number.
     * @return The form.
     */
    FormData createForm(final String merchantId, final RequestData data, final String currency, final String referenceId)
    {
        // This form has only the shared parameters and no payment method.
        return new FormData(this.baseUrl + "/authorize", createParameters(merchantId, data, currency, referenceId), ENCODING);
    }

    /**
     * Creates the form for the given payment methods.
     * @param merchantId The merchant id.
     * @param data The request data.
     * @param methods The payment methods.
     * @param referenceId The merchant's reference number.
     * @return The form.
     */
    FormData createForm(final String merchantId, final RequestData data, final List<PaymentMethod> methods, final String referenceId)
    {
        // Uses data.currency and ignores any other currency. Each method appends its values, so
        // two methods give two paymentmethod entries. For example, a VISA card with expiry 12/2030
        // adds paymentmethod=VISA, cardno, expm=12, expy=2030, cvv and holder.
        final Map<String, List<String>> form = createParameters(merchantId, data, data.currency, referenceId);
        for (final PaymentMethod method : methods)
        {
            add(form, "paymentmethod", method.getType());
            if (method instanceof PaymentMethodCreditCard)
            {
                final PaymentMethodCreditCard card = (PaymentMethodCreditCard) method;
                add(form, "cardno", card.number);
                add(form, "expm", card.expiryMonth);
                add(form, "expy", card.expiryYear);
                add(form, "cvv", card.cvv);
                add(form, "holder", card.holder);
            }
            // An AliasPaymentMethodCreditCard passes this test and the next, so it sends its alias
            // and then its expiry and holder. A plain card is never an alias method.
            if (method instanceof AliasPaymentMethod)
            {
                add(form, ALIAS, ((AliasPaymentMethod) method).getAlias());
            }
            if (method instanceof AliasPaymentMethodCreditCard)
            {
                final AliasPaymentMethodCreditCard card = (AliasPaymentMethodCreditCard) method;
                add(form, "expm", card.expiryMonth);
                add(form, "expy", card.expiryYear);
                add(form, "holder", card.holder);
            }
        }
        return new FormData(this.baseUrl + "/authorize", form, ENCODING);
    }

    /**
     * Registers the payment method of an alias request.
     * @param merchantId The merchant id.
     * @param data The request data.
     * @return The server's answer.
     */
    AuthResponse registerCard(final String merchantId, final RequestData data)
    {
        // A null reference leaves refno out of the form, because add skips null values.
        return submitRegistration(createForm(merchantId, data, Collections.singletonList(data.aliasMethod), null));
    }

    /**
     * Sends a form to the payment server.
     * @param form The form.
     * @return The server's answer.
     * @throws BusinessException if the server declines the request
     * @throws ConnectionException if the server cannot be reached
     */
    AuthResponse submitRegistration(final FormData form)
    {
        // Pinning runs before the request, with one of two Constants values chosen by testing. An
        // SSLException from it is rethrown wrapped in TechnicalException.
        if (this.certificatePinning)
        {
            try
            {
                SslPinning.applyPinning(this.baseUrl, this.testing ? Constants.decodedSecond : Constants.decodedFirst);
            }
            catch (final SSLException e)
            {
                throw new TechnicalException(e.getMessage(), e);
            }
        }
        final String answer;
        try
        {
            // Any IOException, from building the URL to reading the answer, becomes a
            // ConnectionException. PaymentProcess.handleError treats that as a network error and
            // offers a retry.
            answer = HttpUtils.readStream(HttpUtils.postBytes(new URL(form.getUrl()), CONTENT_TYPE, form.getBody()), ENCODING);
        }
        catch (final IOException e)
        {
            throw new ConnectionException(e.getMessage(), e);
        }
        // Each answer line is split at its first '=' into name and value. The value is trimmed but
        // the name is not. Lines without '=', or starting with it, are skipped, and a later
        // duplicate wins. For example, "transactionId=7\nalias=a=b" gives transactionId 7 and
        // alias "a=b".
        final Map<String, String> fields = new HashMap<>();
        for (final String line : answer.split("\n"))
        {
            final int separator = line.indexOf('=');
            if (separator > 0)
            {
                fields.put(line.substring(0, separator), line.substring(separator + 1).trim());
            }
        }
        // An error field throws even when the answer also carries a transaction id.
        if (fields.containsKey(ERROR))
        {
            throw new BusinessException(fields.get(ERROR));
        }
        return new AuthResponse(fields);
    }

    /**
     * Creates the parameters that every form carries.
     */
    private Map<String, List<String>> createParameters(final String merchantId, final RequestData data, final String currency, final String referenceId)
    {
        // LinkedHashMap keeps the parameters in insertion order: merchant, reference, currency,
        // request data, then the three URLs.
        final Map<String, List<String>> form = new LinkedHashMap<>();
        add(form, "merchantId", merchantId);
        add(form, "refno", referenceId);
        add(form, "currency", currency);
        for (final Map.Entry<String, List<String>> parameter : data.parameters.entrySet())
        {
            // put replaces an earlier entry of the same name, so request data can override
            // merchantId, refno or currency. Each list is copied, so the paymentmethod values that
            // createForm adds later never reach RequestData's own lists.
            form.put(parameter.getKey(), new ArrayList<>(parameter.getValue()));
        }
        add(form, "successUrl", getSuccessUrl());
        add(form, "cancelUrl", getCancelUrl());
        add(form, "errorUrl", getErrorUrl());
        return form;
    }

    /**
     * Each of the three URLs is baseUrl plus a fixed path, so with base B the cancel URL is
     * B/cancel. ExampleRunner loads that URL into the page to act out a cancel.
     */
    String getSuccessUrl()
    {
        return this.baseUrl + "/success";
    }

    String getCancelUrl()
    {
        return this.baseUrl + "/cancel";
    }

    String getErrorUrl()
    {
        return this.baseUrl + "/error";
    }

    /**
     * Adds a form parameter; a null value is left out.
     * @param form The form.
     * @param name The name.
     * @param value The value.
     */
    static void add(final Map<String, List<String>> form, final String name, final Object value)
    {
        // String.valueOf gives an enum's name and a boolean's true or false. A repeated name adds
        // to its list rather than replacing it.
        if (value != null)
        {
            form.computeIfAbsent(name, key -> new ArrayList<>()).add(String.valueOf(value));
        }
    }
}
