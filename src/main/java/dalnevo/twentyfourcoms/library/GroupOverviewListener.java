/*
 * Host callbacks for loading groups and for reporting a group's selection or joining.
 */
package dalnevo.twentyfourcoms.library;

import dalnevo.twentyfourcoms.library.model.Group;

public interface GroupOverviewListener {
    void loadGroups(ServerRequestCallback callback);

    void onGroupClick(Group grp);
    void onGroupJoined();
    void setAlarmGroup();
}
