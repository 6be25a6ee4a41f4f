/* Stand-in for the host platform: the kinds of design-time metadata the code asks for. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form,
    Entity
}
