package com.zenvevik.snipper.adapters;

/** Common interface to get the total number of items
 * in a timeline-like data source.
 */
public interface TimelineItemCountProvider {
    public int getItemCount();
}
