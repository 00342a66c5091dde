/*
 * Stand-in for the backport runtime's Iterable_, which no registry serves: the interface that
 * backported classes implement in place of java.lang.Iterable, so that for-each loops over them work.
 */
package com.rc.retroweaver.runtime;

import java.util.Iterator;

public interface Iterable_ extends Iterable {

    Iterator iterator();
}
