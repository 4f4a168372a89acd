/*
 * Takes one payment or alias registration from start to an end state, leaving display to a
 * platform subclass through the abstract hooks. start sets STARTED and builds the gateway and
 * request data from the options and device hooks. run then works on a new thread: a registration
 * runs RegistrationTask, while a payment runs AuthorizationTask and hands any new form to the
 * page. Results come back through handleTransaction, handleError or onComplete. The tasks read and
 * change the shared fields through the static accessors. complete needs BEFORE_COMPLETION, and end
 * lets only the first of COMPLETED, CANCELED or ERROR stick.
 */
package ch.datatrans.payment;

import app.net.pinning.Validation;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * A payment or alias registration with the payment server. The platform layer shows the payment page
 * and reports its outcome through the hooks.
 */
public abstract class PaymentProcess
{
    /** Shared flag of the library's tasks. */
    static boolean enabled;

    /** The width the payment page is laid out for, and the script run on each page. */
    private static final int PAGE_WIDTH = 320;
    private static final String PAGE_SCRIPT = "user-scalable=yes";

    /** The payment, or null for an alias request. */
    private final Payment payment;

    /** The alias request, or null for a payment. */
    private final AliasRequest aliasRequest;

    /** The payment method, or null if the payment page lets the user choose. */
    private final PaymentMethod paymentMethod;

    /** The payment methods the payment page offers, or null for all. */
    private final Collection<PaymentMethod> paymentMethods;

    /** The options. */
    private final PaymentOptions paymentOptions = new PaymentOptions();

    /**
     * Null until start. It is volatile because the worker thread writes it while other threads,
     * such as ExampleRunner's polling, read it without the lock.
     */
    private volatile PaymentProcessState state;
    /**
     * Set only inside end, together with the end state, so it stays null for a completed or
     * cancelled process.
     */
    private Exception exception;
    private ProcessCallback callback;
    private PaymentGateway gateway;
    private RequestData requestData;
    private FormData formData;
    /**
     * Changed by the tasks through setProcessing. cancel calls abort only while this is true.
     */
    private boolean processing;
    private boolean running;
    /**
     * Set by the tasks through setFinished. After a registration, a true value with no end state
     * makes run show the network error. retry clears it.
     */
    private boolean finished;
    private boolean registered;
    /**
     * Read back only through isCompletionPending.
     */
    private boolean manualCompletionEnabled;
    /**
     * Read once in start, so it must be set before start to choose the test server.
     */
    private boolean testingEnabled;
    /**
     * Set through setAlias. onRegistered and onComplete pass it on.
     */
    private String alias;
    private String transactionId;
    private AliasPaymentMethodCreditCard aliasCard;
    private AliasPaymentMethod aliasPaymentMethod;

    protected PaymentProcess(final Payment payment)
    {
        this(payment, null, null, null);
    }

    protected PaymentProcess(final Payment payment, final PaymentMethod paymentMethod)
    {
        this(payment, null, paymentMethod, null);
    }

    protected PaymentProcess(final Payment payment, final Collection<PaymentMethod> paymentMethods)
    {
        this(payment, null, null, paymentMethods);
    }

    protected PaymentProcess(final AliasRequest aliasRequest)
    {
        this(null, aliasRequest, aliasRequest == null ? null : aliasRequest.getPaymentMethod(), null);
    }

    private PaymentProcess(final Payment payment, final AliasRequest aliasRequest, final PaymentMethod paymentMethod, final Collection<PaymentMethod> paymentMethods)
    {
        // payment is checked first, and aliasRequest only when payment is null, so one of the two
        // must be non-null. An alias request also switches the options to alias-only.
        Validation.requireNonNull(payment != null ? payment : aliasRequest, "payment");
        this.payment = payment;
        this.aliasRequest = aliasRequest;
        this.paymentMethod = paymentMethod;
        this.paymentMethods = paymentMethods;
        this.paymentOptions.setAliasOnly(aliasRequest != null);
    }

    // hooks of the platform layer

    protected String getUserAgent()
    {
        return null;
    }

    protected String getPlatform()
    {
        return null;
    }

    protected Map<String, String> getDeviceInfo()
    {
        return Collections.emptyMap();
    }

    protected void logDebug(final String message)
    {
    }

    protected abstract void logWarning(String message, Throwable throwable);

    protected abstract boolean isReady();

    protected abstract void hideProgress();

    protected abstract void hideProgressIfFinishing();

