/*
 * Lets a holder of optional per-platform search configurations answer whether it applies to a
 * device type; the default checks reduce to whether the matching Optional is present, while
 * hasAtlassian is left to the implementer.
 */
package com.zenrelix.ascema.endpointcommon.domain.searchconfig;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTEndpointSearchConfiguration;

import java.util.Optional;
import java.util.Set;

public interface IRouteableSearchConfig {

	/**
	 * Only ATLASSIAN uses subTypes; ENDPOINT, FILESERVER and every other unlisted type fall to the
	 * endpoint check. A null type throws NullPointerException from the switch.
	 */
	default boolean jobIsForDeviceType(DeviceType type, Set<PlatformSubType> subTypes) {
		switch (type) {
			case ALFRESCO:
				return hasAlfresco();
			case O365:
				return hasO365();
			case ATLASSIAN:
				return hasAtlassian(subTypes);
			case GOOGLE:
				return hasGoogle();
			default:
				return hasAnyEndpointSearch();
		}
	}

	/**
	 * Unlike jobIsForDeviceType, ATLASSIAN counts as soon as any Atlassian config exists, whatever
	 * the subtypes, and unlisted types return false.
	 */
	default boolean hasConfigForDeviceType(DeviceType d) {
		switch(d) {
			case ALFRESCO:
				return hasAlfresco();
			case O365:
				return hasO365();
			case ATLASSIAN:
				return hasAnyAtlassian();
			case ENDPOINT:
			case FILESERVER:
				return hasAnyEndpointSearch();
			case GOOGLE:
				return hasGoogle();
			default:
				return false;
		}
	}

	default boolean hasAlfresco() {
		return getAlfrescoConfig().isPresent();
	}

	default boolean hasAnyAtlassian() {
		return getAtlassianConfig().isPresent();
	}

	boolean hasAtlassian (Set<PlatformSubType> subTypes);

	/**
	 * True if either the real-time or the plain endpoint configuration is present.
	 */
	default boolean hasAnyEndpointSearch() {
		return getEndpointRTConfig().isPresent() || getEndpointSearchConfig().isPresent();
	}

	default boolean hasGoogle() {
		return getGoogleConfig().isPresent();
	}

	default boolean hasO365() {
		return getO365Config().isPresent();
	}

	Optional<RTEndpointSearchConfiguration> getEndpointRTConfig();
	Optional<O365SearchConfiguration> getO365Config();
	Optional<AlfrescoSearchConfiguration> getAlfrescoConfig();
	Optional<AtlassianSearchConfiguration> getAtlassianConfig();
	Optional<GoogleSearchConfiguration> getGoogleConfig();
	Optional<EndpointSearchConfiguration> getEndpointSearchConfig();
}
