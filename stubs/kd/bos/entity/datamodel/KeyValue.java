<<<<<<< HEAD
/* Stand-in for the host platform: a key with its value, read through the public fields. */
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class KeyValue implements Serializable {
    private static final long serialVersionUID = 1L;

    public String key;
    public Object value;
=======
/* Stand-in for the host platform: a key with its value. */
package kd.bos.entity.datamodel;

public class KeyValue {

    public final String key;
    public final Object value;
>>>>>>> main

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
