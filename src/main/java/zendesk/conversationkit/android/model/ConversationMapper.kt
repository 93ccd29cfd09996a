package zendesk.conversationkit.android.model

import zendesk.conversationkit.android.internal.rest.model.ConversationResponseDto

internal object ConversationMapper {

    /**
     * myself is the participant whose id is currentUserId. The messages keep the server's order
     * until map.
     */
    fun fromResponse(response: ConversationResponseDto, currentUserId: String): Conversation {
        val participants = response.conversation.participants.map { Participant(it.appUserId, it.unreadCount, it.lastRead) }
        return Conversation(
            id = response.conversation.id,
            participants = participants,
            myself = participants.firstOrNull { it.id == currentUserId },
            businessLastRead = response.conversation.businessLastRead,
            messages = response.messages.map { MessageMapper.fromResponse(it, null, it.id) }
        )
    }

    /**
     * Sorts the messages by received, so that the last one is the newest.
     */
    fun map(conversation: Conversation): Conversation =
        conversation.copy(messages = conversation.messages.sortedBy { it.received })
}
