/*
 * Turns one ActionPayload into one ActionResult, suspending while it works.
 */
package zendesk.conversationkit.android.internal

internal interface ActionProcessor {
    suspend fun process(action: ActionPayload): ActionResult
}
