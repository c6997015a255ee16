package unnamed;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemType;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.NotificationType;

/**
 Maps the CloudItemType and NotificationType enums to number values for switch cases.
 */
final class EnumSwitchMaps2
{
    static final int[] $SwitchMap$com$zenrelix$ascema$endpointcommon$messages$servernotification$NotificationType;
    static final int[] $SwitchMap$com$zenrelix$ascema$endpointcommon$domain$clouditems$CloudItemType = new int[CloudItemType.values().length];

    static
    {
        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$domain$clouditems$CloudItemType[CloudItemType.BITBUCKET_REPO.ordinal()] = 1;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$domain$clouditems$CloudItemType[CloudItemType.CONFLUENCE_SPACE.ordinal()] = 2;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$domain$clouditems$CloudItemType[CloudItemType.JIRA_PROJECT.ordinal()] = 3;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$domain$clouditems$CloudItemType[CloudItemType.JIRA_SECURITY_LEVEL.ordinal()] = 4;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$domain$clouditems$CloudItemType[CloudItemType.GOOGLE_DRIVE_LABELS.ordinal()] = 5;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$domain$clouditems$CloudItemType[CloudItemType.MIP_LABEL.ordinal()] = 6;
        } catch (NoSuchFieldError ex)
        {
        }

        $SwitchMap$com$zenrelix$ascema$endpointcommon$messages$servernotification$NotificationType = new int[NotificationType.values().length];

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$messages$servernotification$NotificationType[NotificationType.NEW_CLASSIFICATION_MODEL.ordinal()] = 1;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$messages$servernotification$NotificationType[NotificationType.JOB_AVAILABLE.ordinal()] = 2;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$messages$servernotification$NotificationType[NotificationType.CANCEL_JOB.ordinal()] = 3;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$messages$servernotification$NotificationType[NotificationType.PAUSE_JOB.ordinal()] = 4;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$messages$servernotification$NotificationType[NotificationType.EMAIL_CHANGE.ordinal()] = 5;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$messages$servernotification$NotificationType[NotificationType.ALERT.ordinal()] = 6;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$messages$servernotification$NotificationType[NotificationType.SERVER_UI_PORT.ordinal()] = 7;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$messages$servernotification$NotificationType[NotificationType.FOLLOW_NETWORK_SHARES.ordinal()] = 8;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$messages$servernotification$NotificationType[NotificationType.SEND_LOG.ordinal()] = 9;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$messages$servernotification$NotificationType[NotificationType.CHECK_PATH.ordinal()] = 10;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$messages$servernotification$NotificationType[NotificationType.GET_ASPECTS.ordinal()] = 11;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$messages$servernotification$NotificationType[NotificationType.GET_CLOUD_USERS.ordinal()] = 12;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$messages$servernotification$NotificationType[NotificationType.SET_CLOUD_CREDENTIALS.ordinal()] = 13;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$messages$servernotification$NotificationType[NotificationType.TEST_CLOUD_CREDENTIALS.ordinal()] = 14;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$messages$servernotification$NotificationType[NotificationType.TEST_DATABASE_CREDENTIALS.ordinal()] = 15;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$messages$servernotification$NotificationType[NotificationType.TEST_DATABASE_QUERY.ordinal()] = 16;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$messages$servernotification$NotificationType[NotificationType.CHECK_ATLASSIAN_PATH.ordinal()] = 17;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$messages$servernotification$NotificationType[NotificationType.GET_CLOUD_ITEMS.ordinal()] = 18;
        } catch (NoSuchFieldError ex)
        {
        }

        try
        {
            $SwitchMap$com$zenrelix$ascema$endpointcommon$messages$servernotification$NotificationType[NotificationType.OPEN_FILE.ordinal()] = 19;
        } catch (NoSuchFieldError ex)
        {
        }
    }
}
