package com.elvalio.itelmobiledialer.interfaces;

/**
 * A screen part that the dashboard and its pages drive with requests.
 */
public interface Controllable {

    enum ControlRequestType {
        DELETE_CONTENT,
        CANCEL_SELECTION,
        CHANGE_GUI_TO_DELETE_MODE,
        CHANGE_GUI_TO_BALANCE_VIEW_MODE,
        SWITCH_TO_FIRST_TAB,
        KILL,
        INVALIDATE_OPTION_MENU
    }

    void onControlRequest(ControlRequestType type);
}
