/*
 * Checks how an AssignmentDraft becomes an invitation assignment, and how a draft is filled in
 * from a directory user's scopes.
 */
package jp.pelveno.caramel

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class AssignmentRulesTest {
    private val first = AdminConnection("c1", "1")
    private val second = AdminConnection("c2", "4")

    @Test
    fun invitationAssignmentFallsBackToFirstConnectionAndNeedsTarget() {
        val draft = AssignmentDraft(email = "a@b.jp", connectionId = "gone", targetUid = " hanako ", accessMode = "write")
        // "gone" matches neither connection, so the first one is used. The target uid is trimmed
        // and also serves as the display name.
        assertEquals(InvitationAssignment("c1", "1", "hanako", "hanako", "write"), draft.invitationAssignment(listOf(first, second)))
        assertEquals("c2", draft.copy(connectionId = "c2").invitationAssignment(listOf(first, second))?.connectionId)
        // A blank target, or an empty list of connections, gives no assignment.
        assertNull(draft.copy(targetUid = " ").invitationAssignment(listOf(first)))
        assertNull(draft.invitationAssignment(emptyList()))
    }

    @Test
    fun draftStartsFromFirstScopeOrReadOnlyEmpty() {
        val scope = AdminDirectoryScope("s1", "c2", "4", "taro", "太郎", "write")
        val user = AdminDirectoryUser("u@b.jp", "acc", "U", "registered", listOf(scope))
        assertEquals(AssignmentDraft("u@b.jp", "s1", "c2", "taro", "太郎", "write"), assignmentDraft(user))
        // With no scopes, the draft carries only the email and its default values.
        assertEquals(AssignmentDraft("u@b.jp"), assignmentDraft(user.copy(scopes = emptyList())))
    }
}
