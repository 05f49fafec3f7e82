package app.blocking;

import java.util.List;

import app.model.BlockEntry;

/**
 * The block list of exact numbers (implemented by app.contacts.BlockedNumberDb); numbers are looked
 * up and removed by their E.164 form.
 */
public interface BlockList {

    /**
     * number is kept as typed, and e164 is the key for later lookups and removal. A false return
     * can be checked against getResult for the limit case.
     */
    boolean add(String number, String e164);

    boolean contains(String e164);

    boolean hasNumber(String e164);

    int remove(String e164);

    int deleteNumber(String e164);

    List<BlockEntry> getAll();

    /** True after an add was refused because the unpaid limit was reached. */
    boolean getResult();

    // The same members under the names the callers use.
    default boolean addNumber(String number, String e164) { return add(number, e164); }

    default boolean blockNumber(String number, String e164) { return add(number, e164); }

    default boolean block(String number, String e164) { return add(number, e164); }

    default boolean isBlocked(String e164) { return contains(e164); }

    default boolean containsNumber(String e164) { return contains(e164); }

    default int unblock(String e164) { return remove(e164); }

    default List<BlockEntry> getBlockEntries() { return getAll(); }
}
