/*
 * An immutable holder of a screen name, set once by the constructor and read through getName.
 */
package ch.melrivel.payment.sdk;

/**
 * A generic MELRIVEL screen, named by the MELRIVEL app.
 */
public class MelrivelScreen {
    private final String name;

    public MelrivelScreen(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
