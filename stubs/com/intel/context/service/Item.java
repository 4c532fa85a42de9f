// Stand-in for the context service API that binds this source; the real one is served by no registry.
package com.intel.context.service;

public class Item {
    public String value;
    public DataSetIdent dataSet;
}
