/*
 * Callbacks through which a group screen reports user actions and group changes to its host,
 * passing the item or counts the host needs in order to react.
 */
package dalnevo.twentyfourcoms.library;

import dalnevo.twentyfourcoms.library.model.GeoFence;
import dalnevo.twentyfourcoms.library.model.Group;
import dalnevo.twentyfourcoms.library.model.SupplementaryDetail;

public interface GroupFragmentListener {
    void onCategoryClick(int categoryID, int nrOfChildren);
    void onCreateGeoFenceClick(int nrOfFences);
    void onGeoFenceClick(Group grp, GeoFence fence);
    void onGroupSettingChanged();

    void onOpenChat(int nrOfChats);
    void onSupplementaryDetailClick(SupplementaryDetail detail);
    void onLeftGroup(Group grp);
}
