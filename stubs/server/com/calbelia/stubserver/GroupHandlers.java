// Stand-in for the signalling server, which can't be had here: not part of the library.
package com.calbelia.stubserver;

import static com.calbelia.stubserver.ClientConnection.envelope;

import com.calbelia.protocol.CommonProto;
import com.calbelia.protocol.CommonProto.StatusCode;
import com.calbelia.protocol.MessagingProto;
import com.calbelia.protocol.MessagingProto.MessageType;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The group requests of the user logged in on the connection, kept in {@link Groups}. Create
 * makes a group with a new id whose only member and admin is its creator (name and picture id
 * from the request; the picture id travels in the email field). Only an admin changes a group
 * (info, members, admins, delete: E_409_NOTALLOWED otherwise); a member may exit, block, unblock
 * and pull the group's details; pull my groups lists every group of the user. Each request is
 * answered with its GroupResponse (E_401_UNAUTHORIZED without a login, E_404_NOTFOUND for no such
 * group), which carries the group after the change. Each change is also sent through the
 * {@link Relay} as a GroupNotificationRequest to the group's other members, and, without the
 * group, to the users it removed (and to all members of a deleted group). The clients' answers to
 * the notifications are taken and dropped.
 */
final class GroupHandlers {

	private GroupHandlers() {
	}

	/** A change to a group made by a member: returns the users who are no longer in the group. */
	private interface Change {
		Collection<String> apply(Groups.Group group, String userId);
	}

