// Stand-in for Open Liberty's com.ibm.ws.runtime.metadata.ComponentMetaData (its container services are not on
// Maven Central): the supertype that loading Liberty's IServletContext needs; nothing calls its members.
package com.ibm.ws.runtime.metadata;

public interface ComponentMetaData {
}
