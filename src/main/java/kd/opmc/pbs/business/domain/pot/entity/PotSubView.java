/*
 * Plain mutable holder pairing a pot id with a page id, both strings, filled either through the
 * two-argument constructor or through the setters.
 */
package kd.opmc.pbs.business.domain.pot.entity;

/**
 * 添加成员页签对应的团队及其团队子页面
 */
public class PotSubView {

    private String potId;

    private String pageId;

    /**
     * Leaves both ids null until the setters are called.
     */
    public PotSubView() {
    }

    public PotSubView(String potId, String pageId) {
        this.potId = potId;
        this.pageId = pageId;
    }

    public String getPotId() {
        return potId;
    }

    public void setPotId(String potId) {
        this.potId = potId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