	static void register(StubServer server) {
		server.handle(MessageType.E_CREATE_GROUP_RQT, (client, envelope) -> create(server, client, envelope.getCreateGroupRequest()));
		server.handle(MessageType.E_UPDATE_GROUP_INFO_RQT, (client, envelope) -> {
			MessagingProto.UpdateGroupInfoRequest request = envelope.getUpdateGroupInfoRequest();
			change(server, client, request.getHeader(), request.getGroupId(), true, MessageType.E_UPDATE_GROUP_INFO_RSP,
					MessageType.E_UPDATED_INFO_TO_GROUP_RQT, Collections.emptyList(), (group, user) -> {
						group.name = request.getGroupName();
						group.picture = request.getEmail();
						return Collections.emptyList();
					});
		});
		server.handle(MessageType.E_ADD_USERS_TO_GROUP_RQT, (client, envelope) -> {
			MessagingProto.AddUsersToGroupRequest request = envelope.getAddUsersToGroupRequest();
			change(server, client, request.getHeader(), request.getGroupId(), true, MessageType.E_ADD_USERS_TO_GROUP_RSP,
					MessageType.E_USER_ADDED_TO_GROUP_RQT, request.getUserIdsList(), (group, user) -> {
						group.members.addAll(request.getUserIdsList());
						return Collections.emptyList();
					});
		});
		server.handle(MessageType.E_DEL_USERS_TO_GROUP_RQT, (client, envelope) -> {
			MessagingProto.DelUsersToGroupRequest request = envelope.getDelUsersToGroupRequest();
			String removed = request.getUserId();
			change(server, client, request.getHeader(), request.getGroupId(), true, MessageType.E_DEL_USERS_TO_GROUP_RSP,
					MessageType.E_USER_DELETED_TO_GROUP_RQT, Collections.singletonList(removed), (group, user) -> {
						group.admins.remove(removed);
						return group.members.remove(removed) ? Collections.singletonList(removed) : Collections.emptyList();
					});
		});
		server.handle(MessageType.E_DELETE_GROUP_RQT, (client, envelope) -> {
			MessagingProto.DeleteGroupRequest request = envelope.getDeleteGroupRequest();
			change(server, client, request.getHeader(), request.getGroupId(), true, MessageType.E_DELETE_GROUP_RSP,
					MessageType.E_GROUP_DELETED_TO_GROUP_RQT, Collections.emptyList(), (group, user) -> {
						server.groups().remove(group.id);
						Set<String> all = new LinkedHashSet<>(group.members);
						group.members.clear();
						group.admins.clear();
						return all;
					});
		});
		server.handle(MessageType.E_EXIT_FROM_GROUP_RQT, (client, envelope) -> {
			MessagingProto.ExitFromGroupRequest request = envelope.getExitFromGroupRequest();
			change(server, client, request.getHeader(), request.getGroupId(), false, MessageType.E_EXIT_FROM_GROUP_RSP,
					MessageType.E_USER_EXITED_TO_GROUP_RQT, Collections.singletonList(client.userId()), (group, user) -> {
						group.admins.remove(user);
						group.members.remove(user);
						return Collections.singletonList(user);
					});
		});
		server.handle(MessageType.E_ADD_ADMINS_TO_GROUP_RQT, (client, envelope) -> {
			MessagingProto.AddAdminsToGroupRequest request = envelope.getAddAdminsToGroupRequest();
			change(server, client, request.getHeader(), request.getGroupId(), true, MessageType.E_ADD_ADMINS_TO_GROUP_RSP,
					MessageType.E_ADMIN_ADDED_TO_GROUP_RQT, request.getAdminsList(), (group, user) -> {
						for (String admin : request.getAdminsList())
							if (group.members.contains(admin))
								group.admins.add(admin);
						return Collections.emptyList();
					});
		});
		server.handle(MessageType.E_DEL_ADMINS_TO_GROUP_RQT, (client, envelope) -> {
			MessagingProto.DelAdminsToGroupRequest request = envelope.getDelAdminsToGroupRequest();
			change(server, client, request.getHeader(), request.getGroupId(), true, MessageType.E_DEL_ADMINS_TO_GROUP_RSP,
					MessageType.E_ADMIN_DELETED_TO_GROUP_RQT, Collections.singletonList(request.getUserId()), (group, user) -> {
						group.admins.remove(request.getUserId());
						return Collections.emptyList();
					});
		});
		server.handle(MessageType.E_BLOCK_GROUP_RQT, (client, envelope) -> {
			MessagingProto.BlockGroupRequest request = envelope.getBlockGroupRequest();
			change(server, client, request.getHeader(), request.getGroupId(), false, MessageType.E_BLOCK_GROUP_RSP, null,
					Collections.emptyList(), (group, user) -> {
						server.groups().blocked(user).add(group.id);
						return Collections.emptyList();
					});
		});
		server.handle(MessageType.E_UNBLOCK_GROUP_RQT, (client, envelope) -> {
			MessagingProto.UnblockGroupRequest request = envelope.getUnblockGroupRequest();
			change(server, client, request.getHeader(), request.getGroupId(), false, MessageType.E_UNBLOCK_GROUP_RSP, null,
					Collections.emptyList(), (group, user) -> {
						server.groups().blocked(user).remove(group.id);
						return Collections.emptyList();
					});
		});
		server.handle(MessageType.E_PULL_MY_GROUP_DETAILS_RQT, (client, envelope) -> {
			MessagingProto.PullMyGroupDetailsRequest request = envelope.getPullMyGroupDetailsRequest();
			change(server, client, request.getHeader(), request.getGroupId(), false, MessageType.E_PULL_MY_GROUP_DETAILS_RSP,
					null, Collections.emptyList(), (group, user) -> Collections.emptyList());
		});
		server.handle(MessageType.E_PULL_MY_GROUP_LIST_RQT, (client, envelope) -> {
			CommonProto.Header header = envelope.getPullMyGroupListRequest().getHeader();
			MessagingProto.GroupResponse.Builder response = response(header, client, "");
			if (response.getStatusCode() == StatusCode.E_200_OK)
				for (Groups.Group group : server.groups().of(client.userId()))
					response.addGroups(group.details());
			reply(client, MessageType.E_PULL_MY_GROUP_LIST_RSP, response);
		});
		for (MessageType answer : new MessageType[] {MessageType.E_USER_ADDED_TO_GROUP_RSP, MessageType.E_USER_DELETED_TO_GROUP_RSP,
				MessageType.E_GROUP_DELETED_TO_GROUP_RSP, MessageType.E_USER_EXITED_TO_GROUP_RSP,
				MessageType.E_ADMIN_ADDED_TO_GROUP_RSP, MessageType.E_ADMIN_DELETED_TO_GROUP_RSP,
				MessageType.E_UPDATED_INFO_TO_GROUP_RSP})
			server.handle(answer, (client, envelope) -> {
			});
	}

