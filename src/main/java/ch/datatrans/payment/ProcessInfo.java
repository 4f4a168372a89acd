/*
 * A holder for a numeric code, a name and a data string; all three are set once in the constructor
 * and exposed only through getters.
 */
package ch.datatrans.payment;

final class ProcessInfo {

    private int code;
    private String name;
    private String data;

    ProcessInfo(int code, String name, String data) {
        this.code = code;
        this.name = name;
        this.data = data;
    }

    int getCode() {
        return code;
    }

    String getName() {
        return name;
    }

    String getData() {
        return data;
    }
}
