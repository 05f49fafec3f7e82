package app.model;

/**
 * One blocked number: as it was entered (name) and in its E.164 form (number).
 */
public class BlockEntry {

    private String name;
    private String number;

    /**
     * name is the number as typed and number its E.164 form; swapping them still compiles.
     */
    public BlockEntry(String name, String number) {
        this.name = name;
        this.number = number;
    }

    /** The number as it was entered. */
    public String getName() {
        return name;
    }

    /** The E.164 form, by which the block list looks numbers up. */
    public String getNumber() {
        return number;
    }
}