	/** A reply to the request: E_200_OK for a logged-in user, E_401_UNAUTHORIZED otherwise. */
	private static MessagingProto.GroupResponse.Builder response(CommonProto.Header header, ClientConnection client, String groupId) {
		boolean loggedIn = client.userId() != null;
		return MessagingProto.GroupResponse.newBuilder().setTransactionId(header.getTransactionId())
				.setUserId(header.getUserId()).setGroupId(groupId)
				.setStatusCode(loggedIn ? StatusCode.E_200_OK : StatusCode.E_401_UNAUTHORIZED);
	}

	private static void reply(ClientConnection client, MessageType type, MessagingProto.GroupResponse.Builder response)
			throws IOException {
		client.send(type, envelope().setGroupResponse(response).build());
	}

	private static void create(StubServer server, ClientConnection client, MessagingProto.CreateGroupRequest request)
			throws IOException {
		MessagingProto.GroupResponse.Builder response = response(request.getHeader(), client, "");
		if (response.getStatusCode() == StatusCode.E_200_OK) {
			Groups.Group group = server.groups().create(client.userId(), request.getGroupName(), request.getEmail());
			response.setGroupId(group.id).addGroups(group.details());
		}
		reply(client, MessageType.E_CREATE_GROUP_RSP, response);
	}

	/**
	 * Makes a change a member (an admin when adminOnly) asks for, answers it with the group as it is
	 * afterwards (none for a user no longer in it) and, when notice is not null, notifies the other
	 * members (with the group) and the users the change removed (without).
	 */
	private static void change(StubServer server, ClientConnection client, CommonProto.Header header, String groupId,
			boolean adminOnly, MessageType replyType, MessageType notice, List<String> concerned, Change change)
			throws IOException {
		MessagingProto.GroupResponse.Builder response = response(header, client, groupId);
		Groups.Group group = server.groups().get(groupId);
		String user = client.userId();
		Collection<String> removed = Collections.emptyList();
		Set<String> others = Collections.emptySet();
		if (response.getStatusCode() != StatusCode.E_200_OK) {
			// not logged in
		} else if (group == null) {
			response.setStatusCode(StatusCode.E_404_NOTFOUND);
		} else {
			synchronized (group) {
				if (!group.members.contains(user) || adminOnly && !group.admins.contains(user)) {
					response.setStatusCode(StatusCode.E_409_NOTALLOWED);
				} else {
					removed = change.apply(group, user);
					if (group.members.contains(user))
						response.addGroups(group.details());
					others = new LinkedHashSet<>(group.members);
					others.remove(user);
				}
			}
		}
		reply(client, replyType, response);
		if (notice == null || response.getStatusCode() != StatusCode.E_200_OK)
			return;
		MessagingProto.GroupNotificationRequest.Builder notification = MessagingProto.GroupNotificationRequest.newBuilder()
				.setTransactionId(header.getTransactionId()).setUserId(user).setGroupId(groupId).addAllUserIds(concerned);
		MessagingProto.Envelope withGroup = envelope()
				.setGroupNotificationRequest(notification.clone().setGroup(group.details())).build();
		MessagingProto.Envelope withoutGroup = envelope()
				.setGroupNotificationRequest(notification).build();
		for (String member : others)
			server.relay().deliver(member, notice, withGroup);
		for (String gone : removed)
			if (!gone.equals(user))
				server.relay().deliver(gone, notice, withoutGroup);
	}
}
