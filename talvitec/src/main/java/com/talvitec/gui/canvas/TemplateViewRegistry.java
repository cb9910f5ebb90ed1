/*
 * Holds one view's entries in parallel arrays indexed by entry index. Each entry has its element,
 * its bounds as x1, y1, x2, y2 in four floats, and a state word with flags in the low 16 bits and
 * the type in the high 16. It also has a depth and a slot in a drawing-order permutation. Entries
 * are found by element identity plus type, through a fixed 1024-slot hash that caches one index
 * per bucket and falls back to a linear scan. The model extent grows as bounds are set and is
 * recomputed lazily. The order is re-sorted by descending depth only after an insert or depth
 * change marks it invalid.
 */
package com.talvitec.gui.canvas;

import java.awt.geom.Rectangle2D;

class TemplateViewRegistry {
    // Flags    
    public static final int HOVER = 0x0001;
    public static final int HOVER_RELATED = 0x0002;   
    public static final int SELECTED = 0x0004;    
    public static final int VISIBLE = 0x0008;    
    
    Object[] elements;
    float[] bounds;
    int[] states;
    /**
     * Each bucket caches one index or -1; collisions overwrite it and lookups fall back to
     * scanning, so an overwritten bucket only costs time.
     */
    int[] hash;
    int[] depth;    
    /**
     * Permutation of 0..count-1 giving drawing order, deepest first once sorted.
     */
    int[] order;
    int count;    
    double x, y, width, height;
    /**
     * True until the first setBounds, and set again when removals leave no entries.
     */
    boolean empty = true;
    /**
     * Set whenever setBounds runs on a non-empty registry, since growing the extent cannot account
     * for a box that shrank; recomputeBounds rescans only then.
     */
    boolean boundsInvalid;
    /**
     * Marks order as needing a re-sort before the next draw or hit test.
     */
    private boolean invalid = false;
    
    public TemplateViewRegistry() {
        count = 0;
        elements = new Object[8];
        bounds = new float[4 * elements.length];
        states = new int[elements.length];
        hash = new int[1024];
        depth = new int[elements.length];
        order = new int[elements.length];
        for (int i = 0; i < hash.length; i++) {
            hash[i] = -1;
        }
    }
    
    /**
     * Cantor pairing of hash code and type with abs applied before the caller's modulo picks a
     * bucket; e.g. a = 2, b = 1 gives (3 * 4 >> 1) + 2 = 8.
     */
    private int pair(int a, int b) {
        return Math.abs(((a + b) * (a + b + 1) >> 1) + a);
    }
    
    /**
     * Doubles the capacity of every per-entry array and copies the first count entries; bounds
     * grows to 8 times the old capacity, four floats for each of twice as many entries. The hash
     * table keeps its size.
     */
    private void resizeTables() {
        Object[] e = elements;
        float[] b = bounds;
        int[] s = states;
        int[] d = depth;
        int[] o = order;
        elements = new Object[e.length << 1];
        bounds = new float[e.length << 3];
        states = new int[e.length << 1];
        depth = new int[e.length << 1];
        order = new int[e.length << 1];
        System.arraycopy(e, 0, elements, 0, count);
        System.arraycopy(b, 0, bounds, 0, count << 2);
        System.arraycopy(s, 0, states, 0, count);
        System.arraycopy(d, 0, depth, 0, count);
        System.arraycopy(o, 0, order, 0, count);
    }
    
