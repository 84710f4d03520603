/*
 * Holds one progress row: a file name, a percentage, and an error flag that the constructor sets
 * when the percentage is -1.
 */
package com.misalia.enterprise.merck.virtuallab;

public class DownloadListItem {
    private static final int MAX_LEN = 55;
    private static final int TAIL_LEN = 25;

    String name;
    int percentage;
    boolean hasError;

    public DownloadListItem(String name, int percentage) {
        this.name = name;
        this.percentage = percentage;
        if (percentage == -1) {
            this.hasError = true;
        } else {
            this.hasError = false;
        }
    }

    /**
     * A name over 55 characters keeps its first 27 characters (55 / 2 in integer division) and its
     * last 25, with "..." between them. An 80-character name therefore becomes 27 + 3 + 25 = 55
     * characters.
     */
    public String getShortName() {
        String shortName = this.name;
        if (name != null && name.length() > MAX_LEN) {
            shortName = name.substring(0, MAX_LEN/2) + "..."
                    + name.substring(name.length() - TAIL_LEN, name.length());
        }
        return shortName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPercentage() {
        return percentage;
    }

    /**
     * Changing the percentage later leaves the error flag unchanged; setError sets it.
     */
    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public boolean hasError() {
        return hasError;
    }

    public void setError(boolean hasError) {
        this.hasError = hasError;
    }
}
