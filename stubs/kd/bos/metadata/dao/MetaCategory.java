/* Stand-in for the host platform: the kinds of design-time metadata (entities and forms). */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