    /**
     * An existing element/type pair keeps its index and only updates its depth, marking the order
     * for re-sort when the depth changes. A new entry starts with zero bounds and no flags, so it
     * is not drawn until a flag is set. Adding one deeper than the previous entry marks the order
     * for re-sort.
     */
    public int addEntry(Object element, int type, int dpth) {
        int bucket = pair(element.hashCode(), type) % hash.length;    
        int index = getIndex(element, type, bucket);
        if (index > -1) {            
            invalid |= depth[index] != dpth;
            depth[index] = dpth;
            return index;
        } else {
            if (count == elements.length) {
                resizeTables();
            }
            index = count;
            elements[index] = element;            
            // A reused slot can still hold data left by a removed entry, so bounds and state are
            // reset explicitly.
            bounds[4 * index + 3] = bounds[4 * index + 2] = bounds[4 * index + 1] = bounds[4 * index] = 0.0f;
            states[index] = 0;            
            depth[index] = dpth;
            hash[bucket] = index;
            order[index] = index;
            setType(index, type);            
            // Appending at the end of order keeps it sorted only while the new depth does not
            // exceed that of the entry just before it.
            invalid |= (index > 0) && (depth[order[index - 1]] < dpth);
            count++;
            return index;
        }
    }                           
    
    int getIndex(Object element, int type) {
        return getIndex(element, type, pair(element.hashCode(), type) % hash.length);
    }
    
