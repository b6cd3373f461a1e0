package app.inapp.util;

import pf.l_2;

/**
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
public final class RuleException extends Exception {
    public RuleException(String str) {
        super(str);
        l_2.e(str, "msg");
    }
}
