package jp.pelveno.caramel

import org.junit.jupiter.api.Test

class SmokeTest {
    @Test
    fun placeholder() {}
}
