/*
 * A contact list view kept under global-map key "contactview"; told to redraw after changes.
 */
package com.qmzn.plugincommon;

public interface ContactListUIItf {

    void changeListOnly();
}
