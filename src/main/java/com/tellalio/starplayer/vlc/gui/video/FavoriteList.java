package com.tellalio.starplayer.vlc.gui.video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoriteList {
    
    private List<FavoriteEntry> entries = null;
    private int selectedIndex = 0;
    
    public FavoriteList()
    {
        entries = new ArrayList<>();
    }
    
    /**
     * Ordered by position, ascending. Comparing instead of subtracting keeps long differences
     * from overflowing into the wrong sign.
     */
    public class FavoriteEntry implements Comparable<FavoriteList.FavoriteEntry> {
        /**
         * Stored as given; not the entry's place in the list.
         */
        public int id;
        public String thumbnailPath;
        public long position;

        public FavoriteEntry(int id, String thumbnailPath, long position) {
            this.id = id;
            this.thumbnailPath = thumbnailPath;
            this.position = position;
        }
        
        @Override
        public int compareTo(FavoriteEntry other)
        {
            if(this.position>other.position)
                return 1;
            if(other.position>this.position)
                return -1;
            return 0;
        }
    }
    
    /**
     * Returns the new entry's place in the list after sorting. The sort is stable, so the new entry goes
     * after older entries with an equal position. indexOf uses the inherited identity equals,
     * which finds this exact object.
     */
    public int addEntry(int id, String thumbnailPath, long position)
    {
        FavoriteEntry fe = new FavoriteEntry(id, thumbnailPath, position);
        entries.add(fe);
        
        Collections.sort(entries);
        selectedIndex = entries.indexOf(fe);
        
        return selectedIndex;
    }
    
    public FavoriteEntry getEntry(int index)
    {
        if(entries==null||entries.size()<=0||index<0||index>=entries.size())
            return null;
        return entries.get(index);
    }
    
    /**
     * Returns -1 when the list is empty or when removals have left the stored position past the
     * end.
     */
    public int getSelectedIndex()
    {
        if(entries==null||entries.size()<=0||selectedIndex<0||selectedIndex>=entries.size())
            return -1;
        return selectedIndex;
    }
    
    /**
     * Returns the live list, so changes made through it skip the sorting done in addEntry.
     */
    public List<FavoriteEntry> getEntries()
    {
        return entries;
    }
    
    /**
     * selectedIndex is not moved, so afterwards it may point at a different entry.
     */
    public boolean removeEntry(int index)
    {
        if(entries==null||entries.size()<=0||index<0||index>=entries.size())
            return false;
        entries.remove(index);
        return true;
    }
    
    public boolean clear()
    {
        if(entries==null||entries.size()<=0)
            return false;
        entries.clear();
        return true;
    }
    
    public int size()
    {
        if(entries==null)
            return 0;
        return entries.size();
    }
}
