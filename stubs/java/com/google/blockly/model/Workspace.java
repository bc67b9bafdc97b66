/*
 * Stand-in for Blockly's com.google.blockly.model.Workspace: the top-level blocks of the program,
 * read from and written to the Blockly workspace XML (<xml>, top-level <block type id x y>,
 * <field name>, <statement name>, <next>).
 */
package com.google.blockly.model;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Workspace {
    private final List<Block> mTopBlocks = new ArrayList<>();

    public boolean hasBlocks() {
        return !mTopBlocks.isEmpty();
    }

    public List<Block> getTopBlocks() {
        return mTopBlocks;
    }

    /**
     * A block that can follow another is put under the last block of the last chain; a start
     * block, or any block on an empty workspace, begins a new chain.
     */
    public void addBlockUnderLast(Block block) {
        if (block.hasPrevious() && !mTopBlocks.isEmpty()) {
            mTopBlocks.get(mTopBlocks.size() - 1).getLastInChain().setNext(block);
        } else {
            block.setPosition(20, 20 + 200 * mTopBlocks.size());
            mTopBlocks.add(block);
        }
    }

    public void loadFromXml(InputStream in, BlockFactory factory) throws XmlPullParserException, IOException {
        mTopBlocks.clear();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.getDepth() == 2 && "block".equals(parser.getName())) {
                mTopBlocks.add(readBlock(parser, factory));
            }
            event = parser.next();
        }
    }

    /** Reads the block at the parser's START_TAG up to its END_TAG. */
    private static Block readBlock(XmlPullParser parser, BlockFactory factory) throws XmlPullParserException, IOException {
        Block block = factory.obtainBlock(parser.getAttributeValue(null, "type"), parser.getAttributeValue(null, "id"));
        String x = parser.getAttributeValue(null, "x");
        String y = parser.getAttributeValue(null, "y");
        if (x != null && y != null) {
            block.setPosition((int) Float.parseFloat(x), (int) Float.parseFloat(y));
        }
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            // A child element other than field, statement or next, such as value or mutation, is
            // skipped in this stub, whereas Blockly reads value inputs and mutations from the
            // workspace XML.
            if (event != XmlPullParser.START_TAG || parser.getDepth() != depth + 1) {
                continue;
            }
            String tag = parser.getName();
            String name = parser.getAttributeValue(null, "name");
            if ("field".equals(tag)) {
                String value = parser.nextText();
                Field field = block.getFieldByName(name);
                if (field == null) {
                    field = new FieldDropdown(name, new ArrayList<>());
                    block.addField(field);
                }
                field.setFromString(value);
            } else if ("statement".equals(tag)) {
                block.setStatement(name, readInnerBlock(parser, factory));
            } else if ("next".equals(tag)) {
                block.setNext(readInnerBlock(parser, factory));
            }
        }
        return block;
    }

    /** The block inside a <statement> or <next> element, the parser left at that element's end. */
    private static Block readInnerBlock(XmlPullParser parser, BlockFactory factory) throws XmlPullParserException, IOException {
        Block inner = null;
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1 && "block".equals(parser.getName())) {
                inner = readBlock(parser, factory);
            }
        }
        return inner;
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder("<xml>");
        for (Block block : mTopBlocks) {
            writeBlock(xml, block, true);
        }
        return xml.append("</xml>").toString();
    }

    private static void writeBlock(StringBuilder xml, Block block, boolean topLevel) {
        xml.append("<block type=\"").append(escape(block.getType())).append("\" id=\"").append(escape(block.getId())).append('"');
        if (topLevel) {
            xml.append(" x=\"").append(block.getX()).append("\" y=\"").append(block.getY()).append('"');
        }
        xml.append('>');
        for (Field field : block.getFields()) {
            String value = field.getSerializedValue();
            xml.append("<field name=\"").append(escape(field.getName())).append("\">")
                    .append(value == null ? "" : escape(value)).append("</field>");
        }
        for (String name : block.getStatementNames()) {
            Block first = block.getStatement(name);
            if (first != null) {
                xml.append("<statement name=\"").append(escape(name)).append("\">");
                writeBlock(xml, first, false);
                xml.append("</statement>");
            }
        }
        if (block.getNext() != null) {
            xml.append("<next>");
            writeBlock(xml, block.getNext(), false);
            xml.append("</next>");
        }
        xml.append("</block>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
