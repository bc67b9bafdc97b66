/*
 * Holds the reply of StoryApi: a status code rc and a data object whose categoryList carries the
 * day's songs.
 */
package com.by.happypig.bean;

import java.util.List;

/**
 * A day's story list (happydog/story/{day}.json); rc 200 means success.
 */
public class OnlineMusic {

    private int rc;
    /**
     * This stays null unless set from the reply, since the class has no setter.
     */
    private DataBean data;

    public int getRc() {
        return rc;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private List<CategoryListBean> categoryList;

        public List<CategoryListBean> getCategoryList() {
            return categoryList;
        }
    }
}
