/*
 * A line for the performance log topic: JSON {error} plus the Notification fields.
 */
package com.qmzn.common.c2c;

import com.qmzn.common.Notification;

public class ReportLogNotification extends Notification {

    private String error;

    public void setError(String error) {
        this.error = error;
    }
}
