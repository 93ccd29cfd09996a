/*
 * Types shared across the library: a ConversationKitResult holds either a value or a Throwable,
 * and unwrap turns it back into the value or a throw.
 */
package zendesk.conversationkit.android

internal data class ConversationKitSettings(val appId: String)

internal sealed class ConversationKitResult<out T> {
    data class Success<out T>(val value: T) : ConversationKitResult<T>()
    /**
     * Because T is covariant and Error is a ConversationKitResult<Nothing>, one Error fits a
     * result of any type.
     */
    data class Error(val cause: Throwable) : ConversationKitResult<Nothing>()
}

/**
 * Errors extend Throwable, so they can serve as the cause of an Error.
 */
internal sealed class ConversationKitError(message: String) : Throwable(message) {
    object UserCreationFailed : ConversationKitError("The user could not be created.")
}

/**
 * Returns the value of a Success, or throws the cause of an Error.
 */
internal fun <T> unwrap(result: ConversationKitResult<T>): T = when (result) {
    is ConversationKitResult.Success -> result.value
    is ConversationKitResult.Error -> throw result.cause
}

internal enum class ConnectionStatus { CONNECTED, DISCONNECTED }

internal sealed class ConversationKitEvent {
    data class ConnectionStatusChanged(val connectionStatus: ConnectionStatus) : ConversationKitEvent()
}
