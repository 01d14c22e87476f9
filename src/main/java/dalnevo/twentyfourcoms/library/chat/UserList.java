/*
 * Keeps User objects in a SparseArray keyed by their integer user ID. Adding a user whose ID is
 * already present replaces the earlier entry, and getUser returns null for an unknown ID.
 */
package dalnevo.twentyfourcoms.library.chat;

import android.util.SparseArray;

import dalnevo.twentyfourcoms.library.model.User;

public class UserList {

    private SparseArray<User> mUsers;

    public UserList() {
        mUsers = new SparseArray<>();
    }

    public void addUser(User user) {
        mUsers.put(user.mUserID, user);
    }

    public User getUser(int userID) {
        return mUsers.get(userID);
    }

    public void removeUser(int userID) {
        mUsers.remove(userID);
    }

    public boolean doesUserExist(int userID) {
        // indexOfKey returns a negative value when the ID is absent, so any index of 0 or more
        // means the user is stored.
        return (mUsers.indexOfKey(userID) > -1);
    }
}
