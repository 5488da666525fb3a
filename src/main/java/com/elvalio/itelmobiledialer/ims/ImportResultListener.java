package com.elvalio.itelmobiledialer.ims;

import java.util.ArrayList;

/**
 * Takes what was imported for the open chat: a result of a type (8 for a file path), or contact
 * numbers.
 */
public interface ImportResultListener {

    void forwardResult(int type, String value);

    void forwardContacts(ArrayList<String> contactNumbers);
}
