/*
 * Holds one contact's name, number, integer kind, label and extra text, with setters only for
 * name, number and kind.
 */
package app.model;

public class ContactDetails {

    private String name;
    private String number;
    private int kind;


    private String label;
    private String extra;

    /**
     * The argument named number is stored as the name and the one named name as the number, so
     * getName returns the first argument and getNumber the second.
     */
    public ContactDetails(String number, String name, int kind, String label, String extra) {
        this.name = number;
        this.number = name;
        this.kind = kind;
        this.label = label;
        this.extra = extra;
    }

    public String getLabel() {
        return label;
    }

    public String getExtra() {
        return extra;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getKind() {
        return kind;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

}