    protected abstract void showNetworkError(boolean cancellable);

    protected abstract void updateProgress(boolean show);

    protected abstract void abort();

    protected abstract void removeWebView();

    protected abstract void handleResponse(String url, byte[] body, int width, String script);

    protected abstract String getLanguageCode();

    /**
     * Without an override, the MELRIVEL path ends the process with ERROR through onError and
     * handleError.
     */
    protected void startMelrivelPayment(final String token, final String transactionId)
    {
        onError(new UnsupportedOperationException(PaymentMethodType.MELRIVEL.name()));
    }

    protected void startMelrivelRegistration(final String token)
    {
        // A registration has no transaction id yet, so null is passed.
        startMelrivelPayment(token, null);
    }

    /**
     * The wallet app has finished successfully; an ended process stays as it is.
     */
    protected void onComplete()
    {
        if (isEnded())
        {
            return;
        }
        // Uses the transaction id and alias stored earlier. No card data is known here, so the
        // card arguments are null.
        handleTransaction(this.transactionId, PaymentMethodType.MELRIVEL.name(), this.alias, null, null, null, null, null);
    }

    /**
     * The wallet app has failed.
     * @param exception The failure.
     */
    protected void onError(final Exception exception)
    {
        handleError(exception, null);
    }

    // public API

    /**
     * Starts the process off the calling thread.
     * @throws IllegalStateException if the process has been started before
     */
    public void start() throws IllegalStateException
    {
        // Checking and setting under the lock makes a second start fail, even when it comes from
        // another thread.
        synchronized (this)
        {
            if (this.state != null)
            {
                throw new IllegalStateException("The process has been started before.");
            }
            this.state = PaymentProcessState.STARTED;
        }
        logDebug(PaymentProcessState.STARTED.name());
        // The options and the testing flag are read here, so later changes do not affect this
        // gateway.
        this.gateway = new PaymentGateway(this.testingEnabled, this.paymentOptions.isCertificatePinning());
        final String currency = this.payment != null ? this.payment.getCurrency() : this.aliasRequest.getCurrency();
        // The method goes into the request data only for an alias request. A payment's single
        // method stays in paymentMethod.
        this.requestData = new RequestData(currency, this.aliasRequest == null ? null : this.paymentMethod, this.paymentOptions.isAliasOnly());
        // An alias request has no amount and passes null.
        this.requestData.add("amount", this.payment == null ? null : this.payment.getAmount());
        if (this.paymentMethods != null)
        {
            // Each offered method adds one more paymentmethod value.
            for (final PaymentMethod method : this.paymentMethods)
            {
                this.requestData.add("paymentmethod", method.getType());
            }
        }
        this.requestData.add("autoSettlement", this.paymentOptions.isAutoSettlement());
        this.requestData.add("recurringPayment", this.paymentOptions.isRecurringPayment());
        this.requestData.add("displayShippingDetails", this.paymentOptions.isDisplayShippingDetails());
        this.requestData.add("easypayTitle", this.paymentOptions.getEasypayTitle());
        this.requestData.add("easypayDescription", this.paymentOptions.getEasypayDescription());
        this.requestData.add("easypayPaymentInfo", this.paymentOptions.getEasypayPaymentInfo());
        this.requestData.add("language", getLanguageCode());
        this.requestData.add("useragent", getUserAgent());
        this.requestData.add("platform", getPlatform());
        // Device info entries are added under their own keys, after the fixed parameters.
        for (final Map.Entry<String, String> info : getDeviceInfo().entrySet())
        {
            this.requestData.add(info.getKey(), info.getValue());
        }
        // STARTED is reported on the calling thread before the worker thread starts.
        fireStateChanged(this);
        run();
    }

    /**
     * Cancels the process; an ended process stays as it is.
     */
    public void cancel()
    {
        // abort runs only while a task is processing and nothing has ended yet. end then makes
        // CANCELED stick, unless another end state came first.
        if (this.processing && !isEnded())
        {
            abort();
        }
        end(PaymentProcessState.CANCELED, null);
    }

    /**
     * Completes a transaction that waits for its manual completion.
     * @throws IllegalStateException if the process is not in BEFORE_COMPLETION
     */
    public void complete() throws IllegalStateException
    {
        synchronized (this)
        {
            if (this.state != PaymentProcessState.BEFORE_COMPLETION)
            {
                throw new IllegalStateException("The process is not before completion: " + this.state);
            }
            // Switching the state under the lock makes a second complete fail. The CompletionTask
            // then runs on the calling thread.
            this.state = PaymentProcessState.IN_COMPLETION;
        }
        fireStateChanged(this);
        new CompletionTask(this).run();
    }

