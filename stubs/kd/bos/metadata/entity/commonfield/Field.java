/* Stand-in for the host platform: a field of design-time metadata, with its key and display name; kinds without a class of their own are plain fields. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {

    private LocaleString name;

    public LocaleString getName() { return name; }
    public void setName(String name) { this.name = new LocaleString(name); }
}
