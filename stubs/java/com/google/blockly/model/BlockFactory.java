/*
 * Stand-in for Blockly's com.google.blockly.model.BlockFactory: keeps the JSON block definitions
 * (type, message0, args0 with field_dropdown and input_statement, previousStatement) and makes
 * blocks from them with their default field values.
 */
package com.google.blockly.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BlockFactory {
    private final Map<String, JSONObject> mDefinitions = new HashMap<>();

    /** Reads a JSON array of block definitions. */
    public void addJsonDefinitions(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        JSONArray definitions = new JSONArray(out.toString("UTF-8"));
        for (int i = 0; i < definitions.length(); i++) {
            JSONObject definition = definitions.getJSONObject(i);
            mDefinitions.put(definition.getString("type"), definition);
        }
    }

    /** A new block of the type; a null id gets a fresh one. An undefined type has no fields. */
    public Block obtainBlock(String type, String id) {
        Block block = new Block(type, id != null ? id : UUID.randomUUID().toString());
        JSONObject definition = mDefinitions.get(type);
        if (definition == null) {
            return block;
        }
        block.setMessage(definition.optString("message0", type));
        block.setHasPrevious(definition.has("previousStatement"));
        JSONArray args = definition.optJSONArray("args0");
        for (int i = 0; args != null && i < args.length(); i++) {
            JSONObject arg = args.optJSONObject(i);
            String name = arg.optString("name");
            if ("field_dropdown".equals(arg.optString("type"))) {
                List<String[]> options = new ArrayList<>();
                JSONArray list = arg.optJSONArray("options");
                for (int j = 0; list != null && j < list.length(); j++) {
                    JSONArray option = list.optJSONArray(j);
                    options.add(new String[]{option.optString(0), option.optString(1)});
                }
                block.addField(new FieldDropdown(name, options));
            } else if ("input_statement".equals(arg.optString("type"))) {
                block.addStatementInput(name);
            }
        }
        return block;
    }
}
