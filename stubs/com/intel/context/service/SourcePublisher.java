// Stand-in for the context service API that binds this source; the real one is served by no registry.
package com.intel.context.service;

/** Implemented by the context service; the source hands each update to it. */
public interface SourcePublisher {
    void publishContextUpdate(DataSetIdent dataSet, Item item);
}