    public PaymentProcessState getState()
    {
        return this.state;
    }

    public Exception getException()
    {
        return this.exception;
    }

    public AliasPaymentMethod getAliasPaymentMethod()
    {
        return this.aliasPaymentMethod;
    }

    public PaymentOptions getPaymentOptions()
    {
        return this.paymentOptions;
    }

    public void setManualCompletionEnabled(final boolean manualCompletionEnabled)
    {
        this.manualCompletionEnabled = manualCompletionEnabled;
    }

    public void setTestingEnabled(final boolean testingEnabled)
    {
        this.testingEnabled = testingEnabled;
    }

    public void setCallback(final ProcessCallback callback)
    {
        this.callback = callback;
    }

    // for the platform layer

    protected String getSuccessUrl()
    {
        // Valid only after start, which creates the gateway; the same holds for the two getters
        // below.
        return this.gateway.getSuccessUrl();
    }

    protected String getCancelUrl()
    {
        return this.gateway.getCancelUrl();
    }

    protected String getErrorUrl()
    {
        return this.gateway.getErrorUrl();
    }

    /**
     * Ends the process with an error; a network error first offers a retry.
     * @param exception The error.
     * @param parameters The page's parameters, or null.
     */
    protected void handleError(final Exception exception, final Map<String, String> parameters)
    {
        logWarning("The process failed; page parameters: " + parameters, exception);
        // A network error on a live process shows the retry dialog and keeps the current state, so
        // the process does not end here. Any other error, or one that arrives after the end, goes
        // to end, which ignores a process that has already ended.
        if (exception instanceof ConnectionException && !isEnded())
        {
            showNetworkError(true);
            return;
        }
        end(PaymentProcessState.ERROR, exception);
    }

    /**
     * A status message of the payment page.
     * @param status The message.
     */
    protected void updateStatus(final String status)
    {
        logDebug(status);
    }

    /**
     * Records an authorized transaction and goes on to its completion.
     * @param transactionId The transaction id.
     * @param methodId The payment method's identifier.
     * @param alias The alias of the payment method, or null.
     * @param maskedNumber The masked card number, or null.
     * @param expiryYear The card's expiry year, or null.
     * @param expiryMonth The card's expiry month, or null.
     * @param holder The card holder, or null.
     * @param parameters The page's or server's parameters, or null.
     */
    protected void handleTransaction(final String transactionId, final String methodId, final String alias, final String maskedNumber, final Integer expiryYear, final Integer expiryMonth, final String holder, final Map<String, String> parameters)
    {
        // The alias method's type is looked up from methodId by name and may be null. A masked
        // number selects the card variant, which also keeps expiry and holder.
        this.transactionId = transactionId;
        if (alias != null)
        {
            final PaymentMethodType type = PaymentMethodType.getPaymentMethodTypeByIdentifier(methodId);
            this.aliasPaymentMethod = maskedNumber == null ? new AliasPaymentMethod(type, alias)
                : new AliasPaymentMethodCreditCard(type, alias, maskedNumber, expiryMonth, expiryYear, holder);
        }
        // Runs on the caller's thread, which for record is the worker thread.
        new BeforeCompletionTask(this).run();
    }

    protected Exception createPaymentError(final int code, final PaymentMethodType type)
    {
        return new BusinessException("The payment page failed with code " + code + " for " + type);
    }

    protected Exception createError(final String message)
    {
        // Errors built here are ConnectionExceptions, so handleError offers a retry for them
        // rather than ending the process.
        return new ConnectionException(message, null);
    }

    /**
     * Runs the process again after a network error.
     */
    protected void retry()
    {
        // Clears finished so the check after a registration reflects only the new run. The
        // previous formData stays, so run submits only a newer one.
        this.finished = false;
        run();
    }

    // for the tasks

    /**
     * Returns whether the process may go on.
     * @return whether it is ready and not ended
     */
    boolean isActive()
    {
        // Needs both the platform's readiness and a state that is not an end state.
        return isReady() && !isEnded();
    }

    /**
     * @throws IllegalStateException if the process has ended
     */
    void checkState()
    {
        if (isEnded())
        {
            throw new IllegalStateException("The process has ended: " + this.state);
        }
    }

