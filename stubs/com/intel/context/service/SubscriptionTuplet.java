// Stand-in for the context service API that binds this source; the real one is served by no registry.
package com.intel.context.service;

public class SubscriptionTuplet {
    /** The subscription's options, a JSON object as a string. */
    public String options;
}
