package com.by.happypig.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/**
 * A song or story of a category: read from the server's story list and kept in the database.
 * idx 10086 marks a row whose download was started.
 */
@Entity
public class CategoryListBean {

    @Id
    private Long id;
    private String name;
    private String url;
    private int cat;
    private int idx;

    @Generated
    public CategoryListBean(Long id, String name, String url, int cat, int idx) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.cat = cat;
        this.idx = idx;
    }

    @Generated
    public CategoryListBean() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getCat() {
        return this.cat;
    }

    public void setCat(int cat) {
        this.cat = cat;
    }

    public int getIdx() {
        return this.idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }
}
