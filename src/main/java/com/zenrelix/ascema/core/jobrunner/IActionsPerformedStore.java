package com.zenrelix.ascema.core.jobrunner;

import java.util.Optional;

/**
 * Store of actions performed on files, supporting suppression and revert.
 *
 */
public interface IActionsPerformedStore {

    /**
     * Get the record.
     *
     * @param fileKey
     * @param actionKey
     * @param areaKey
     * @return A non empty if it is there, with boolean performed flag.
     */
    Optional<Boolean> get(final String fileKey, final String actionKey, final String areaKey);

    /**
     * Are we already on record as having already performed this action?
     *
     * @param fileKey
     * @param actionKey
     * @param areaKey
     * @return True if the action was performed in the past.
     */
    boolean isAlreadyPerformed(final String fileKey, final String actionKey, final String areaKey);

    /**
     * Are we already on record as having already undone this action?
     *
     * @param fileKey
     * @param actionKey
     * @param areaKey
     * @return True if the action was undone in the past.
     */
    boolean isAlreadyUndone(final String fileKey, final String actionKey, final String areaKey);

    /**
     * Add an entry regarding the performing of an action.
     *
     * @param fileKey
     * @param actionKey
     * @param areaKey
     *
     * @return If true the entry was added or updated.
     */
    boolean putPerformed(final String fileKey, final String actionKey, final String areaKey);

    /**
     * Is the action with the given key not performed?
     *
     * @param fileKey
     * @param actionKey
     * @param areaKey
     * @return True if the action is not on record as performed.
     */
    boolean isNotPerformed(final String fileKey, final String actionKey, final String areaKey);

    /**
     * Add an entry regarding the undoing of an action.
     *
     * @param fileKey
     * @param actionKey
     * @param areaKey
     *
     * @return If true the entry was added or updated.
     */
    boolean putUndo(final String fileKey, final String actionKey, final String areaKey);

    /**
     * Remove the entry for this action - if it exists.
     *
     * @param fileKey
     * @param actionKey
     * @param areaKey
     *
     * @return The number of entries removed.
     */
    public int removeEntry(final String fileKey, final String actionKey, final String areaKey);
}
