/*
 * Stand-in for Blockly's com.google.blockly.model.Block: one block of the workspace with its type,
 * id, fields, statement inputs (each holding the first block of a chain) and the next block.
 */
package com.google.blockly.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Block {
    private final String mType;
    private final String mId;
    /** Field and statement input names in the order of the definition's arguments. */
    private final List<String> mArgNames = new ArrayList<>();
    private final Map<String, Field> mFields = new LinkedHashMap<>();
    private final Map<String, Block> mStatements = new LinkedHashMap<>();
    private String mMessage;
    private boolean mHasPrevious = true;
    private Block mNext;
    private int mX;
    private int mY;

    public Block(String type, String id) {
        mType = type;
        mId = id;
        mMessage = type;
    }

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    /** The named field, or null when the block has none of that name. */
    public Field getFieldByName(String name) {
        return mFields.get(name);
    }

    public void addField(Field field) {
        mArgNames.add(field.getName());
        mFields.put(field.getName(), field);
    }

    public List<Field> getFields() {
        return new ArrayList<>(mFields.values());
    }

    public void addStatementInput(String name) {
        mArgNames.add(name);
        mStatements.put(name, null);
    }

    public List<String> getStatementNames() {
        return new ArrayList<>(mStatements.keySet());
    }

    public Block getStatement(String name) {
        return mStatements.get(name);
    }

    public void setStatement(String name, Block first) {
        if (!mStatements.containsKey(name)) {
            mArgNames.add(name);
        }
        mStatements.put(name, first);
    }

    public Block getNext() {
        return mNext;
    }

    public void setNext(Block next) {
        mNext = next;
    }

    public Block getLastInChain() {
        Block last = this;
        while (last.mNext != null) {
            last = last.mNext;
        }
        return last;
    }

    /** False for blocks that only start a chain (no previousStatement in the definition). */
    public boolean hasPrevious() {
        return mHasPrevious;
    }

    public void setHasPrevious(boolean hasPrevious) {
        mHasPrevious = hasPrevious;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    /** The definition's message with each %N replaced by its field's text (statements by ""). */
    public String getLabel() {
        String label = mMessage;
        for (int i = mArgNames.size(); i >= 1; i--) {
            Field field = mFields.get(mArgNames.get(i - 1));
            label = label.replace("%" + i, field == null ? "" : field.getDisplayText());
        }
        return label.trim();
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public void setPosition(int x, int y) {
        mX = x;
        mY = y;
    }
}
