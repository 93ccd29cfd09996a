package zendesk.conversationkit.android.model

import zendesk.conversationkit.android.internal.rest.model.AppUserResponseDto

internal object AppUserMapper {

    /**
     * The JWT is taken from author and the token from the reply. Each conversation keeps only
     * its newest message, as User.conversations does everywhere.
     */
    fun map(response: AppUserResponseDto, appId: String, author: AuthenticationType): User = User(
        id = response.appUser.id,
        appId = appId,
        givenName = response.appUser.givenName,
        surname = response.appUser.surname,
        token = response.sessionToken,
        jwt = (author as? AuthenticationType.Jwt)?.jwt,
        conversations = response.conversations.map {
            val conversation = ConversationMapper.map(ConversationMapper.fromResponse(it, response.appUser.id))
            conversation.copy(messages = conversation.messages.takeLast(1))
        }
    )
}
