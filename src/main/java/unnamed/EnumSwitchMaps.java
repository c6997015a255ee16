/*
 * Two static int arrays, indexed by ordinal, give each listed constant of CloudItemType and
 * NotificationType a fixed case number from 1 upward, so a switch on these numbers selects by
 * constant rather than by its position in the enum. A constant that is not listed keeps 0, which
 * matches none of the numbered cases. Each assignment sits in its own try, so if a constant is
 * absent at run time, the NoSuchFieldError leaves only that slot at 0 and the class still loads.
 */
package unnamed;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemType;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.NotificationType;

/**
 Maps the CloudItemType and NotificationType enums to number values for switch cases.
 */
final class EnumSwitchMaps
{
    /**
     * Indexed by NotificationType.ordinal(); created in the static block after the cloud item
     * table.
     */
    static final int[] NOTIFICATION_TYPE_CASES;
    /**
     * Sized to the enum's constant count when the class loads, so every ordinal is a valid index
     * and starts at 0.
     */
    static final int[] CLOUD_ITEM_TYPE_CASES = new int[CloudItemType.values().length];

    /**
     * Runs once when the class is initialised; the arrays are final, but their entries can still
     * be written.
     */
    static
    {
        try
        {
            // Example: BITBUCKET_REPO maps to case 1, so
            // CLOUD_ITEM_TYPE_CASES[BITBUCKET_REPO.ordinal()] yields 1 wherever that constant sits
            // in the enum.
            CLOUD_ITEM_TYPE_CASES[CloudItemType.BITBUCKET_REPO.ordinal()] = 1;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            CLOUD_ITEM_TYPE_CASES[CloudItemType.CONFLUENCE_SPACE.ordinal()] = 2;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            CLOUD_ITEM_TYPE_CASES[CloudItemType.JIRA_PROJECT.ordinal()] = 3;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            CLOUD_ITEM_TYPE_CASES[CloudItemType.JIRA_SECURITY_LEVEL.ordinal()] = 4;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            CLOUD_ITEM_TYPE_CASES[CloudItemType.GOOGLE_DRIVE_LABELS.ordinal()] = 5;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            // The last cloud case; a CloudItemType constant not assigned here reads 0.
            CLOUD_ITEM_TYPE_CASES[CloudItemType.MIP_LABEL.ordinal()] = 6;
        } catch (NoSuchFieldError ex)
        {
        }

        // Created here rather than at its declaration: a blank static final must be assigned
        // exactly once in the static initialiser.
        NOTIFICATION_TYPE_CASES = new int[NotificationType.values().length];

        try
        {
            // NEW_CLASSIFICATION_MODEL is case 1; the numbers run from 1 to 19 in the order listed
            // here, independent of the enum's ordinals.
            NOTIFICATION_TYPE_CASES[NotificationType.NEW_CLASSIFICATION_MODEL.ordinal()] = 1;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            NOTIFICATION_TYPE_CASES[NotificationType.JOB_AVAILABLE.ordinal()] = 2;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            NOTIFICATION_TYPE_CASES[NotificationType.CANCEL_JOB.ordinal()] = 3;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            NOTIFICATION_TYPE_CASES[NotificationType.PAUSE_JOB.ordinal()] = 4;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            NOTIFICATION_TYPE_CASES[NotificationType.EMAIL_CHANGE.ordinal()] = 5;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            NOTIFICATION_TYPE_CASES[NotificationType.ALERT.ordinal()] = 6;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            NOTIFICATION_TYPE_CASES[NotificationType.SERVER_UI_PORT.ordinal()] = 7;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            NOTIFICATION_TYPE_CASES[NotificationType.FOLLOW_NETWORK_SHARES.ordinal()] = 8;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            NOTIFICATION_TYPE_CASES[NotificationType.SEND_LOG.ordinal()] = 9;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            NOTIFICATION_TYPE_CASES[NotificationType.CHECK_PATH.ordinal()] = 10;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            NOTIFICATION_TYPE_CASES[NotificationType.GET_ASPECTS.ordinal()] = 11;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            NOTIFICATION_TYPE_CASES[NotificationType.GET_CLOUD_USERS.ordinal()] = 12;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            NOTIFICATION_TYPE_CASES[NotificationType.SET_CLOUD_CREDENTIALS.ordinal()] = 13;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            NOTIFICATION_TYPE_CASES[NotificationType.TEST_CLOUD_CREDENTIALS.ordinal()] = 14;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            NOTIFICATION_TYPE_CASES[NotificationType.TEST_DATABASE_CREDENTIALS.ordinal()] = 15;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            NOTIFICATION_TYPE_CASES[NotificationType.TEST_DATABASE_QUERY.ordinal()] = 16;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            NOTIFICATION_TYPE_CASES[NotificationType.CHECK_ATLASSIAN_PATH.ordinal()] = 17;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            NOTIFICATION_TYPE_CASES[NotificationType.GET_CLOUD_ITEMS.ordinal()] = 18;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            // OPEN_FILE is case 19, the highest; any NotificationType constant missing from this
            // block keeps 0.
            NOTIFICATION_TYPE_CASES[NotificationType.OPEN_FILE.ordinal()] = 19;
        } catch (NoSuchFieldError ex)
        {
        }
    }
}
