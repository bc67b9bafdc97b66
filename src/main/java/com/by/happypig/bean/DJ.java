package com.by.happypig.bean;

/**
 * The interactive theatre content of the asset dj.json.
 */
public class DJ {

    private Data data;

    public Data getData() {
        return data;
    }
}
