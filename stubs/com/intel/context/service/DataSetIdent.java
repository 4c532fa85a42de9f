// Stand-in for the context service API that binds this source; the real one is served by no registry.
package com.intel.context.service;

public class DataSetIdent {
    public byte[] value;

    public void setValue(byte[] value) {
        this.value = value;
    }
}
