/*
 * Stand-in for the host platform's metadata API: the properties of a type, by name, in declaration
 * order.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection implements Iterable<IDataEntityProperty> {

    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public void add(IDataEntityProperty property) {
        properties.put(property.getName(), property);
    }

    /**
     * The property of that name, or null.
     */
    public IDataEntityProperty get(String name) {
        return properties.get(name);
    }

    @Override
    public Iterator<IDataEntityProperty> iterator() {
        return Collections.unmodifiableCollection(properties.values()).iterator();
    }
}
