package com.dratavan.dratavan;

/**
 * A spinner entry: the key is what gets stored in the settings, and the label is what the spinner
 * displays.
 */
public class AcceptanceModeOption {
    private String label;
    private String key;

    public AcceptanceModeOption(String key, String label) {
        this.key = key;

        this.label = label;
    }

    public String getKey() {
        return this.key;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * Also matches a String equal to the key, which is how findModeIndex compares spinner items
     * with a stored mode.
     */
    public boolean equals(Object object) {
        if (object instanceof AcceptanceModeOption) {
            AcceptanceModeOption compareWith = (AcceptanceModeOption) object;

            return (compareWith.getLabel().equals(this.label) && compareWith.getKey().equals(this.key));
        } else if (object instanceof String) {
            String compareWith = (String) object;

            return compareWith.equals(this.key);
        }

        return false;
    }

    public String toString() {
        return this.label;
    }
}
