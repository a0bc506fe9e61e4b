/*
 * Serializable strategy that lets callers supply their own hash code and equality test for objects
 * of type T.
 */
package com.cyvenor.carena.shadow.trove.strategy;

import java.io.Serializable;

public interface HashingStrategy<T> extends Serializable{

    public static final long serialVersionUID = 5674097166776615540L;

    int computeHashCode(T object);

    boolean equals(T o1, T o2);

}
