/*
 * Holds license data with the status kept as text; getStatus maps it case-insensitively to the
 * enum, treating any unrecognized text as Invalid, and getStatusText turns that into a label.
 */
package com.pelsatec;

public class License {
    public enum Status {
        Invalid,
        Trial,
        Timeout,
        Valid
    }

    public long timeout = 0;
    public String type = "";
    public String status = "";
    public boolean valid = false;

    public String getStatusText() {
        switch (getStatus()) {
            case Timeout:
                return "Expired License";
            case Invalid:
                return "Invalid License";
            case Trial:
                return "Trial License";
            case Valid:
                return "Valid License";
            default:
                return "";
        }
    }

    public Status getStatus() {
        switch (status.toLowerCase()) {
            case "trial":
                return Status.Trial;
            case "timeout":
                return Status.Timeout;
            case "valid":
                return Status.Valid;
            default:
                return Status.Invalid;
        }
    }

    public boolean isTimedOut(){
        // timeout is compared in epoch seconds, since the clock in milliseconds is divided by
        // 1000.
        return (timeout < (System.currentTimeMillis() / 1000L));
    }

    public long getDaysLeft(){
        // Integer division truncates toward zero, so 1.5 days left gives 1, and a timeout past by
        // under a day still gives 0.
        return ((timeout - (System.currentTimeMillis() / 1000L)) / 86400L);
    }

    public boolean isEnterprise(){
        return type.contains("Enterprise");
    }

}
