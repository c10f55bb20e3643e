/*
 * Stand-in for the host platform's metadata API: the type of DynamicObjects, a name, a table
 * (alias) and named properties. Entities and their entries extend it (kd.bos.entity); query
 * results use it directly.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(DynamicProperty property) {
        properties.add(property);
    }

    /**
     * The property of that name, or null.
     */
    public DynamicProperty getDynamicProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }
}