    /**
     * Called with the server's answer to the registration of an alias request.
     * @param transactionId The transaction id.
     * @param details The server's answer.
     */
    void onRegistered(final String transactionId, final Map<String, String> details)
    {
        this.transactionId = transactionId;
        // The MELRIVEL registration takes the server's token field and returns early. Recording
        // waits for onComplete.
        if (this.paymentMethod.getType() == PaymentMethodType.MELRIVEL)
        {
            startMelrivelRegistration(details.get(PaymentGateway.TOKEN));
            return;
        }
        // Any other method is recorded at once, with the alias stored through setAlias.
        record(transactionId, this.paymentMethod, this.alias, details);
    }

    void setTransactionId(final String transactionId)
    {
        this.transactionId = transactionId;
    }

    static FormData getFormData(final PaymentProcess process)
    {
        return process.formData;
    }

    static void setFormData(final PaymentProcess process, final FormData formData)
    {
        process.formData = formData;
    }

    /**
     * True only for a MELRIVEL method given at construction.
     */
    static boolean isRedirectRequired(final PaymentProcess process)
    {
        return process.paymentMethod != null && process.paymentMethod.getType() == PaymentMethodType.MELRIVEL;
    }

    /**
     * Asks the server for a wallet token and hands it to the wallet app.
     */
    static void redirect(final PaymentProcess process)
    {
        // Posts a form for the single MELRIVEL method. A decline or a network failure throws a
        // BusinessException or ConnectionException to the caller.
        final AuthResponse response = process.gateway.submitRegistration(process.gateway.createForm(getMerchantId(process), process.requestData, Collections.singletonList(process.paymentMethod), getReferenceId(process)));
        process.transactionId = response.getTransactionId();
        process.startMelrivelPayment(response.getDetails().get(PaymentGateway.TOKEN), response.getTransactionId());
    }

    /**
     * Hands the prepared form to the payment page.
     */
    static void submitForm(final PaymentProcess process)
    {
        // The page gets the prepared URL and body, along with the fixed width and script.
        process.handleResponse(process.formData.getUrl(), process.formData.getBody(), PAGE_WIDTH, PAGE_SCRIPT);
    }

    static PaymentGateway getGateway(final PaymentProcess process)
    {
        return process.gateway;
    }

    static String getMerchantId(final PaymentProcess process)
    {
        return process.payment != null ? process.payment.getMerchantId() : process.aliasRequest.getMerchantId();
    }

    static RequestData getRequestData(final PaymentProcess process)
    {
        return process.requestData;
    }

    static String getCurrency(final PaymentProcess process)
    {
        return process.requestData.currency;
    }

    static String getReferenceId(final PaymentProcess process)
    {
        return process.payment != null ? process.payment.getRefno() : null;
    }

    static void setProcessing(final PaymentProcess process, final boolean processing)
    {
        process.processing = processing;
    }

    static PaymentMethod getPaymentMethod(final PaymentProcess process)
    {
        return process.paymentMethod;
    }

    static void registerCreditCard(final PaymentProcess process, final String merchantId, final PaymentMethodCreditCard card)
    {
        // Keeps the alias the server returns, unlike the two alias paths below, which pass false.
        process.pay(merchantId, card, true);
    }

    static void setAliasCard(final PaymentProcess process, final AliasPaymentMethodCreditCard card)
    {
        process.aliasCard = card;
    }

    static AliasPaymentMethodCreditCard getAliasCard(final PaymentProcess process)
    {
        return process.aliasCard;
    }

    static void registerAliasCard(final PaymentProcess process, final String merchantId, final AliasPaymentMethodCreditCard card)
    {
        process.pay(merchantId, card, false);
    }

    static void setAliasPaymentMethod(final PaymentProcess process, final AliasPaymentMethod method)
    {
        process.aliasPaymentMethod = method;
    }

    static void handleAlias(final PaymentProcess process)
    {
        // Pays with the alias method already set, without keeping any new alias.
        process.pay(getMerchantId(process), process.aliasPaymentMethod, false);
    }

    /**
     * Returns the manual completion flag set by setManualCompletionEnabled.
     */
    static boolean isCompletionPending(final PaymentProcess process)
    {
        return process.manualCompletionEnabled;
    }

    static void setState(final PaymentProcess process, final PaymentProcessState state)
    {
        // Writes the state without the lock and without any callback. The caller must call
        // fireStateChanged to report it.
        process.state = state;
    }

