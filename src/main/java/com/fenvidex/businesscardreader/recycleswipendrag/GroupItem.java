/*
 * Plain holder for one header in a mixed list of headers and rows: a key name, a display group
 * name and an order index. RowData creates these, passing each group's position in its sorted key
 * list as the order.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

public class GroupItem {
    private String name;
    private String groupName;
    /**
     * Stays 0 when the two-argument constructor is used.
     */
    private int order;

    public GroupItem(String name, String groupName) {
        this.name = name;
        this.groupName = groupName;
    }

    public GroupItem(String name, String groupName, int order) {
        this.name = name;
        this.groupName = groupName;
        this.order = order;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public String toString() {
        // Leaves out order, so items that differ only in order print the same.
        return "GroupItem{" +
                "name='" + name + '\'' +
                ", groupName='" + groupName + '\'' +
                '}';
    }
}
