/*
 * Map that also records each new key's position, so getByIndex can fetch values by insertion
 * position.
 */
package com.sollario.readersdkv3.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class IndexedHashMap<K,V> extends LinkedHashMap<K,V> {

    private ArrayList<K> index = new ArrayList<K>();

    @Override
    public V put(K key, V value){
        // Only new keys are added to the list, so overwriting a value keeps its position.
        if (!containsKey(key))
            index.add(key);
        return super.put(key, value);
    }

    public V getByIndex(int index) {
        K key = this.index.get(index);
        return get(key);
    }
    
    @Override
    public void clear(){
        index.clear();
        super.clear();
    }
}
