/*
 * Generic wrapper around one ArrayList. getAll hands out that same list, so changes made through
 * it show here. addAll ignores a null collection.
 */
package com.cyrelia.sei.lorry.bean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Name: DataList
 */
public class DataList<T> {
    private final ArrayList<T> list = new ArrayList<T>();

    public Boolean contains(T object) {
        return list.contains(object);
    }

    public void clear() {
        list.clear();
    }

    public List<T> getAll() {
        return list;
    }

    public void addAll(Collection<? extends T> items) {
        if (items != null) {
            list.addAll(items);
        }
    }

    public void add(T object) {
        list.add(object);
    }

    public int size() {
        return list.size();
    }

    public T get(int i) {
        return list.get(i);
    }
}
