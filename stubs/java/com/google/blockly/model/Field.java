/*
 * Stand-in for Blockly's com.google.blockly.model.Field: a named field of a block whose value is
 * written to and read from the workspace XML as text.
 */
package com.google.blockly.model;

public abstract class Field {
    private final String mName;

    protected Field(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /** The value as it is written into the workspace XML. */
    public abstract String getSerializedValue();

    /** Sets the value read from the workspace XML. */
    public abstract void setFromString(String text);

    /** The text shown on the block's view. */
    public abstract String getDisplayText();
}
