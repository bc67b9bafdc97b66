package com.by.happypig.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/**
 * An action of a programmed sequence: the action's number (index), whether it has been acted in
 * the current play, and the name of the saved group it belongs to.
 */
@Entity
public class ActionInfo {

    @Id
    private Long id;
    private String actionGroupName;
    private int index;
    private boolean isActed;
    private String actionName;

    @Generated
    public ActionInfo(Long id, String actionGroupName, int index, boolean isActed,
            String actionName) {
        this.id = id;
        this.actionGroupName = actionGroupName;
        this.index = index;
        this.isActed = isActed;
        this.actionName = actionName;
    }

    @Generated
    public ActionInfo() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getActionGroupName() {
        return this.actionGroupName;
    }

    public void setActionGroupName(String actionGroupName) {
        this.actionGroupName = actionGroupName;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean getIsActed() {
        return this.isActed;
    }

    public void setIsActed(boolean isActed) {
        this.isActed = isActed;
    }

    public String getActionName() {
        return this.actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }
}
