/*
 * Immutable holder of a group's name, the only thing GroupListAdapter shows and matches against
 * groupTitle.
 */
package app.session.model;

/**
 * One device group the PC manages, as listed in its 2001 reply.
 */
public class GroupInfo {
    public final String name;

    public GroupInfo(String name) {
        this.name = name;
    }
}
