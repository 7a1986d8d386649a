/* Stand-in for the platform's metadata category: which design table a metadata lives in. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form,
    Entity
}
