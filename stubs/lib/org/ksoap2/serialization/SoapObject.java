// Stands in for ksoap2-android's org.ksoap2.serialization.SoapObject (not served by a registry): a named
// element in a namespace with simple properties, in the order they are added.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    final String namespace;
    final String name;
    final List<Object[]> properties = new ArrayList<Object[]>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        properties.add(new Object[] {name, value});
        return this;
    }
}
