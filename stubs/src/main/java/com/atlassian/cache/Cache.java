// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.cache;

public interface Cache<K, V> {
    V get(K key);

    void put(K key, V value);

    void remove(K key);

    void removeAll();
}
