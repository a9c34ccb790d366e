/*
 * Keeps a process-wide set of profile observers and fans each profile update out to all of them
 * with the same six values. Registration, removal and notification all synchronize on this object,
 * so a notification runs against a set that other threads cannot change until it finishes.
 * Observers stay registered until removeObserver is called, because nothing else ever clears the
 * set.
 */
package app.account

import connect.login.GroupContext

object ProfileNotifier {
    interface ProfileObserver {
        fun onProfileChanged(
            newName: String?,
            newEmail: String?,
            newImageUrl: String?,
            userStatus: String?,
            oldGroupType: String?,
            groups: List<GroupContext>
        )
    }

    /**
     * Holds each registered observer once, with equality decided by the observer's own equals and
     * hashCode; it is only read or changed inside the synchronized methods.
     */
    private var observers: MutableSet<ProfileObserver> = mutableSetOf()

    /**
     * This method notifies all observers of an update to the user profile
     *
     * @param newName         new name
     * @param newEmail        new email
     * @param newImageUrl     new image url
     * @param userStatus      user status
     * @param oldGroupType    previous group type
     * @param groups          groups
     */
    @JvmStatic
    @Synchronized
    fun notifyObservers(
        newName: String?,
        newEmail: String?,
        newImageUrl: String?,
        userStatus: String?,
        oldGroupType: String?,
        groups: List<GroupContext>
    ) {
        // Each callback runs on the caller's thread while the lock is held, so a slow observer
        // delays every other observer and any concurrent add or remove.
        synchronized(this) {
            for (observer in observers) {
                observer.onProfileChanged(
                    newName,
                    newEmail,
                    newImageUrl,
                    userStatus,
                    oldGroupType,
                    groups
                )
            }
        }
    }

    /**
     * Use this method to add an observer for listening on profile changes
     *
     * @param observer class which implements the above interface
     */
    @Synchronized
    fun addObserver(observer: ProfileObserver) {
        // A set already ignores an equal element, so registering the same observer twice still
        // leaves one entry and it gets one callback per notification.
        if (!observers.contains(observer)) {
            observers.add(observer)
        }
    }

    /**
     * This method will be used to unsubscribe from listening for profile changes
     *
     * @param observer class which implements the above interface
     */
    @Synchronized
    fun removeObserver(observer: ProfileObserver) {
        // Removing an observer that was never added leaves the set unchanged and does not throw.
        if (observers.contains(observer)) {
            observers.remove(observer)
        }
    }

}
