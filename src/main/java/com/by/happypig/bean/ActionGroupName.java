package com.by.happypig.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Keep;

/**
 * The name of a saved action group and when it was saved.
 */
@Entity
public class ActionGroupName {

    @Id
    private Long id;
    private String name;
    private long time;

    @Keep
    public ActionGroupName(String name, long time) {
        this.name = name;
        this.time = time;
    }

    @Generated
    public ActionGroupName(Long id, String name, long time) {
        this.id = id;
        this.name = name;
        this.time = time;
    }

    @Generated
    public ActionGroupName() {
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

    public long getTime() {
        return this.time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
