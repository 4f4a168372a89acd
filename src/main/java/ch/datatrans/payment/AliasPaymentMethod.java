/*
 * A payment method the server has registered under an alias. It adds the alias string to the type
 * kept by PaymentMethod, and PaymentGateway sends it as the alias form parameter.
 */
package ch.datatrans.payment;

/**
 * A payment method registered under an alias.
 */
public class AliasPaymentMethod extends PaymentMethod
{
    /** Shared flag of the library's classes. */
    public static boolean controlFlowFlag;

    /** The alias. */
    private final String alias;

    /**
     * Inits the payment method.
     * @param type The type.
     * @param alias The alias.
     */
    public AliasPaymentMethod(final PaymentMethodType type, final String alias)
    {
        super(type);
        this.alias = alias;
    }

    /**
     * PaymentProcess.handleTransaction builds these objects only when an alias is present.
     */
    public String getAlias()
    {
        return this.alias;
    }
}
