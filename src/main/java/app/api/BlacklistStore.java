package app.api;

import java.util.List;

import app.model.TextHolder;

/**
 * The "starts with" rules (implemented by app.contacts.BlockedNumbersDatabase).
 */
public interface BlacklistStore {

    /** True when the number starts with a stored rule. */
    boolean isNumberBlocked(String number);

    /** True when this exact rule is stored. */
    boolean hasNumber(String number);

    /**
     * False when the rule was not stored; getResult then tells whether the unpaid limit refused
     * it.
     */
    boolean addNumber(String number);

    List<TextHolder> getAllNumbers();

    /** True after an add was refused because the unpaid limit was reached. */
    boolean getResult();
}
