/*
 * Abstract base for items that expose a long identifier through getId.
 */
package com.taldetia.college.Data;

public abstract class BaseItem {
    public abstract long getId();
}
