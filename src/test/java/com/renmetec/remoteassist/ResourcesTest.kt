package com.renmetec.remoteassist

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.renmetec.screens.R
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun idsNameTheResourcesThatTheManifestUses() {
        for (type in R::class.java.declaredClasses) {
            for (field in type.fields) {
                val name = "org.renmetec.screens:${type.simpleName}/${field.name}"
                assertEquals(name, context.resources.getResourceName(field.getInt(null)))
            }
        }
        assertEquals(R.mipmap.ic_launcher, context.applicationInfo.icon)
        assertEquals(R.xml.network_security_config, context.applicationInfo.networkSecurityConfigRes)
    }
}
