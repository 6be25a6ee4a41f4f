/* Stand-in for the host platform: an entry of design-time metadata, with its own table and items. */
package kd.bos.metadata.entity;

public class EntryEntity extends Entity {
}
