/*
 * BaseItem whose id is the private itemId field.
 */
package com.taldetia.college.Data;

public class LongIdItem extends BaseItem {
    private long itemId;

    @Override
    public long getId() {
        return itemId;
    }
}
