package com.talmetra.cestreet;

import com.talmetra.geometry.streets.transitions.ITransition;

/**
 * Implementations may cache results; callers must call dispose when done.
 */
public interface DataProvider {

    /**
     * Get the corresponding transition for the provided node. 
     */
    ITransition getTransition(CEStreetNode node);

    /**
     * Get the index of the segment among the segments connected to the node,
     * or -1 if none.
     */
    int getConnection(CEStreetSegment seg, CEStreetNode node);

    /**
     * Get the precision for the provided segment.
     */
    float getPrecision(CEStreetSegment segment);

    /**
     * Get the precision for the provided node.
     */
    float getPrecision(CEStreetNode node);

    /**
     * Get the number of lanes of the provided segment.
     */
    int getNumLanes(CEStreetSegment segment);

    /**
     * After dispose the provider must not be used again.
     */
    void dispose();

}
