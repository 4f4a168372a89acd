/*
 * Lists the wallet environments; each constant keeps the string its constructor got, and getValue
 * returns it unchanged.
 */
package ch.melrivel.payment.sdk;

/**
 * The MELRIVEL environments.
 */
public enum MelrivelEnvironment {
    PROD("prod");

    private final String value;

    MelrivelEnvironment(String value) {
        this.value = value;
    }

    /**
     * @return the environment's value handed to the MELRIVEL app
     */
    public String getValue() {
        return value;
    }
}
