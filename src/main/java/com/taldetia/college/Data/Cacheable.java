/*
 * Abstract base that requires each subclass to report a numeric id.
 */
package com.taldetia.college.Data;

public abstract class Cacheable {

    public abstract long getId();
}
