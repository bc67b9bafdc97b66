/*
 * Holds the five content lists of dj.json; each getter returns a ContentList, whose content list
 * holds the Content items of that kind.
 */
package com.by.happypig.bean;

import java.util.List;

/**
 * The theatre's five kinds of content: poetry, festivals, children's songs, cross talk and
 * nursery rhymes.
 */
public class Data {

    /**
     * With no setters or constructor, these fields stay null unless set by reflection, as JSON
     * parsers do.
     */
    private ContentList shigeList;
    private ContentList jieriList;
    private ContentList ergeList;
    private ContentList xiangshengList;
    private ContentList tongyaoList;

    public ContentList getShigeList() {
        return shigeList;
    }

    public ContentList getJieriList() {
        return jieriList;
    }

    public ContentList getErgeList() {
        return ergeList;
    }

    public ContentList getXiangshengList() {
        return xiangshengList;
    }

    public ContentList getTongyaoList() {
        return tongyaoList;
    }

    /**
     * Wraps one kind's list of Content so that each kind can be read the same way.
     */
    public static class ContentList {

        private List<Content> content;

        public List<Content> getContent() {
            return content;
        }
    }
}