    /**
     * The cached bucket is trusted only after confirming element identity (==) and type; otherwise
     * a scan finds the entry and re-caches it.
     */
    private int getIndex(Object element, int type, int bucket) {
        if (hash[bucket] > -1 
            && getElement(hash[bucket]) == element
            && getType(hash[bucket]) == type
            ) {
            return hash[bucket];
        }
        for (int i = 0; i < count; i++) {
            if (elements[i] == element && (getType(i) == type)) {
                hash[bucket] = i;
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Shifts entries from source to the end down onto dest; removeEntry uses dest = source - 1.
     * Order is rebuilt in place: indices at or above source shift by dest - source, those below
     * dest are kept, and removed ones are dropped, so relative drawing order survives. Example:
     * removing index 2 of 5 turns order [4,2,0,3,1] into [3,0,2,1]. Buckets pointing at moved
     * entries shift; those pointing at removed ones are cleared.
     */
    private void move(int source, int dest) {
        int n = count - source;
        System.arraycopy(elements, source, elements, dest, n);
        System.arraycopy(bounds, 4 * source, bounds, 4 * dest, 4 * n);
        System.arraycopy(states, source, states, dest, n);
        System.arraycopy(depth, source, depth, dest, n);
        for (int i = 0, j = 0; j < count; j++) {
            if (order[j] >= source) {
                order[i++] = order[j] + dest - source;
            } else if (order[j] < dest) {
                order[i++] = order[j];
            }
        }
        for (int i = 0; i < hash.length; i++) {
            if (hash[i] >= Math.min(source, dest)) {
                hash[i] = hash[i] >= source ? hash[i] + dest - source : -1;
            }
        }
        count += dest - source;        
    }
    
    /**
     * Later entries move down one index, so indices kept elsewhere for them become off by one.
     */
    public void removeEntry(int idx) {
        move(idx + 1, idx);
        empty |= (count == 0);
    }    
    
    /**
     * Only the flag half is returned; setState likewise keeps the type in the high 16 bits.
     */
    public int getState(int idx) {
        return states[idx] & 0xFFFF;
    }
    
    public void setState(int idx, int state) {
        states[idx] = (states[idx] & 0xFFFF0000) | state;
    }
    
    private void setFlag(int idx, boolean value, int flag) {
        if (value) {            
            states[idx] |= flag;
        } else {
            states[idx] &= ~flag;
        }
    }
    
    /**
     * isSet needs every bit of flag set, while isSetAny below accepts any one of them.
     */
    private boolean isSet(int idx, int flag) {        
        return (getState(idx) & flag) == flag;
    }
    
    private boolean isSetAny(int idx, int flag) {
        return (getState(idx) & flag) > 0;
    }
    
    public void setVisible(int idx, boolean visible) {
        setFlag(idx, visible, VISIBLE);
    }
    
    public void setHover(int idx, boolean hover) {
        setFlag(idx, hover, HOVER);
    }
    
    public void setHoverRelated(int idx, boolean hover) {
        setFlag(idx, hover, HOVER_RELATED);
    }
    
    public void setSelected(int idx, boolean selected) {
        setFlag(idx, selected, SELECTED);
    }    
    
    public boolean isHover(int idx) {
        return isSet(idx, HOVER);
    }
    
    public boolean isVisible(int idx) {
        return isSet(idx, VISIBLE);
    }    
    
    public boolean isHoverRelated(int idx) {
        return isSet(idx, HOVER_RELATED);
    }
    
    public boolean isSelected(int idx) {
        return isSet(idx, SELECTED);
    }    
    
    public boolean isShowing(int idx) {
        return isSetAny(idx, HOVER | HOVER_RELATED | SELECTED | VISIBLE);
    }    
    
    /**
     * The type lives in the high 16 bits; getType recovers it with a shift.
     */
    public void setType(int idx, int type) {
        states[idx] = (states[idx] & 0xFFFF) | (type << 16); 
    }

    public Object getElement(int idx) {
        return elements[idx];
    }
    
    public int getType(int idx) {
        return states[idx] >> 16;
    }
    
    public int getDepth(int idx) {
        return depth[idx];
    }    
    
    /**
     * Stores the box and grows the extent to include it; the first box on an empty registry
     * becomes the extent. Example: an extent at x 0, 100 wide, plus a box from 50 to 150 gives
     * width 150 at x 0.
     */
    public void setBounds(int idx, double x1, double y1, double x2, double y2) {
        idx *= 4;
        bounds[idx] = (float)x1;
        bounds[idx + 1] = (float)y1;
        bounds[idx + 2] = (float)x2;
        bounds[idx + 3] = (float)y2;
        if (empty) {
            empty = false;
            boundsInvalid = false;
            x = x1;
            y = y1;
            width = x2 - x1;
            height = y2 - y1;
        } else {
            // Operands evaluate left to right, so x + width reads the old x before min reassigns
            // it.
            width = Math.max(x + width, x2) - (x = Math.min(x, x1));
            height = Math.max(y + height, y2) - (y = Math.min(y, y1));
            boundsInvalid = true;
        }
    }
    
    /**
     * Rescans boxes 0 to count - 1, starting from entry 0's box.
     */
    public void recomputeBounds() {
        if (!empty && boundsInvalid) {
            x = bounds[0];
            y = bounds[1];
            width = bounds[2] - x;
            height = bounds[3] - y;
            for (int i = 1; i < count; i++) {
                width = Math.max(x + width, bounds[4 * i + 2]) - (x = Math.min(x, bounds[4 * i]));
                height = Math.max(y + height, bounds[4 * i + 3]) - (y = Math.min(y, bounds[4 * i + 1]));
            }
            boundsInvalid = false;
        }
    }
    
    public Rectangle2D getBounds() {
        return new Rectangle2D.Double(x, y, width, height);
    }    
    
    /**
     * Quicksort over order, comparing depths; partition pivots on the last slot's depth, moving i
     * past deeper entries and j past shallower ones, which yields descending depth.
     */
    private void sort(int start, int end) {
        if (end > start) {
            int p = partition(start, end);
            sort(start, p - 1);
            sort(p + 1, end);
        }        
    }
    
    private int partition(int start, int end) {
        int i = start - 1, j = end;        
        int partitionElement = depth[order[end]];
        for (;;) {
            while (partitionElement < depth[order[++i]] && i != end) ;
            while (partitionElement > depth[order[--j]] && j != start) ;   
            if (i >= j) {             
                break;
            } else {
                swap(i, j);
            }
        }
        swap(i, end);
        return i;
    }          
    
    private void swap(int i, int j) {
        int temp = order[i];
        order[i] = order[j];
        order[j] = temp;
    }    
    
    /**
     * Sorts only when an insert or depth change has marked the order invalid.
     */
    void sort() {
        if (invalid) {
            sort(0, count - 1);            
            invalid = false;
        } 
    }
    
}
