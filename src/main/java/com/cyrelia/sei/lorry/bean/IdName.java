/*
 * Pairs an int id with a display name; the no-argument constructor leaves id at 0 and name at
 * null, to be filled through the setters.
 */
package com.cyrelia.sei.lorry.bean;

/**
 * 编号与名称，如运营商或路况类型
 */
public class IdName {

    private int id;
    private String name;

    public IdName() {
    }

    public IdName(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
