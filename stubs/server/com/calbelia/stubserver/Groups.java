// Stand-in for the signalling server, which can't be had here: not part of the library.
package com.calbelia.stubserver;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The stand-in server's groups: each group id with the user ids of its members. */
public final class Groups {

	private final Map<String, Set<String>> members = new ConcurrentHashMap<>();

	/** Sets a group's members, creating the group when new. */
	public void put(String groupId, Collection<String> userIds) {
		members.put(groupId, Collections.unmodifiableSet(new LinkedHashSet<>(userIds)));
	}

	/** The group's members; empty for no such group. */
	public Set<String> members(String groupId) {
		return members.getOrDefault(groupId, Collections.emptySet());
	}
}