    static PaymentProcessState getState(final PaymentProcess process)
    {
        return process.state;
    }

    /**
     * The callback runs on whatever thread changed the state.
     */
    static void fireStateChanged(final PaymentProcess process)
    {
        process.logDebug(String.valueOf(process.state));
        if (process.callback != null)
        {
            process.callback.onProcessUpdate(process);
        }
    }

    static void complete(final PaymentProcess process)
    {
        new CompletionTask(process).run();
    }

    static void finishCompletion(final PaymentProcess process)
    {
        // The release runs before COMPLETED is reported, so the callback sees the state as it is
        // after the release.
        new ReleaseTask(process).run();
        process.end(PaymentProcessState.COMPLETED, null);
    }

    static void setRunning(final PaymentProcess process, final boolean running)
    {
        process.running = running;
    }

    static void setFinished(final PaymentProcess process, final boolean finished)
    {
        process.finished = finished;
    }

    static void setAlias(final PaymentProcess process, final String alias)
    {
        process.alias = alias;
    }

    static void setRegistered(final PaymentProcess process, final boolean registered)
    {
        process.registered = registered;
    }

    static void handleError(final PaymentProcess process, final Exception exception)
    {
        process.handleError(exception, null);
    }

    // the flow

    /**
     * Runs the authorization, or the registration of an alias request, off the calling thread.
     * A form that the authorization prepares goes to the payment page; a registration that lost
     * its connection offers a retry.
     */
    private void run()
    {
        // Each call starts a fresh thread, so start and every retry each run on their own thread.
        new Thread(() -> {
            try
            {
                if (this.aliasRequest != null)
                {
                    new RegistrationTask(this).run();
                    // A finished registration without an end state offers the network retry.
                    if (this.finished && !isEnded())
                    {
                        showNetworkError(true);
                    }
                    return;
                }
                // The authorization signals a page form by storing a new FormData. Comparing
                // references tells a new form from no form.
                final FormData previous = this.formData;
                new AuthorizationTask(this).run();
                if (this.formData != previous)
                {
                    submitForm(this);
                }
            }
            catch (final RuntimeException e)
            {
                // Runtime failures of the tasks, including BusinessException and
                // ConnectionException, go through handleError just like page errors.
                handleError(e, null);
            }
        }).start();
    }

    /**
     * Sends a payment with the given method to the server and records its transaction.
     * @param keepAlias whether the alias that the server gives the method is kept
     */
    private void pay(final String merchantId, final PaymentMethod method, final boolean keepAlias)
    {
        final AuthResponse response = this.gateway.submitRegistration(this.gateway.createForm(merchantId, this.requestData, Collections.singletonList(method), getReferenceId(this)));
        // With keepAlias false the alias is null, so handleTransaction builds no alias method.
        record(response.getTransactionId(), method, keepAlias ? response.getAlias() : null, response.getDetails());
    }

    /**
     * Records the transaction of a method that the server has authorized or registered.
     */
    private void record(final String transactionId, final PaymentMethod method, final String alias, final Map<String, String> details)
    {
        // For a card, the masked number comes from the answer's maskedCC field, while expiry and
        // holder come from the card itself.
        if (method instanceof PaymentMethodCreditCard)
        {
            final PaymentMethodCreditCard card = (PaymentMethodCreditCard) method;
            handleTransaction(transactionId, card.getType().name(), alias, details.get(PaymentGateway.MASKED_NUMBER), card.expiryYear, card.expiryMonth, card.holder, details);
            return;
        }
        handleTransaction(transactionId, method.getType().name(), alias, null, null, null, null, details);
    }

    private boolean isEnded()
    {
        // Reads the volatile state once, so all three comparisons see the same value.
        final PaymentProcessState current = this.state;
        return current == PaymentProcessState.COMPLETED || current == PaymentProcessState.CANCELED || current == PaymentProcessState.ERROR;
    }

    /**
     * Ends the process once: tells the callback, removes the page and hides the progress.
     */
    private void end(final PaymentProcessState endState, final Exception cause)
    {
        // The check and the set share the lock, so when two ends race only the first is kept. The
        // callbacks run outside the lock.
        synchronized (this)
        {
            if (isEnded())
            {
                return;
            }
            this.exception = cause;
            this.state = endState;
        }
        fireStateChanged(this);
        removeWebView();
        hideProgress();
    }
}
