// Stand-in for the signalling server, which can't be had here: not part of the library.
package com.calbelia.stubserver;

import com.calbelia.protocol.MessagingProto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stand-in server's groups: each group id with its name, picture id, members and admins, and
 * per user the groups the user blocked. A group's sets are changed under the group's lock.
 */
public final class Groups {

	/** One group; its creator is its first member and admin. */
	public static final class Group {
		public final String id;
		volatile String name = "";
		volatile String picture = "";
		final Set<String> members = new LinkedHashSet<>();
		final Set<String> admins = new LinkedHashSet<>();

		Group(String id) {
			this.id = id;
		}

		public synchronized Set<String> members() {
			return new LinkedHashSet<>(members);
		}

		public synchronized Set<String> admins() {
			return new LinkedHashSet<>(admins);
		}

		public String name() {
			return name;
		}

		public String picture() {
			return picture;
		}

		/** The group as its replies and notifications carry it. */
		synchronized MessagingProto.GroupDetails details() {
			return MessagingProto.GroupDetails.newBuilder().setGroupId(id).setGroupName(name).setProfilePic(picture)
					.addAllMembers(members).addAllAdmins(admins).build();
		}
	}

	private final Map<String, Group> groups = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> blocked = new ConcurrentHashMap<>();
	private final AtomicInteger ids = new AtomicInteger();

	/** A new group with a new id; the creator is its only member and admin. */
	public Group create(String creator, String name, String picture) {
		Group group = new Group("grp-" + ids.incrementAndGet());
		group.name = name;
		group.picture = picture;
		group.members.add(creator);
		group.admins.add(creator);
		groups.put(group.id, group);
		return group;
	}

	/** Sets a group's members (no admins), creating the group when new. */
	public void put(String groupId, Collection<String> userIds) {
		Group group = groups.computeIfAbsent(groupId, Group::new);
		synchronized (group) {
			group.members.clear();
			group.members.addAll(userIds);
		}
	}

	/** The group, or null for no such group. */
	public Group get(String groupId) {
		return groupId == null ? null : groups.get(groupId);
	}

	void remove(String groupId) {
		groups.remove(groupId);
	}

	/** The group's members; empty for no such group. */
	public Set<String> members(String groupId) {
		Group group = get(groupId);
		return group == null ? Collections.emptySet() : Collections.unmodifiableSet(group.members());
	}

	/** The groups the user is a member of. */
	List<Group> of(String userId) {
		List<Group> list = new ArrayList<>();
		for (Group group : groups.values())
			if (group.members().contains(userId))
				list.add(group);
		return list;
	}

	/** The groups the user blocked. */
	public Set<String> blocked(String userId) {
		return blocked.computeIfAbsent(userId, user -> ConcurrentHashMap.newKeySet());
	}
}
